/*
 * Tests the door-password screen. open builds PassOpenActivity and waits for its load, and choose
 * selects a door. For a unit door, the duration picker yields a password that the test recomputes
 * with PZSecertJar.handleModel from the device id, the current minute and the chosen model. For
 * 东门人行门, a times popup collects the start, the end and a use count, and its button sends
 * getNumPass. That request is checked through the door commands AppServer records and through the
 * rows PassNumDaoImpl stores. The dialog pickers are driven through ShadowAlertDialog.
 */
package com.velvovex.activity;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.sxd.pzsecretjar.PZSecertJar;
import com.sxd.pzsecretjar.PZSecertJar.SecertModel;
import com.velvovex.AppCase;
import com.velvovex.db.impl.PassNumDaoImpl;
import com.velvovex.domain.NumPass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import server.AppServer;
import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static com.velvovex.activity.AddrTreeActivityTest.choose;
import static com.velvovex.activity.AddrTreeActivityTest.getPrefs;
import static com.velvovex.activity.AddrTreeActivityTest.loaded;
import static com.velvovex.activity.AddrTreeActivityTest.message;
import static com.velvovex.activity.AddrTreeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassOpenActivityTest extends AppCase {

	/**
	 * This is the suffix expected on door commands here; pickTimes(a, 10, 12) picks exactly this
	 * window.
	 */
	private static final String TIMES = " from 2030-01-02 10:00:00 to 2030-01-02 12:00:00";

	@Test
	public void offlinePasswordForAPickedDurationIsShownWithItsEndAndCopied() throws Exception {
		loggedIn();
		ActivityController<PassOpenActivity> c = open();
		PassOpenActivity a = c.get();
		choose(c, "1幢1单元");
		// Picker item 2 is the half-hour model, so the flag line reads 30 minutes.
		assertShown(a, 2, SecertModel.HalfHourM, 30);
		assertEquals("有效时长：30分钟", text(a, R.id.tv_flag));

		// Tapping the password line copies the bare code, without its label, to the clipboard.
		a.findViewById(R.id.ll_pass).performClick();
		assertEquals(password(a), clipboard().getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("密码已复制到剪贴板", message());
	}

	@Test
	public void eachDurationGivesItsOwnPasswordAndEndButOnlyOnceAPlaceIsChosen() throws Exception {
		loggedIn();
		ActivityController<PassOpenActivity> c = open();
		PassOpenActivity a = c.get();
		// Before a place is chosen, the flag asks for one and the password line copies nothing.
		a.findViewById(R.id.tv_flag).performClick();
		assertEquals("未选择开门地址", message());
		a.findViewById(R.id.ll_pass).performClick();
		assertFalse(clipboard().hasPrimaryClip());

		choose(c, "1幢1单元");
		SecertModel[] models = {SecertModel.FiveMinuteM, SecertModel.TenMinuteM, SecertModel.HalfHourM, SecertModel.OneHourM,
				SecertModel.TwoHourM, SecertModel.FourHourM, SecertModel.EightHourM, SecertModel.OnceM};
		// minutes[i] is the validity of models[i]. The value -1 marks the single-use model, whose
		// end reads as one use instead of a time.
		int[] minutes = {5, 10, 30, 60, 120, 240, 480, -1};
		for (int i = 0; i < models.length; i++) {
			assertShown(a, i, models[i], minutes[i]);
		}
	}

	@Test
	public void countPasswordForATypeElevenDoorComesFromTheServerAndIsStored() throws Exception {
		loggedIn();
		ActivityController<PassOpenActivity> c = open();
		PassOpenActivity a = c.get();
		choose(c, "东门人行门");
		pickTimes(a, 10, 12);
		// Count picker item 2 means three uses, so the command says uses 3; likewise item 14 later
		// gives 15.
		pick(popup(a).findViewById(R.id.iv_pass_num), 2);
		request(a);
		String code = password(a);
		// The server got exactly one add command, for device 100002, carrying the code the screen
		// shows.
		assertEquals(Arrays.asList("add pass " + code + " to 100002 uses 3" + TIMES), AppServer.doorCommands());
		assertEquals("有效时间：2030-01-02 10:00~2030-01-02 12:00", text(a, R.id.tv_flag));
		assertEquals("次数限制：3", text(a, R.id.tv_enable_time));
		List<NumPass> rows = new PassNumDaoImpl(a).getAllNumPass();
		assertEquals(1, rows.size());
		// The stored row joins the place name, the window, the count and the code.
		assertEquals("翠竹花园东门人行门 2030-01-02 10:00~2030-01-02 12:00 3 " + code, rows.get(0).getAddr() + " "
				+ rows.get(0).getStartEndTime() + " " + rows.get(0).getNum() + " " + rows.get(0).getCode());
	}

	@Test
	public void countPasswordNeedsBothTimesAndAnEndNotBeforeTheStart() throws Exception {
		loggedIn();
		ActivityController<PassOpenActivity> c = open();
		PassOpenActivity a = c.get();
		choose(c, "东门人行门");
		request(a);
		assertEquals("请选择有效时间", message());
		// With no count picked, the limit reads as unlimited.
		assertEquals("次数限制：无限制", text(a, R.id.tv_enable_time));
		pickTime(a, R.id.iv_pass_start_time, 12);
		request(a);
		assertEquals("请选择有效时间", message());
		// An end at 10:00 before a start at 12:00 is refused, and nothing reaches the door or the
		// store.
		pickTime(a, R.id.iv_pass_end_time, 10);
		request(a);
		assertEquals("开始时间不能晚于结束时间", message());
		assertTrue(AppServer.doorCommands().isEmpty());
		assertTrue(new PassNumDaoImpl(a).getAllNumPass().isEmpty());
	}

	@Test
	public void getNumPassAnswersCountsInHexOfflineDoorsAndChoicesNoLongerAllowed() throws Exception {
		loggedIn();
		ActivityController<PassOpenActivity> c = open();
		PassOpenActivity a = c.get();
		choose(c, "东门人行门");
		pickTimes(a, 10, 12);
		request(a);
		// With no count picked, the server is told unlimited and the stored count reads 无限次.
		assertTrue(AppServer.doorCommands().get(0).endsWith(" uses unlimited" + TIMES));
		assertEquals("无限次", new PassNumDaoImpl(a).getAllNumPass().get(0).getNum());
		pick(popup(a).findViewById(R.id.iv_pass_num), 14);
		request(a);
		assertTrue(AppServer.doorCommands().get(1).endsWith(" uses 15" + TIMES));

		// 2幢1单元 answers as offline: the password line is cleared and no row is stored, so the
		// count stays at two.
		choose(c, "2幢1单元");
		request(a);
		assertEquals("设备离线", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(a, R.id.tv_pass));
		assertEquals(2, new PassNumDaoImpl(a).getAllNumPass().size());

		// Another resident, who may not use that door, opens the screen: the choice is dropped.
		getPrefs().edit().putString("phone", "13800000002").commit();
		a = open().get();
		assertEquals("", text(a, R.id.tv_addr));
		// The saved passDevice is emptied, not removed; the default "x" would show if the key were
		// missing.
		assertEquals("", getPrefs().getString("passDevice", "x"));
		pickTimes(a, 10, 12);
		request(a);
		// With no door chosen, the request fails and no third command is sent.
		assertEquals("未知错误", ShadowToast.getTextOfLatestToast());
		assertEquals(2, AppServer.doorCommands().size());
	}

	static ActivityController<PassOpenActivity> open() throws Exception {
		ActivityController<PassOpenActivity> c = Robolectric.buildActivity(PassOpenActivity.class).setup();
		loaded(c.get());
		return c;
	}

	/** Picks the duration in the picker and checks the password and end shown for it. */
	private static void assertShown(PassOpenActivity a, int choice, SecertModel model, int minutes) throws Exception {
		// before is cut to the start of its minute (10:00:37.5 becomes 10:00:00.0), while after
		// keeps full precision. The password may come from either minute if the clock turns over
		// during the pick, so both are accepted.
		long before = System.currentTimeMillis() / 60000 * 60000;
		pick(a.findViewById(R.id.tv_flag), choice);
		long after = System.currentTimeMillis();
		SimpleDateFormat minute = new SimpleDateFormat("yyyyMMddHHmm");
		PZSecertJar jar = new PZSecertJar();
		assertTrue(Arrays.asList(jar.handleModel("100001", minute.format(before), model),
				jar.handleModel("100001", minute.format(after), model)).contains(password(a)));
		// The end shown, minus the duration, must lie between before and after. For example,
		// HalfHourM ending at 10:30:00 gives 10:00:00, which falls inside a pick that began at
		// 10:00:37.
		String end = text(a, R.id.tv_enable_time).substring("有效时间：".length());
		if (minutes < 0) {
			assertEquals("1次", end);
		} else {
			long at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end).getTime() - minutes * 60000L;
			assertTrue(end, at >= before && at <= after);
		}
	}

	/** Opens a picker (SinglePicker) and confirms the item. */
	private static void pick(View opener, int item) {
		opener.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem selects the row and the positive button confirms it; idling then runs what
		// the confirm posted.
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** Picks 2030-01-02 start:00 and end:00 in the times popup. */
	private static void pickTimes(PassOpenActivity a, int start, int end) {
		pickTime(a, R.id.iv_pass_start_time, start);
		pickTime(a, R.id.iv_pass_end_time, end);
	}

	private static void pickTime(PassOpenActivity a, int opener, int hour) {
		popup(a).findViewById(opener).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		// DatePicker months count from 0, so 0 is January and the date is 2030-01-02.
		AddrTreeActivityTest.all(view, DatePicker.class).get(0).updateDate(2030, 0, 2);
		TimePicker time = AddrTreeActivityTest.all(view, TimePicker.class).get(0);
		time.setHour(hour);
		time.setMinute(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The times popup, opened through the place line when it is closed. */
	private static View popup(PassOpenActivity a) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A dismissed popup stays the latest one in the shadow, hence the isShowing check before
		// reopening it through tv_flag.
		if (popup == null || !popup.isShowing()) {
			a.findViewById(R.id.tv_flag).performClick();
			popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		}
		return popup.getContentView();
	}

	/** The popup's button: asks getNumPass unless a check stops it. */
	private static void request(PassOpenActivity a) throws Exception {
		popup(a).findViewById(R.id.bt_visiter_over).performClick();
		loaded(a);
	}

	private static String password(PassOpenActivity a) {
		// Strips the label so that only the code is compared.
		return text(a, R.id.tv_pass).substring("密码：".length());
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
