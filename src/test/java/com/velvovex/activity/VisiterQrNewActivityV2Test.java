/*
 * Drives the visitor QR flow under Robolectric from start to finish. Each test logs in and opens
 * VisiterQrNewActivityV2 or its door picker, then chooses doors, a lift floor and times through
 * the picker screens, presses the code button and checks what follows. An accepted press leads to
 * VisiterQrActivity, whose QR picture is decoded back to text and compared with a string built
 * piece by piece from the chosen doors, lift, floor and times. A refusal is read as a warning
 * text, and no next activity is started. Sharing is checked through the recorded ShareAction list,
 * and the permission check through finished Volley requests and a row removed from the AppServer
 * tables.
 */
package com.velvovex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.velvovex.net.RequestManager;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-off visitor code: doors, a lift and an end time chosen, the code shown and shared. */
@RunWith(RobolectricTestRunner.class)
public class VisiterQrNewActivityV2Test extends QrCase {

	@Test
	@Config(qualifiers = "xhdpi") // a phone whose screen holds the shared picture's background
	public void codeForTheChosenLiftFloorAndDoorUntilTheEndTimeIsShownAndShared() throws Exception {
		loggedIn();
		VisiterQrNewActivityV2 screen = Robolectric.buildActivity(VisiterQrNewActivityV2.class).setup().get();
		// the lift first: the door list that comes back later must not drop it
		QRLiftAcitivity lifts = open(screen, R.id.tv_floor, QRLiftAcitivity.class);
		tap(lifts, "5楼");
		lifts.findViewById(R.id.fl_finish).performClick();
		back(screen, lifts);
		QRAddrAcitivityV3 doors = open(screen, R.id.tv_addr, QRAddrAcitivityV3.class);
		tap(doors, "1幢1单元");
		doors.findViewById(R.id.fl_finish).performClick();
		back(screen, doors);
		// The floor line puts the lift's place and the chosen floor on two lines, and the door
		// line numbers each door from 1; both reflect the picks made above.
		assertEquals("翠竹花园1幢1单元\n5楼", text(screen, R.id.tv_floor));
		assertEquals("1.翠竹花园1幢1单元", text(screen, R.id.tv_addr));
		// The returned text is kept so that the code page and the expected code can be checked
		// against the exact end that was picked.
		String end = pickTime(screen, R.id.iv_end_xiugai, 1);
		screen.findViewById(R.id.bt_code).performClick();

		VisiterQrActivity code = follow(screen, VisiterQrActivity.class);
		// The code page lists the door's place and the lift's place one per line, and here both
		// are 翠竹花园1幢1单元.
		assertEquals("翠竹花园1幢1单元\n翠竹花园1幢1单元", text(code, R.id.tv_addr));
		assertEquals(end, text(code, R.id.tv_end_time));
		// door 100001 (qrId 1), its pass, card and key; then the end, lift 300001 with floor 5 (second of 1, 5, 6)
		String expected = "88888888" + "0A000001" + "100001" + "0001" + zeros(30) + "11110001" + stamp(end)
				+ "00000001" + "300001" + "00000002" + "20";
		// The picture on screen must decode to exactly this text, so any change in field order or
		// width fails here.
		assertEquals(expected, plain(qr((ImageView) code.findViewById(R.id.iv_qr))));

		code.findViewById(R.id.iv_zhuanfa).performClick();
		idle();
		// The newest entry in ShareAction.shared is the share that the forward button has just
		// started.
		ShareAction share = ShareAction.shared.get(ShareAction.shared.size() - 1);
		assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
		// The shared picture must carry the same code as the one on screen.
		assertEquals(expected, plain(qr(share.media.bitmap)));
		assertEquals("WEIXIN 分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingChosenNoEndOrAnEndBeforeTheStartIsRefusedAndAType3CodeCarriesItsStart() throws Exception {
		loggedIn();
		// A door ending in 3 is added so that the later part can reach the QR type 3 path; its
		// 9001 and 900001 both appear in the expected code below.
		addDoor("9001", "900001", "9幢", "1", "3");
		VisiterQrNewActivityV2 screen = Robolectric.buildActivity(VisiterQrNewActivityV2.class).setup().get();
		screen.findViewById(R.id.bt_code).performClick();
		// With no door and no lift picked, the choice is checked before any time.
		assertEquals("请选择房门或梯控", warning());

		QRAddrAcitivityV3 doors = open(screen, R.id.tv_addr, QRAddrAcitivityV3.class);
		tap(doors, "1幢1单元");
		doors.findViewById(R.id.fl_finish).performClick();
		back(screen, doors);
		screen.findViewById(R.id.bt_code).performClick();
		// A chosen door passes the first check, so the missing end time is the one refused next.
		assertEquals("结束时间为空", warning());

		// a door of QR type 3 lets the start be moved too
		doors = open(screen, R.id.tv_addr, QRAddrAcitivityV3.class);
		tap(doors, "9幢1单元");
		doors.findViewById(R.id.fl_finish).performClick();
		back(screen, doors);
		assertTrue(screen.findViewById(R.id.iv_start_xiugai).isShown());
		// These two picks leave the end before the start, which the assertions below expect to be
		// refused.
		String start = pickTime(screen, R.id.iv_start_xiugai, 3);
		pickTime(screen, R.id.iv_end_xiugai, 2);
		screen.findViewById(R.id.bt_code).performClick();
		assertEquals("结束时间不能早于开始时间", warning());
		// A refused press starts no activity, so the screen stays open for another try.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Only the end changes; with the same start this pick is accepted.
		String end = pickTime(screen, R.id.iv_end_xiugai, 4);
		screen.findViewById(R.id.bt_code).performClick();
		VisiterQrActivity code = follow(screen, VisiterQrActivity.class);
		// For a type 3 code the time line shows the start and the end joined by "--", not the end
		// alone as in the first test.
		assertEquals(start + "--" + end, text(code, R.id.tv_end_time));
		// the door goes in the 96-character list at the end, not in the four groups
		assertEquals("88888888" + "0C009001" + zeros(40) + "33339001" + stamp(end) + "00000001" + zeros(14) + "20"
				+ stamp(start) + zeros(90) + "900001", plain(qr((ImageView) code.findViewById(R.id.iv_qr))));
	}

	@Test
	public void theDoorPickerTakesAtLeastOneDoorAndAtMostFourDevicesOrForQrType3FourOfType6And20() throws Exception {
		loggedIn();
		addDoor("9001", "900001", "A1幢", "1", "1");
		addDoor("9002", "900002", "A2幢", "1", "1");
		// Five doors whose fourth field is 6 and seventeen whose fourth field is 1, all ending in
		// 3, are added for the limits checked below.
		String[] six = new String[5], three = new String[17];
		for (int i = 0; i < six.length; i++) {
			// With i from 0 to 4 this gives numbers 9100 to 9104 and devices 910000 to 910004.
			addDoor("910" + i, "91000" + i, "B" + i + "幢", "6", "3");
			six[i] = "B" + i + "幢1单元";
		}
		for (int i = 0; i < three.length; i++) {
			// The parentheses add first: i = 0 gives 9210 and 920010, and i = 16 gives 9226 and
			// 920026; without them the digits would be joined as text, giving "92100".
			addDoor("92" + (10 + i), "9200" + (10 + i), "C" + i + "幢", "1", "3");
			three[i] = "C" + i + "幢1单元";
		}
		QRAddrAcitivityV3 doors = Robolectric.buildActivity(QRAddrAcitivityV3.class).setup().get();
		doors.findViewById(R.id.fl_finish).performClick();
		// Confirming with nothing picked is refused.
		assertEquals("最少选择一个门", warning());

		String[] five = {"1幢1单元", "东门人行门", "2幢1单元", "A1幢1单元", "A2幢1单元"};
		tap(doors, five);
		doors.findViewById(R.id.fl_finish).performClick();
		// Five of the ordinary doors are one more than the four allowed.
		assertEquals("最多选择四个分区", warning());
		// Tapping the same five again clears them, and the counts below rely on that.
		tap(doors, five);

		tap(doors, six);
		doors.findViewById(R.id.fl_finish).performClick();
		// Five of the type 6 doors also exceed four.
		assertEquals("最多选择四个分区", warning());
		// four of type 6 and 17 others: 21 devices
		tap(doors, six[0]);
		tap(doors, three);
		doors.findViewById(R.id.fl_finish).performClick();
		// This limit is 20 devices, so 21 is refused and the picker stays open.
		assertEquals("最多选择20个门禁", warning());
		assertFalse(doors.isFinishing());
		// Clearing one of the seventeen leaves 4 + 16 = 20, which is accepted.
		tap(doors, three[0]);
		doors.findViewById(R.id.fl_finish).performClick();
		assertTrue(doors.isFinishing());
		// The result's type extra is "3", the last field that every remaining chosen door was
		// added with.
		assertEquals("3", shadowOf(doors).getResultIntent().getStringExtra("type"));
	}

	@Test
	public void aCodeWithADoorNoLongerPermittedIsDroppedAndThePageCloses() throws Exception {
		loggedIn();
		VisiterQrNewActivityV2 screen = Robolectric.buildActivity(VisiterQrNewActivityV2.class).setup().get();
		QRAddrAcitivityV3 doors = open(screen, R.id.tv_addr, QRAddrAcitivityV3.class);
		tap(doors, "1幢1单元");
		doors.findViewById(R.id.fl_finish).performClick();
		back(screen, doors);
		pickTime(screen, R.id.iv_end_xiugai, 1);
		// The time picker is now the newest dialog; it is kept to show later that the check opens
		// no dialog of its own.
		Dialog picker = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.bt_code).performClick();
		// A one-element array lets the anonymous listener count while the test reads the same
		// value.
		final int[] checks = {0};
		RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			@Override
			public void onRequestFinished(Request<Object> request) {
				// Only finished requests whose address ends in 10038 are counted, and the wait
				// below needs exactly one.
				checks[0] += request.getUrl().endsWith("10038") ? 1 : 0;
			}
		});
		// every door still permitted: the page stays
		VisiterQrActivity code = follow(screen, VisiterQrActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return checks[0] == 1;
			}
		});
		idle();
		// The same dialog as before means the passing check showed nothing new.
		assertSame(picker, ShadowDialog.getLatestDialog());
		assertFalse(code.isFinishing());

		// the property office takes the QR permission of door 100001 away; the page is opened again
		AppServer.table("lifts").remove(0);
		// A second code page, built without an intent, repeats the check after the removal; the
		// test waits for it to finish rather than counting requests.
		final VisiterQrActivity again = Robolectric.buildActivity(VisiterQrActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		});
		// Once the check fails, the page closes with this warning.
		assertEquals("无权限", warning());
		SharedPreferences sp = again.getSharedPreferences("qingniu", Context.MODE_PRIVATE);
		for (String key : new String[] {"qrStart", "qrEnd", "addrList", "liftList"}) {
			assertEquals("qrStr", sp.getString(key, null));
		}
	}
}
