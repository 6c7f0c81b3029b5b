/*
 * Robolectric tests for VisiterActivity, the visitor screen reached from MainActivity's grid once
 * 绿洲小区 is chosen through SelectAddrActivity. The helpers chooseAddress, chooseDate and chooseHour
 * work the popup and the two picker dialogs, then run the main looper so that the screen shows the
 * choice. A deadline is a date and an hour: the minute is always set to 5 and never reaches the
 * code. The first test follows both ways of sharing. The second checks the order of warnings and
 * the server's refusal of a past deadline.
 */
package com.velvovex.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visitor screen of communities whose type is not 1: a WeChat link or a simple code for an address until a date and hour. */
@RunWith(RobolectricTestRunner.class)
public class VisiterActivityTest extends QrCase {

	/** Logged in, 绿洲小区 (a community of type 2) chosen from the main screen's menu, then opened from the main grid. */
	private VisiterActivity open() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The community menu is opened before choosing, so the grid afterwards belongs to the
		// chosen community.
		main.findViewById(R.id.ll_please_village).performClick();
		chooseCommunity(follow(main, SelectAddrActivity.class), LVZHOU);
		GridView grid = (GridView) main.findViewById(R.id.gv_self);
		// Grid position 7 is the entry that starts VisiterActivity, which follow then returns.
		grid.performItemClick(null, 7, 7);
		return follow(main, VisiterActivity.class);
	}

	private static void chooseAddress(VisiterActivity screen) {
		screen.findViewById(R.id.tv_addr).performClick();
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_village_list);
		// The community has exactly one address, so index 0 is a fixed choice. A changed table
		// fails here rather than later.
		assertEquals(1, list.getCount());
		shadowOf(list).performItemClick(0);
		idle();
	}

	private static void chooseDate(VisiterActivity screen, Calendar day) {
		screen.findViewById(R.id.tv_date).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The Calendar fields go straight into the dialog. Both use 0-based months, so no
		// conversion is needed.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void chooseHour(VisiterActivity screen, int hour) {
		screen.findViewById(R.id.tv_time).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The minute is fixed at 5. The shown time becomes "09:05", but the code keeps only "09".
		dialog.updateTime(hour, 5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	@Config(qualifiers = "xhdpi") // a phone whose screen holds the code picture's background
	public void aLinkThroughTheServerAndASimpleCodeForTheChosenAddressUntilTheHourAreShared() throws Exception {
		final VisiterActivity screen = open();
		chooseAddress(screen);
		assertEquals("绿洲小区2幢1单元", text(screen, R.id.tv_addr));
		// Tomorrow keeps the deadline in the future, so the server accepts it.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		chooseDate(screen, tomorrow);
		chooseHour(screen, 9);
		assertEquals("09:05", text(screen, R.id.tv_time));

		// The share count is taken before the click. The link then lands at index before and the
		// code share at before + 1.
		final int before = ShareAction.shared.size();
		screen.findViewById(R.id.bt_link).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShareAction.shared.size() > before;
			}
		});
		ShareAction link = ShareAction.shared.get(before);
		assertEquals(SHARE_MEDIA.WEIXIN, link.platform);
		// The link must be an OAuth authorize URL whose state is lowercase hex.
		assertTrue(link.targetUrl, link.targetUrl.matches("https://open\\.weixin\\.qq\\.com/connect/oauth2/authorize\\?.*&state=[0-9a-f]+#wechat_redirect"));
		// The success toast comes from a posted callback, so the looper runs before the toast is
		// read.
		idle();
		assertEquals("WEIXIN 分享成功", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.bt_code).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// %ty%<tm%<td formats the same Calendar (the < reuses the argument) as yymmdd. For
		// example, 7 March 2025 gives "250307", and the hour "09" follows it.
		String code = PHONE + String.format("%ty%<tm%<td", tomorrow) + "09";
		assertEquals(code, qr((ImageView) popup.getContentView().findViewById(R.id.iv_qr)));
		popup.getContentView().findViewById(R.id.iv_zhuan).performClick();
		idle();
		// The image shared by 转发 must hold the same text as the popup's image.
		assertEquals(code, qr(ShareAction.shared.get(before + 1).media.bitmap));
	}

	@Test
	public void bothWaysNeedAnAddressADateAndAnHourAndTheServerRefusesAnEndAlreadyPast() throws Exception {
		VisiterActivity screen = open();
		// Both buttons run the same checks, so each missing choice is tried with each button.
		for (int button : new int[] {R.id.bt_link, R.id.bt_code}) {
			screen.findViewById(button).performClick();
			assertEquals("未选择开门地址", warning());
		}
		chooseAddress(screen);
		for (int button : new int[] {R.id.bt_link, R.id.bt_code}) {
			screen.findViewById(button).performClick();
			assertEquals("未选择截止日期", warning());
		}
		// Yesterday is accepted on the screen, because the date check only asks whether a date is
		// set.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		chooseDate(screen, yesterday);
		for (int button : new int[] {R.id.bt_link, R.id.bt_code}) {
			screen.findViewById(button).performClick();
			assertEquals("未选择截止时间", warning());
		}
		// Hour 23 of yesterday is still in the past, so the link request reaches the server and is
		// refused.
		chooseHour(screen, 23);
		screen.findViewById(R.id.bt_link).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// equals is called on the literal, so a null toast text before the reply just
				// gives false.
				return "生成失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}
}
