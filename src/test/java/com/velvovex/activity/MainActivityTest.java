/*
 * Checks the main screen against the server's seed accounts. It covers the permission sync that
 * fills the address table and labels the current address, and the cases of no permission, a login
 * on another phone and an unknown number. It also covers the address switcher, the grid and menu
 * targets, avatar upload and renaming, the community choice and the unread badges. Most tests go
 * through synced(), which starts the screen and polls until the label no longer reads no
 * permission. Results are read from the "qingniu" preferences, the database through DbHelper, the
 * intents started and the dialogs shown.
 */
package com.velvovex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.db.DbHelper;
import com.velvovex.db.impl.UserAddrDaoImpl;
import com.velvovex.domain.UserAddr;
import com.velvovex.service.DownloadService;
import com.velvovex.service.MyReceiver;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.Url;
import com.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppCase {

	/** An account of the seed data without any door permission. */
	private static final String NO_RIGHTS = "13800000003";
	/**
	 * The dialog text expected when the account has no door permission.
	 */
	private static final String NO_RIGHTS_TEXT = "无权限，请联系管理员添加权限";

	@Test
	public void onStartTheDoorPermissionsFillTheAddressTable() throws Exception {
		loggedIn();
		MainActivity main = synced();
		List<UserAddr> addrs = new UserAddrDaoImpl(main).getAllUserAddr();
		// PHONE has three permissions in the seed data, so three addresses are stored.
		assertEquals(3, addrs.size());
		assertEquals("201", addrs.get(0).getAddrId()); // newest id first
		assertEquals("B20001", addrs.get(0).getDeviceId());
		// nothing was chosen before: the last address of the reply becomes the current one
		assertEquals("201", prefs().getString("id", ""));
		assertEquals("2幢1单元", label(main));
	}

	@Test
	public void aKeptChoiceSurvivesNoPermissionClearsAndOtherPhonesAreSentAway() throws Exception {
		loggedIn();
		// A saved id of 102 is among the synced addresses, so it is kept instead of being replaced
		// by the last one.
		prefs().edit().putString("id", "102").commit();
		MainActivity main = synced();
		assertEquals("东门人行门", label(main));
		assertEquals("102", prefs().getString("id", ""));

		// With the saved phone switched to NO_RIGHTS, the next sync empties the address table, the
		// label reads no permission and the id becomes "0".
		prefs().edit().putString("phone", NO_RIGHTS).commit();
		MainActivity none = start();
		waitUntil(said(NO_RIGHTS_TEXT));
		assertEquals(0, new UserAddrDaoImpl(none).getAllUserAddr().size());
		assertEquals("无权限", label(none));
		assertEquals("0", prefs().getString("id", ""));
		click((GridView) none.findViewById(R.id.gv_self), 0); // 公告 needs an address
		assertNull(shadowOf(none).getNextStartedActivity());

		// the account logged in on another phone since: to the password reset
		loggedIn();
		// A login at the server with another imsi makes this phone's session stale. The next
		// screen clears the login flag and phone, then leaves for FindPasswordActivity.
		loginElsewhere();
		MainActivity elsewhere = start();
		sentAway(elsewhere, FindPasswordActivity.class);
		assertTrue(said("帐号已在其他手机登录，请重新验证登录").call());
		assertEquals(0, prefs().getInt("login", -1));
		assertEquals("", prefs().getString("phone", null));

		// a phone the server does not know: to registration
		loggedIn();
		// This number is expected to be unknown to the server, so the screen leaves for
		// RegisterActivity and clears the login flag.
		prefs().edit().putString("phone", "13800000009").commit();
		MainActivity unknown = start();
		sentAway(unknown, RegisterActivity.class);
		assertTrue(said("用户不存在").call());
		assertEquals(0, prefs().getInt("login", -1));
	}

	@Test
	public void theAddressSwitcherListsFiltersAndChoosesTheCurrentAddress() throws Exception {
		loggedIn();
		MainActivity main = synced();
		main.findViewById(R.id.ll_select_addr).performClick();
		// The switcher is a PopupWindow, found as the application's latest one.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_village_list);
		assertEquals(3, list.getAdapter().getCount());

		((EditText) popup.getContentView().findViewById(R.id.et_content)).setText("东门");
		// The filter text leaves one of the three addresses. Picking it saves its id, relabels the
		// screen and closes the popup.
		assertEquals(1, list.getAdapter().getCount());
		click(list, 0);
		assertEquals("102", prefs().getString("id", ""));
		assertEquals("东门人行门", label(main));
		assertFalse(popup.isShowing());
	}

	@Test
	public void theGridAndTheMenuOpenTheirScreensAndAddressItemsRefuseWithoutOne() throws Exception {
		loggedIn();
		prefs().edit().putString("phone", NO_RIGHTS).commit();
		MainActivity none = start();
		waitUntil(said(NO_RIGHTS_TEXT));
		// Positions 0, 1, 2 and 5 need a current address, and each shows the progress HUD instead
		// of a screen. The HUD is dismissed before each click so each check sees only that click's
		// HUD.
		for (int position : new int[]{0, 1, 2, 5}) {
			SVProgressHUD.dismiss(none);
			click((GridView) none.findViewById(R.id.gv_self), position);
			assertTrue(SVProgressHUD.isShowing(none));
			assertNull(shadowOf(none).getNextStartedActivity());
		}

		loggedIn();
		MainActivity main = synced();
		// The camera is granted so that position 4 can start CaptureActivity directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Class<?>[] screens = {NoticeActivity.class, RepairListActivity.class, CommunicationActivity.class,
				PassOpenActivity.class, CaptureActivity.class, NeighborListActivity.class, RemoteOpenActivity.class,
				VisiterQrNewActivityV2.class, VisiterLongQrActivity.class};
		// Positions 0 to 8 map in order onto the array; started() takes each click's intent, so
		// the next check sees only the next one.
		for (int position = 0; position < screens.length; position++) {
			click((GridView) main.findViewById(R.id.gv_self), position);
			assertEquals(screens[position].getName(), started(main));
		}

		// The menu items are hidden until iv_sliding opens the side menu.
		assertFalse(main.findViewById(R.id.ll_about_us).isShown());
		main.findViewById(R.id.iv_sliding).performClick();
		assertTrue(main.findViewById(R.id.ll_about_us).isShown());
		int[] items = {R.id.fl_update_img, R.id.ll_please_village, R.id.ll_openrecord, R.id.ll_about_us};
		Class<?>[] opened = {UpdateImgNameActivity.class, SelectAddrActivity.class, OpenRecordPostActivity.class,
				AboutusActivity.class};
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			assertEquals(opened[i].getName(), started(main));
		}
		// Parking only shows a toast, and ll_click_open shows a popup instead of a screen.
		main.findViewById(R.id.ll_parking).performClick();
		assertEquals("尚未开通", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.ll_click_open).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void aNewNameAndAnUploadedAvatarShowOnTheMainScreen() throws Exception {
		loggedIn();
		ContentValues user = new ContentValues();
		user.put("phone", PHONE);
		user.put("password", "123456");
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "qingniu", null, 2).getWritableDatabase();
		// A user row for PHONE gives the upload something to update; its img, local_img and falg
		// are checked below.
		db.insert("user", null, user);
		final MainActivity main = start();
		main.findViewById(R.id.fl_update_img).performClick();
		UpdateImgNameActivity update = follow(main, UpdateImgNameActivity.class);

		update.findViewById(R.id.bt_img).performClick();
		Intent pick = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A fixed PNG kept as Base64 is written to the cache dir and returned as the picker's
		// result.
		byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
		File picked = new File(update.getCacheDir(), "picked.png");
		Files.write(picked.toPath(), png);
		shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The upload finishes off the test thread and then starts DownloadService. Peeking leaves
		// the intent for the next line to take.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
			}
		});
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		// Robolectric only records started services, so the service is built and run by hand with
		// start id 1.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		final ImageView avatar = (ImageView) main.findViewById(R.id.iv_user_img);
		// The avatar counts as shown once the download has finished and the screen has set a real
		// bitmap.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return avatar.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null;
			}
		});
		String target = download.getStringExtra("target");
		// The downloaded file holds exactly the uploaded bytes. The user row holds the URL, the
		// local path and falg 1.
		assertArrayEquals(png, Files.readAllBytes(new File(target).toPath()));
		Cursor row = db.rawQuery("select img, local_img, falg from user where phone = ?", new String[]{PHONE});
		assertTrue(row.moveToFirst());
		assertEquals(download.getStringExtra("url"), row.getString(0));
		assertEquals(target, row.getString(1));
		assertEquals(1, row.getInt(2));
		row.close();

		((EditText) update.findViewById(R.id.et_name)).setText("王小明");
		// Saving changes the main screen's name label and the saved name directly, then closes the
		// update screen.
		update.findViewById(R.id.bt_save).performClick();
		assertEquals("王小明", ((TextView) main.findViewById(R.id.et_update_username)).getText().toString());
		assertEquals("王小明", prefs().getString("name", ""));
		assertTrue(update.isFinishing());
	}

	@Test
	public void theCommunityChoiceDecidesTheVisitorScreenAndTellsTheMainScreen() throws Exception {
		loggedIn();
		MainActivity main = synced();
		main.findViewById(R.id.ll_please_village).performClick();
		final SelectAddrActivity select = follow(main, SelectAddrActivity.class);
		final ListView list = (ListView) select.findViewById(R.id.lv_addr);
		// The community list loads off the test thread, so the two entries are polled for.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		((EditText) select.findViewById(R.id.et_content)).setText("绿洲");
		assertEquals(1, list.getAdapter().getCount());
		((TextView) main.findViewById(R.id.tv_addr)).setText(""); // told, the main screen labels it again
		click(list, 0);
		// Idling delivers the notice of the choice to the main screen before the checks run.
		shadowOf(select.getMainLooper()).idle();
		// The first community saves state 2, and position 7 then opens VisiterActivity. After
		// CUIZHU is chosen the state is 1 and position 7 opens VisiterQrNewActivityV2.
		assertEquals(2, prefs().getInt("state", 0));
		assertTrue(select.isFinishing());
		assertEquals("2幢1单元", label(main));
		// The addr table keeps one row whose village, building and unit join into the full label.
		Cursor addr = new DbHelper(select, "qingniu", null, 2).getReadableDatabase().rawQuery("select village || building || unit from addr", null);
		assertTrue(addr.moveToFirst());
		assertEquals("绿洲小区2幢1单元", addr.getString(0)); // the filtered row keeps its building and unit
		addr.close();
		click((GridView) main.findViewById(R.id.gv_self), 7);
		assertEquals(VisiterActivity.class.getName(), started(main));

		main.findViewById(R.id.ll_please_village).performClick();
		chooseCommunity(follow(main, SelectAddrActivity.class), CUIZHU);
		assertEquals(1, prefs().getInt("state", 0));
		click((GridView) main.findViewById(R.id.gv_self), 7);
		assertEquals(VisiterQrNewActivityV2.class.getName(), started(main));
	}

	@Test
	public void badgesCountUnreadNoticesAndRepliesAndTheNoticeBadgeClearsWhenRead() throws Exception {
		loggedIn();
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "qingniu", null, 2).getWritableDatabase();
		// Notice badge (position 0): rows with state 0 are counted, so "2". Position 1 counts
		// repair rows with state 0 and falg 0, here only row 1. Position 5 counts state 0 with
		// falg 1, rows 2 and 3, while row 4 has state 1.
		row(db, "notice", "1", 0, null);
		row(db, "notice", "2", 0, null);
		row(db, "notice", "3", 1, null);
		row(db, "repair", "1", 0, 0);
		row(db, "repair", "2", 0, 1);
		row(db, "repair", "3", 0, 1);
		row(db, "repair", "4", 1, 1);
		final MainActivity main = synced();
		assertEquals("2", badge(main, 0));
		assertEquals("1", badge(main, 1));
		assertEquals("2", badge(main, 5));

		// a reply arrives as a push would leave it: stored, then the hook recounts
		row(db, "repair", "5", 0, 0);
		// Calling the static repairMessage hook directly recounts without a real push, so repair 5
		// raises position 1 to "2".
		MyReceiver.repairMessage.Receiver();
		assertEquals("2", badge(main, 1));

		// Opening the notices clears the notice badge, while the repair badge at position 5 stays
		// at "2".
		click((GridView) main.findViewById(R.id.gv_self), 0);
		follow(main, NoticeActivity.class);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return badge(main, 0).isEmpty();
			}
		});
		assertEquals("2", badge(main, 5));
	}

	// ---- helpers

	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the main screen and waits for the door permissions to label the current address. */
	private static MainActivity synced() throws Exception {
		final MainActivity main = start();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !"无权限".equals(label(main));
			}
		});
		return main;
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", Context.MODE_PRIVATE);
	}

	private static String label(Activity main) {
		return ((TextView) main.findViewById(R.id.tv_addr)).getText().toString();
	}

	/** Whether one of the dialogs shown so far said this (a hint closes itself soon). */
	private static Callable<Boolean> said(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// getShownDialogs includes dismissed dialogs, so a message that has already closed
				// still counts. Dialogs without view_message are skipped.
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					TextView message = (TextView) dialog.findViewById(R.id.view_message);
					if (message != null && text.contentEquals(message.getText())) {
						return true;
					}
				}
				return false;
			}
		};
	}

	/** The badge of a grid cell as the grid would draw it now ("" when hidden). */
	private static String badge(MainActivity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.gv_self);
		// getView with no recycled view builds a new cell from the adapter's data now, so the
		// badge shows the current counts instead of what was last drawn.
		TextView badge = (TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.bt_new);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	private static void click(android.widget.AdapterView<?> list, int position) {
		// A new row view is built for the click, with the position also used as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void row(SQLiteDatabase db, String table, String no, int state, Integer falg) {
		ContentValues cv = new ContentValues();
		cv.put("no", no);
		cv.put("state", state);
		// Notices are given a null falg, so that column is left out of their insert.
		if (falg != null) {
			cv.put("falg", falg);
		}
		db.insert(table, null, cv);
	}

	private static String started(Activity from) {
		// Takes the next started intent, so each call looks at the intent after the last one
		// taken.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/** Waits until the screen has closed itself (a timer does it) after starting the expected one. */
	private static void sentAway(final Activity from, Class<?> expected) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return from.isFinishing();
			}
		});
		assertEquals(expected.getName(), started(from));
	}

	/** Logs the account in from another phone, straight at the server. */
	private static void loginElsewhere() throws Exception {
		// The body is one form field, data, holding the URL-encoded JSON with PHONE and another
		// imsi.
		HttpURLConnection http = (HttpURLConnection) new URL(Url.URL + "loginV2").openConnection();
		http.setDoOutput(true);
		String data = new JSONObject().put("phone", PHONE).put("pass", "MTIzNDU2").put("imsi", "another phone").toString();
		OutputStream out = http.getOutputStream();
		out.write(("data=" + URLEncoder.encode(data, "UTF-8")).getBytes("UTF-8"));
		out.close();
		assertEquals(4, new JSONObject(new String(http.getInputStream().readAllBytes(), "UTF-8")).getInt("result"));
	}
}
