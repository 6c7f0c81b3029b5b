/*
 * Robolectric tests for VisiterNewActivity's one-off code, plus the static helpers that the other
 * visitor tests import. A door is chosen in QRSelectAddrAcitivity and a floor in
 * SelectFloorActivity, each passed back with back(). The date and time dialogs are then filled,
 * and the code popup is read once the order reply shows it. Clicks post work to the main looper,
 * so the helpers call idle() around them. waitUntil covers replies that come back from the test
 * server. plain() turns the scanned text back into the plain command, so expectations can be
 * written as readable hex.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.util.Url;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.concurrent.Callable;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisiterNewActivityTest extends AppCase {

	@Test
	public void orderNumberAndChosenFloorGoIntoTheOneOffCode() throws Exception {
		loggedIn();
		VisiterNewActivity v = Robolectric.buildActivity(VisiterNewActivity.class).setup().get();
		QRSelectAddrAcitivity pick = addrPicker(v);
		tap(pick, 1); // 翠竹花园1幢1单元, the door with a lift
		pick.findViewById(R.id.fl_finish).performClick();
		back(v, pick);
		// The screen numbers each chosen address, so a single choice reads "1.".
		assertEquals("1.翠竹花园1幢1单元", text(v, R.id.tv_addr));
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_floor).getVisibility());
		v.findViewById(R.id.tv_floor).performClick();
		SelectFloorActivity floors = follow(v, SelectFloorActivity.class);
		((ListView) floors.findViewById(R.id.lv_addr)).performItemClick(null, 1, 1); // 5层
		floors.findViewById(R.id.tv_find).performClick();
		back(v, floors);
		assertEquals("5楼", text(v, R.id.tv_floor));
		pickDate(v, nextYear());
		// The date and time are set after the floor, because the code needs all three and the
		// floor comes back from a separate activity.
		pickTime(v);
		v.findViewById(R.id.bt_code).performClick();
		// pass, card, no door groups (the lift's door is the lift), key, deadline, order 1 from
		// 10040, lift 300001 with its second floor
		assertEquals("12345678" + "0A000001" + zeros(40) + "11110001" + (nextYear() % 100) + "05060905" + "00"
				+ "00000001" + "300001" + "00000002" + "20", plain(read(shownCode())));
	}

	@Test
	public void pickerRefusesNoneOrTwoCommunitiesAndTheCodeWaitsForAFloor() throws Exception {
		loggedIn();
		VisiterNewActivity v = Robolectric.buildActivity(VisiterNewActivity.class).setup().get();
		QRSelectAddrAcitivity pick = addrPicker(v);
		// Finishing with nothing ticked keeps the picker open with a warning.
		pick.findViewById(R.id.fl_finish).performClick();
		assertEquals("最少选择一个小区", warning());
		tap(pick, 1);
		tap(pick, 5);
		// Two ticked communities are refused when posting as well as when finishing.
		pick.findViewById(R.id.tv_post).performClick();
		assertEquals("请仅选择一个小区", warning());
		// Tapping row 5 again unticks it, leaving only row 1 so the post succeeds.
		tap(pick, 5);
		pick.findViewById(R.id.tv_post).performClick();
		back(v, pick);
		pickDate(v, nextYear());
		pickTime(v);
		// Without a floor, the lift door blocks the code even though the date and time are set.
		v.findViewById(R.id.bt_code).performClick();
		assertEquals("未选择楼层", warning());
	}

	@Test
	public void floorPickerChoosesTheFloorTappedInAFilteredList() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), SelectFloorActivity.class)
				.putExtra("addr", "1幢1单元").putExtra("data", "[1,0,5,6]");
		SelectFloorActivity floors = Robolectric.buildActivity(SelectFloorActivity.class, start).setup().get();
		ListView list = (ListView) floors.findViewById(R.id.lv_addr);
		assertEquals(3, list.getCount());
		((EditText) floors.findViewById(R.id.et_content)).setText("6");
		// Typing "6" narrows the list to a single row.
		assertEquals(1, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(1, list.getCount()); // the tap keeps the filter
		floors.findViewById(R.id.tv_find).performClick();
		assertEquals(SelectFloorActivity.FLOORRESULT, shadowOf(floors).getResultCode());
		JSONArray chosen = new JSONArray(shadowOf(floors).getResultIntent().getStringExtra("data"));
		// The result has 32 entries. Only index 3 holds the chosen 6, which is the same position
		// it had in the input [1,0,5,6].
		assertEquals(32, chosen.length());
		assertTrue(chosen.toString().matches("\\[0,0,0,6(,0){28}\\]"));
	}

	static QRSelectAddrAcitivity addrPicker(Activity screen) throws Exception {
		screen.findViewById(R.id.tv_addr).performClick();
		final QRSelectAddrAcitivity pick = follow(screen, QRSelectAddrAcitivity.class);
		// Rows come from a request, so the picker is polled until all six are in.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() { return rows(pick) == 6; } // three controls, a door each
		});
		return pick;
	}

	static int rows(Activity picker) {
		return ((RecyclerView) picker.findViewById(R.id.rv_addr)).getAdapter().getItemCount();
	}

	static void tap(Activity picker, int position) {
		// A view holder exists only for a row that has been laid out, so the looper runs before
		// the lookup and again after it to apply the click.
		idle();
		((RecyclerView) picker.findViewById(R.id.rv_addr)).findViewHolderForAdapterPosition(position).itemView.performClick();
		idle();
	}

	/** Hands the finished picker's result back to the screen that started it. */
	static void back(Activity screen, Activity picker) {
		assertTrue(picker.isFinishing());
		// The picker's own starting intent is passed back, so the screen's result handler gets the
		// request code it used.
		shadowOf(screen).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	static void pickDate(Activity a, int year) {
		a.findViewById(R.id.tv_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month index 4 is May (months start at 0), and the day is 6. Each code built from this
		// date therefore shows 0506.
		date.updateDate(year, 4, 6);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void pickTime(Activity a) {
		a.findViewById(R.id.tv_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 09:05, which appears as 0905 in codes.
		time.updateTime(9, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static int nextYear() {
		// Next year keeps a 6 May deadline in the future whatever today's date is.
		return Calendar.getInstance().get(Calendar.YEAR) + 1;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the latest warning dialog. */
	static String warning() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Warnings are dialogs that show their text in view_message.
		return ((TextView) d.findViewById(R.id.view_message)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String zeros(int n) {
		// A new char array holds n '\0' characters, and each becomes '0'. For example, n = 3 gives
		// "000".
		return new String(new char[n]).replace('\0', '0');
	}

	/** The code popup, once the reply has put it up. */
	static PopupWindow shownCode() throws Exception {
		// The anonymous Callable cannot assign to a local variable, so it stores the popup in a
		// one-element array.
		final PopupWindow[] qr = new PopupWindow[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				qr[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
				return qr[0] != null && qr[0].isShowing();
			}
		});
		return qr[0];
	}

	static String read(PopupWindow popup) throws Exception {
		return read(((BitmapDrawable) ((ImageView) popup.getContentView().findViewById(R.id.iv_qr)).getDrawable()).getBitmap());
	}

	/** The text of the QR code in the image, read back with zxing. */
	static String read(Bitmap bm) throws Exception {
		return QrCase.qr(bm);
	}

	/** A lift code undone: each byte XOR 0xAA back, the checksum byte checked and dropped. */
	static String plain(String code) {
		StringBuilder cmd = new StringBuilder();
		int sum = 0;
		// The loop reads two hex characters at a time and stops before the last pair, which is the
		// checksum.
		for (int i = 0; i < code.length() - 2; i += 2) {
			// For example, "AB" is 0xAB, and 0xAB ^ 0xAA = 0x01.
			int b = Integer.parseInt(code.substring(i, i + 2), 16) ^ 0xAA;
			sum += b;
			cmd.append(String.format("%02X", b));
		}
		// The low byte of the sum must equal the last pair XOR 0xAA. For "ABA9AE", 0x01 + 0x03 = 4
		// and 0xAE ^ 0xAA = 4, so the result is "0103".
		assertEquals(sum & 0xFF, Integer.parseInt(code.substring(code.length() - 2), 16) ^ 0xAA);
		return cmd.toString();
	}

	@Test
	public void aFailedOrderRequestClosesTheProgress() throws Exception {
		loggedIn();
		VisiterNewActivity v = Robolectric.buildActivity(VisiterNewActivity.class).setup().get();
		QRSelectAddrAcitivity pick = addrPicker(v);
		tap(pick, 1);
		pick.findViewById(R.id.fl_finish).performClick();
		back(v, pick);
		v.findViewById(R.id.tv_floor).performClick();
		SelectFloorActivity floors = follow(v, SelectFloorActivity.class);
		((ListView) floors.findViewById(R.id.lv_addr)).performItemClick(null, 1, 1);
		floors.findViewById(R.id.tv_find).performClick();
		back(v, floors);
		pickDate(v, nextYear());
		pickTime(v);
		// The door, floor, date and time are all set first, so the click gets past every local
		// check to the request.
		codeWithoutServerClosesTheProgress(v);
	}

	/** Taps the code button with the server out of reach: the progress it shows closes on the failure, which is told. */
	static void codeWithoutServerClosesTheProgress(Activity v) throws Exception {
		// Port 1 on the loopback address refuses connections, so the request fails quickly.
		// Url.URL is static.
		Url.URL = "http://127.0.0.1:1/app/";
		v.findViewById(R.id.bt_code).performClick();
		// The newest dialog straight after the click is the progress dialog that the request put
		// up.
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() { return !progress.isShowing(); }
		});
		// After closing the progress dialog, the failure is reported as a toast.
		assertEquals("生成失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twoLiftsUnderOneControlAreRefusedAsTwoLifts() throws Exception {
		loggedIn();
		liftOnSharedControl();
		VisiterNewActivity v = Robolectric.buildActivity(VisiterNewActivity.class).setup().get();
		v.findViewById(R.id.tv_addr).performClick();
		final QRSelectAddrAcitivity pick = follow(v, QRSelectAddrAcitivity.class);
		waitUntil(new Callable<Boolean>() {
			// The extra lift row makes seven rows in total.
			public Boolean call() { return rows(pick) == 7; }
		});
		tap(pick, 1); // 1幢1单元, lift 300001
		tap(pick, 2); // 东门人行门 under the same control, lift 300002
		pick.findViewById(R.id.fl_finish).performClick();
		// A second lift under one control keeps the picker open, and the warning says so.
		assertFalse(pick.isFinishing());
		assertEquals("最多只能选择一个电梯", warning());
	}

	/** Door 102 gets a second row in 10038: under control 100001 (door 101's), with its own lift 300002. */
	static void liftOnSharedControl() throws Exception {
		// Adds a row to the test server's "lifts" table for door 102, under control 100001 with
		// lift 300002.
		AppServer.table("lifts").put(new JSONObject().put("phone", PHONE).put("addrId", "102").put("lift_id", "300002")
				.put("qr_floor", new JSONArray("[2,3]")).put("qr_control", "100001").put("qr_key", "11110002").put("qr_id", 2)
				.put("qr_pass", "12345678").put("qr_card", "0A000002"));
	}
}
