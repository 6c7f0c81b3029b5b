/*
 * Robolectric tests for VisiterAActivity, which turns a chosen door, date and time into either a
 * WeChat share link or a code popup, and which warns when a choice is missing. chosen() builds the
 * ready screen: it logs in, picks the community, activates its keys on MainLActivity, then opens
 * the screen and fills the door, 6 May next year and 09:05. Shares are detected by growth of the
 * static ShareAction.shared list, and toasts by ShadowToast. Pickers, waits and readers come from
 * VisiterNewActivityTest through its static import.
 */
package com.velvovex.activity;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.velvovex.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static com.velvovex.activity.VisiterNewActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisiterAActivityTest extends AppCase {

	@Test
	public void wechatLinkCarriesTheServersTokenForTheChosenDoorAndDeadline() throws Exception {
		VisiterAActivity a = chosen();
		// The shared list is static and keeps earlier shares, so its size is taken first; the
		// share made by this click is then the one at index before.
		final int before = ShareAction.shared.size();
		a.findViewById(R.id.bt_link).performClick();
		// The link needs a server reply, so the test polls until a share is added instead of
		// checking straight after the click.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() { return ShareAction.shared.size() > before; }
		});
		// Runs the main looper so that the toast posted by the share callback exists before it is
		// read.
		idle();
		ShareAction share = ShareAction.shared.get(before);
		assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
		assertEquals("青牛开门", share.title);
		// The state parameter must be lowercase hex. The URL is passed as the message, so a failed
		// match prints it.
		assertTrue(share.targetUrl, share.targetUrl.matches("https://open\\.weixin\\.qq\\.com/.*&state=[0-9a-f]+#wechat_redirect"));
		assertEquals("WEIXIN 分享成功啦", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void codeHoldsPhoneDeadlineAndTheDoorsBluetoothName() throws Exception {
		VisiterAActivity a = chosen();
		a.findViewById(R.id.bt_code).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The two-digit year is zero-padded, so 2026 gives "26" and 2100 gives "00".
		String yy = String.format("%02d", (nextYear() % 100));
		// The expected code is built as phone, yy, then 0506 (pickDate passes month index 4, which
		// is May, and day 6), then 0905 from pickTime, then the door's name.
		assertEquals(PHONE + yy + "0506" + "0905" + "B10001", read(popup));
		// 转发 shares the larger copy of the same code
		popup.getContentView().findViewById(R.id.iv_zhuan).performClick();
		// The 转发 share is the latest entry in the list, and its bitmap must decode to the same
		// text as the popup.
		assertEquals(PHONE + yy + "05060905B10001", read(ShareAction.shared.get(ShareAction.shared.size() - 1).media.bitmap));
	}

	@Test
	public void missingChoicesAreNamedInOrderAndAPastDeadlineIsRefused() throws Exception {
		loggedIn();
		chooseCommunity(CUIZHU);
		VisiterAActivity a = Robolectric.buildActivity(VisiterAActivity.class).setup().get();
		String[] missing = {"未选择开门地址", "未选择截止日期", "未选择截止时间"};
		// Each step checks that both buttons show the same warning, then supplies the missing
		// choice. Step 2 supplies nothing inside the loop, so the time is picked after it.
		for (int step = 0; step < 3; step++) {
			for (int button : new int[]{R.id.bt_code, R.id.bt_link}) {
				a.findViewById(button).performClick();
				assertEquals(missing[step], warning());
			}
			if (step == 0) {
				chooseAddr(a);
			} else if (step == 1) {
				// nextYear() - 2 is last year, so the deadline is already past. It passes the
				// local checks and is left for the server to refuse.
				pickDate(a, nextYear() - 2);
			}
		}
		pickTime(a);
		a.findViewById(R.id.bt_link).performClick();
		// The refusal arrives with the reply, so the test waits for any toast before reading it.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() { return ShadowToast.getTextOfLatestToast() != null; }
		});
		assertEquals("生成失败", ShadowToast.getTextOfLatestToast());
	}

	/** The screen with its one door chosen, 6 May next year and 09:05: the community chosen and its keys activated on the main screen first. */
	private VisiterAActivity chosen() throws Exception {
		// The phone is set before login so that the session and key activation use it.
		MainLActivityTest.phone("860000000000001");
		login();
		chooseCommunity(CUIZHU);
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		MainLActivityTest.again(main);
		MainLActivityTest.until("开通成功");
		MainLActivityTest.settle();
		// The visitor screen is built only after the keys are activated, so its door list is
		// already filled.
		VisiterAActivity a = Robolectric.buildActivity(VisiterAActivity.class).setup().get();
		chooseAddr(a);
		assertEquals("翠竹花园1幢1单元", text(a, R.id.tv_addr));
		pickDate(a, nextYear());
		pickTime(a);
		return a;
	}

	private static void chooseAddr(VisiterAActivity a) {
		// Opens the door popup and taps its first row with a null view, which is the only door in
		// this community.
		a.findViewById(R.id.tv_addr).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) pop.getContentView().findViewById(R.id.lv_village_list)).performItemClick(null, 0, 0);
	}

}
