package com.velvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.velvovex.AppCase;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the visitor-code tests share: picking rows and times, and reading the codes back. */
abstract class QrCase extends AppCase {

	private Intent request;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the warning dialog shown last. */
	static String warning() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.view_message)).getText().toString();
	}

	/** Taps the view and starts the picker screen it asks for. */
	<T extends Activity> T open(Activity host, int id, Class<T> picker) throws Exception {
		host.findViewById(id).performClick();
		request = shadowOf(host).peekNextStartedActivity();
		return follow(host, picker);
	}

	/** Hands the finished picker's result back to its host. */
	void back(Activity host, Activity picker) {
		assertTrue(picker.isFinishing());
		shadowOf(host).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/** Once the list has loaded, taps each row showing one of the labels (a building and unit, or a floor). */
	static void tap(Activity a, String... labels) throws Exception {
		final RecyclerView rows = (RecyclerView) a.findViewById(R.id.rv_addr);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getItemCount() > 0;
			}
		});
		List<String> wanted = Arrays.asList(labels);
		int tapped = 0;
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
			rows.scrollToPosition(i);
			idle();
			View row = rows.findViewHolderForAdapterPosition(i).itemView;
			TextView city = (TextView) row.findViewById(R.id.tv_city), unit = (TextView) row.findViewById(R.id.tv_village);
			if (city != null && (wanted.contains(city.getText().toString()) || wanted.contains(unit.getText().toString()))) {
				row.performClick();
				idle();
				tapped++;
			}
		}
		assertEquals(labels.length, tapped);
	}

	/** Picks a day from today at 10:30 in the time picker the view opens; gives "yyyy-MM-dd 10:30:00". */
	static String pickTime(Activity a, int id, int days) {
		a.findViewById(id).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup pickers = (ViewGroup) shadowOf(dialog).getView();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, days);
		((DatePicker) pickers.getChildAt(0)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		((TimePicker) pickers.getChildAt(1)).setHour(10);
		((TimePicker) pickers.getChildAt(1)).setMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 10:30:00";
	}

	static String qr(ImageView view) throws Exception {
		return qr(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	static String qr(Bitmap image) throws Exception {
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] modules = new int[w * h]; // the code's black modules alone, without the picture around them
		for (int i = 0; i < modules.length; i++) {
			modules[i] = pixels[i] == Color.BLACK ? Color.BLACK : Color.WHITE;
		}
		try { // read module by module (finding the patterns misses a few codes)
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, modules))),
					Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
		} catch (ReaderException e) { // a code drawn in other shades
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
		}
	}

	/** Undoes the lift code's scrambling (each byte XOR 0xAA) and checks and drops its checksum byte. */
	static String plain(String code) {
		StringBuilder out = new StringBuilder();
		int sum = 0;
		for (int i = 0; i < code.length(); i += 2) {
			int b = Integer.parseInt(code.substring(i, i + 2), 16) ^ 0xAA;
			if (i + 2 < code.length()) {
				out.append(String.format("%02X", b));
				sum += b;
			} else {
				assertEquals("checksum", sum & 0xFF, b);
			}
		}
		return out.toString();
	}

	/** "yyyy-MM-dd HH:mm:ss" as the codes carry it: yyMMddHHmm. */
	static String stamp(String time) {
		return time.substring(2, 4) + time.substring(5, 7) + time.substring(8, 10) + time.substring(11, 13) + time.substring(14, 16);
	}

	/** yyMMddHHmm of now plus the minutes. */
	static String stamp(int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, minutes);
		return new SimpleDateFormat("yyMMddHHmm").format(c.getTime());
	}

	static String zeros(int n) {
		return new String(new char[n]).replace('\0', '0');
	}

	/** Gives the seed's first user one more door (in 翠竹花园) with its permission and its QR right (10038); its row reads building + "1单元". */
	static void addDoor(String addrId, String deviceId, String building, String type, String qrFlag) throws Exception {
		AppServer.table("doors").put(new JSONObject().put("addrId", addrId).put("villageId", "1").put("building", building)
				.put("unit", "1单元").put("deviceId", deviceId).put("bluetoothName", "B" + deviceId.substring(1)).put("deviceKey", "3333" + addrId)
				.put("type", type).put("qrId", 1).put("liftFloor", "000000").put("linkFlag", "1").put("qrFlag", qrFlag).put("online", true));
		AppServer.table("permissions").put(new JSONObject().put("id", Integer.parseInt(addrId)).put("phone", PHONE).put("addrId", addrId)
				.put("card", "0C00" + addrId).put("startTime", "2020-01-01 00:00:00").put("endTime", "2099-12-31 23:59:59").put("powerType", "0"));
		AppServer.table("lifts").put(new JSONObject().put("phone", PHONE).put("addrId", addrId).put("lift_id", "000000").put("qr_floor", "000000")
				.put("qr_control", deviceId).put("qr_key", "3333" + addrId).put("qr_id", 1).put("qr_pass", "88888888").put("qr_card", "0C00" + addrId));
	}
}
