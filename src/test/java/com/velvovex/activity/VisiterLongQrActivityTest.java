package com.velvovex.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The long-term visitor code: made from doors and a lift, renewed while shown, dropped when a permission goes. */
@RunWith(RobolectricTestRunner.class)
public class VisiterLongQrActivityTest extends QrCase {

	private ActivityController<VisiterLongQrActivity> shown;

	/** Opens the code screen; with no code kept it sends the user on to make one. */
	private VisiterLongQrNewActivity start() throws Exception {
		loggedIn();
		shown = Robolectric.buildActivity(VisiterLongQrActivity.class).setup();
		VisiterLongQrNewActivity make = follow(shown.get(), VisiterLongQrNewActivity.class);
		shown.pause().stop();
		return make;
	}

	/** Picks the rows in the door picker's tab (梯控 for QR type 2), saves the code and goes back to it. */
	private void make(VisiterLongQrNewActivity make, boolean liftTab, String... doors) throws Exception {
		final QRAddrAcitivityV2 picker = open(make, R.id.tv_addr, QRAddrAcitivityV2.class);
		if (liftTab) {
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return picker.findViewById(R.id.tv_qrd).isShown();
				}
			});
			picker.findViewById(R.id.tv_qrd).performClick();
			idle();
		}
		tap(picker, doors);
		picker.findViewById(R.id.fl_finish).performClick();
		back(make, picker);
		make.findViewById(R.id.bt_code).performClick();
		assertTrue(make.isFinishing());
		shown.restart().start().resume();
		idle();
	}

	private Bitmap image() {
		return ((BitmapDrawable) ((ImageView) shown.get().findViewById(R.id.iv_qr)).getDrawable()).getBitmap();
	}

	/** The code shown is start + (now + minutes) + end, the minute read before or after the picture. */
	private void assertCode(String start, int minutes, String end) throws Exception {
		String before = stamp(minutes), code = plain(qr(image())), after = stamp(minutes);
		assertTrue(code, code.equals(start + before + end) || code.equals(start + after + end));
	}

	@Test
	public void codeFromALiftFloorAndADoorIsRenewedByTheUpdateButton() throws Exception {
		VisiterLongQrNewActivity make = start();
		QRLiftAcitivity lifts = open(make, R.id.tv_floor, QRLiftAcitivity.class);
		tap(lifts, "5楼");
		lifts.findViewById(R.id.fl_finish).performClick();
		back(make, lifts);
		make(make, false, "1幢1单元");

		assertEquals("翠竹花园1幢1单元\n翠竹花园1幢1单元", text(shown.get(), R.id.tv_addr_view));
		String start = "88888888" + "0A000001" + "100001" + "0001" + zeros(30) + "11110001";
		String end = "01" + "000001" + "300001" + "00000002" + "20";
		assertCode(start, 5, end);

		// renewed every five minutes, or at once by the update button, which then rests three seconds
		Bitmap first = image();
		final View update = shown.get().findViewById(R.id.ll_gengxin);
		update.performClick();
		assertTrue(image() != first);
		assertCode(start, 5, end);
		assertEquals("已更新", text(shown.get(), R.id.tv_gengxin));
		assertFalse(update.isClickable());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return update.isClickable();
			}
		});
		assertEquals("每五分钟更新", text(shown.get(), R.id.tv_gengxin));
	}

	@Test
	public void qrType2AlternatesTwoFramesAndQrType3CarriesTheWindowStartAndItsDoorList() throws Exception {
		addDoor("9001", "900001", "9幢", "13", "2");
		addDoor("9002", "900002", "8幢", "1", "3");
		make(start(), true, "9幢1单元");
		assertFalse(shown.get().findViewById(R.id.ll_gengxin).isShown());
		final String start = "88888888" + "0C009001" + "900001" + "0001" + zeros(30) + "33339001";
		final String end = "01" + "000001" + zeros(14) + "20";
		for (final String frame : new String[] {"FFFFFFFFAAAAAAAA", "88888888"}) {
			waitUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return plain(qr(image())).startsWith(frame);
				}
			});
		}
		assertCode(start, 5, end);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return plain(qr(image())).startsWith("FFFFFFFFAAAAAAAA");
			}
		});
		assertCode("FFFFFFFFAAAAAAAA" + start.substring(16, 56) + "88888888", 0, "020000010000000000000020");

		shown.get().findViewById(R.id.iv_xiugai).performClick();
		VisiterLongQrNewActivity again = follow(shown.get(), VisiterLongQrNewActivity.class);
		shown.pause().stop();
		make(again, false, "8幢1单元");
		Bitmap made = image();
		shown.get().findViewById(R.id.ll_gengxin).performClick();
		assertTrue(image() != made);
		// the door goes in the 96-character list after the window's start (now - 5 minutes)
		String code = plain(qr(image()));
		assertTrue(code, code.startsWith("88888888" + "0C009002" + zeros(40) + "33339002"));
		assertTrue(code, code.endsWith(stamp(-5) + zeros(90) + "900002") || code.endsWith(stamp(-6) + zeros(90) + "900002"));
		assertEquals("01" + "000001" + zeros(14) + "20", code.substring(74, 98));
	}

	@Test
	public void nothingChosenIsRefusedAndARevokedPermissionClearsTheCodeAndCloses() throws Exception {
		VisiterLongQrNewActivity make = start();
		make.findViewById(R.id.bt_code).performClick();
		assertEquals("请选择房门或梯控", warning());
		assertFalse(make.isFinishing());
		make(make, false, "1幢1单元");

		// the property office takes the QR permission of door 100001 away
		AppServer.table("lifts").remove(0);
		final VisiterLongQrActivity again = Robolectric.buildActivity(VisiterLongQrActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		});
		assertEquals("无权限", warning());
		assertEquals("qrStr", again.getSharedPreferences("qingniu", Context.MODE_PRIVATE).getString("qrLongStart", null));
	}

	@Test
	public void framesKeepAlternatingAfterAPauseWithoutAStop() throws Exception {
		addDoor("9001", "900001", "9幢", "13", "2");
		make(start(), true, "9幢1单元");
		// a dialog or split screen pauses the screen without stopping it
		shown.pause().resume();
		for (final String frame : new String[] {"FFFFFFFFAAAAAAAA", "88888888", "FFFFFFFFAAAAAAAA"}) {
			waitUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return plain(qr(image())).startsWith(frame);
				}
			});
		}
	}
}
