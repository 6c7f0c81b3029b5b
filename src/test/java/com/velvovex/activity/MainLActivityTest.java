/*
 * Robolectric tests drive MainLActivity, the BLE main screen, by clicking its views, and check the
 * results in dialogs, toasts, started screens, the local addr, openrecord and user tables, and the
 * records the in-process AppServer receives. Each test starts from the phone and login that the
 * @Before method sets up, and starts a DoorLock simulator wherever a door has to answer. Results
 * arrive from background work or after delays, so tests poll with waitUntil helpers such as until
 * and tap, and radio advances the main looper's clock. MainSPPActivityTest reuses the static
 * helpers below through a static import.
 */
package com.velvovex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.db.DbHelper;
import com.velvovex.door.DoorLock;
import com.velvovex.service.DownloadService;
import com.velvovex.util.Url;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE version's main screen, started directly as a user of that version would, after logging in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DoorLock.Rfcomm.class)
public class MainLActivityTest extends AppCase {

	@Before
	public void phoneOfThatVersion() throws Exception {
		// The id "860000000000001" is the phone the keys get bound to; tests that switch to
		// "860000000000002" check that a second phone is refused.
		phone("860000000000001");
		login();
	}

	@Test
	public void theKeyActivatesTheAddressThenOpensItsDoorOverBleOrClassicAndPostsTheRecord() throws Exception {
		// The lock is started before the screen so it is present when the first open begins; its
		// two values come back later in addr row 1 as "B10001 0A000001".
		DoorLock lock = new DoorLock("B10001", "0A000001").start();
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		// The click starts SelectAddrActivity, and follow hands that screen to chooseCommunity;
		// the choice then fills tv_addr on the main screen.
		main.findViewById(R.id.ll_please_village).performClick();
		chooseCommunity(follow(main, SelectAddrActivity.class), CUIZHU);
		assertEquals("翠竹花园1幢1单元", text(main, R.id.tv_addr));
		assertEquals("张三", text(main, R.id.et_update_username));
		main.findViewById(R.id.iv_key).performClick();
		// The first tap activates before it opens, so the dialog shows "正在开通中" at once and turns
		// to "正在开门" only once the keys have come back.
		assertEquals("正在开通中", latest());
		until("正在开门");
		// One second of looper time lets the scan, the connection and the lock's replies run;
		// without it "开门成功" never shows.
		radio(1000);
		until("开门成功");
		assertEquals(1, lock.opened());
		// The row joins bluetooth_name, card_num, use_time and status, so this is what activation
		// stored: the lock's two values, an end time of 2099-12-31 23:59:59 and status 1.
		assertEquals("B10001 0A000001 2099-12-31 23:59:59 1", addrRow(1));
		// The upload runs off the main thread; the test waits until the server holds one record
		// and the local openrecord table holds one row with falg 1.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppServer.openRecords().size() == 1 && records(1) == 1;
			}
		});
		// The server record stores village, building and unit as separate fields; the SPP screen
		// instead posts a single door string.
		JSONObject record = AppServer.openRecords().get(0);
		assertEquals(PHONE + " 翠竹花园 1幢 1单元", record.getString("phone") + " " + record.getString("village") + " "
				+ record.getString("building") + " " + record.getString("unit"));
		// the classic path, with the keys now stored
		RuntimeEnvironment.getApplication().getSharedPreferences("qingniu1", Context.MODE_PRIVATE).edit().putBoolean("close_ble", true).commit();
		// With close_ble set in the "qingniu1" preferences, the open takes the classic path. No
		// activation runs because the keys are already stored, so no radio time is needed.
		tap(main, "正在开门");
		until("开门成功");
		assertEquals(2, lock.opened());
		// offline, the record is kept to be uploaded from the open records
		Url.URL = "http://127.0.0.1:1/app/";
		tap(main, "正在开门");
		until("开门成功");
		// The failed upload leaves the new record in openrecord with falg 0, beside the earlier
		// uploaded one with falg 1.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return records(0) == 1;
			}
		});
		assertEquals(3, lock.opened());
	}

	@Test
	public void activationBindsTheKeysToOnePhoneAndStopsWhenThePermissionEnds() throws Exception {
		chooseCommunity(CUIZHU);
		DoorLock lock = new DoorLock("B10001", "0A000001").start();
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		// again asks only for the keys, so the lock is never opened in this test. That is why the
		// count checked at the end of the test is 0.
		again(main);
		until("开通成功");
		assertEquals("B10001 0A000001 2099-12-31 23:59:59 1", addrRow(1));
		// the same account on another phone: its keys stay with the first
		phone("860000000000002");
		main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		again(main);
		until("已绑定其它手机，联系物业重新开通");
		// After the refusal, use_time is empty, so the joined row has two spaces between the card
		// number and status 1: "B10001 0A000001  1".
		assertEquals("B10001 0A000001  1", addrRow(1));
		// With no usable keys, a key tap starts another activation, which is refused the same way.
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("正在开通中", latest());
		until("已绑定其它手机，联系物业重新开通");
		assertEquals(0, lock.opened());
		// the property office ends the permission
		AppServer.table("permissions").getJSONObject(0).put("endTime", "2021-01-01 00:00:00");
		main.findViewById(R.id.iv_key).performClick();
		until("门禁期限已过，联系物业重新开通");
		// Once the expiry is known, a further tap is answered with a toast and no longer opens the
		// activation dialog.
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("门禁权限过期", ShadowToast.getTextOfLatestToast());
		// a phone that gives no id cannot be bound
		updateAddr("use_time", "");
		phone(null);
		main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("获取手机状态权限失败，无法绑定手机", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lock.opened());
	}

	@Test
	public void bleReportsALockOutOfRangeOrRefusingTurnsBluetoothOnAndReportsAPhoneWithout() throws Exception {
		chooseCommunity(CUIZHU);
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		again(main);
		until("开通成功");
		// No lock is running, so after six seconds of looper time the scan reports "未发现设备,请重试".
		tap(main, "正在开门");
		radio(6000);
		until("未发现设备,请重试");
		// This lock's card number "0A000009" differs from the stored "0A000001". The screen still
		// sends it data, as received() shows, but reports "设备连接失败".
		DoorLock lock = new DoorLock("B10001", "0A000009").start();
		tap(main, "正在开门");
		radio(6000);
		until("设备连接失败");
		assertTrue(lock.received().size() > 0);
		lock.stop();
		lock = new DoorLock("B10001", "0A000001").start();
		// With the adapter off, the open still succeeds after two seconds of looper time, so the
		// screen has turned Bluetooth back on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		tap(main, "正在开门");
		radio(2000);
		until("开门成功");
		assertEquals(1, lock.opened());
		lock.stop();
		// setIsBluetoothSupported is a static shadow setting, so it also reaches the new screen
		// built on the next line. That screen reports the failure in a dialog, and tap waits for
		// that dialog.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		tap(main, "蓝牙启动失败，检查程序权限");
	}

	@Test
	public void theCommunityChoiceMakesItsAddressTheUsersAndThePopupSwitchesBetweenThem() throws Exception {
		chooseCommunity(CUIZHU);
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		main.findViewById(R.id.ll_please_village).performClick();
		// Choosing a second community makes it the current address, so tv_addr shows the LVZHOU
		// address.
		chooseCommunity(follow(main, SelectAddrActivity.class), LVZHOU);
		assertEquals("绿洲小区2幢1单元", text(main, R.id.tv_addr));
		main.findViewById(R.id.ll_select_addr).performClick();
		PopupWindow popup = popup();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_village_list);
		assertEquals(2, list.getAdapter().getCount());
		// Clicking position 0 in the popup switches back to the first address and closes the
		// popup.
		list.performItemClick(null, 0, 0);
		assertEquals("翠竹花园1幢1单元", text(main, R.id.tv_addr));
		assertFalse(popup.isShowing());
		// the next activation asks for that address's door
		again(main);
		until("开通成功");
		assertEquals("B10001 0A000001 2099-12-31 23:59:59 1", addrRow(1));
		// Row 2 was never activated. Cursor.getString returns null for its NULL columns, which
		// join as "null", and getInt returns 0 for the status.
		assertEquals("null null null 0", addrRow(2));
	}

	@Test
	public void theGridAndTheMenuOpenTheirScreensAndUnreadRepliesGoFirst() throws Exception {
		chooseCommunity(CUIZHU);
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		// The array is indexed by grid position. null marks a cell that opens no screen and shows
		// a dialog instead: "敬请期待更多内容" at position 8 and "尚未开通" at positions 3, 4 and 6.
		Class<?>[] screens = {NoticeActivity.class, RepairListActivity.class, CommunicationActivity.class, null, null,
				NeighborListActivity.class, null, VisiterActivity.class, null};
		for (int position = 0; position < screens.length; position++) {
			((GridView) main.findViewById(R.id.gv_self)).performItemClick(null, position, position);
			// For a null cell the expected message is compared with latest(); otherwise the
			// expected class is compared with started(), which takes the intent from the queue so
			// each pass reads its own.
			assertEquals(screens[position] == null ? (position == 8 ? "敬请期待更多内容" : "尚未开通") : screens[position].getName(),
					screens[position] == null ? latest() : started(main));
		}
		// pushed replies not yet read: badges, and the grid opens the replies
		SQLiteDatabase db = db();
		// The rows give the badge counts checked below: one notice row, one repair row with falg 0
		// and two with falg 1.
		db.execSQL("insert into repair(no, state, falg) values('1', 0, 0), ('2', 0, 1), ('3', 0, 1)");
		db.execSQL("insert into notice(no, state) values('12', 0)");
		// A new screen is built so the badges are read from the rows just inserted.
		main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gv_self);
		String badges = "";
		// getView builds a fresh cell for each position, so the badges can be read without laying
		// out the grid. Positions 0, 1 and 5 read 1, 1 and 2, giving "112".
		for (int position : new int[]{0, 1, 5}) {
			badges += ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.bt_new)).getText();
		}
		assertEquals("112", badges);
		// With unread replies, position 1 opens RepairReplyActivity instead of RepairListActivity,
		// and position 5 opens NeighborReplyActivity instead of NeighborListActivity.
		grid.performItemClick(null, 1, 1);
		assertEquals(RepairReplyActivity.class.getName(), started(main));
		grid.performItemClick(null, 5, 5);
		assertEquals(NeighborReplyActivity.class.getName(), started(main));

		main.findViewById(R.id.iv_sliding).performClick();
		int[] items = {R.id.fl_update_img, R.id.ll_please_village, R.id.ll_openrecord, R.id.ll_about_us};
		Class<?>[] opened = {UpdateImgNameActivity.class, SelectAddrActivity.class, OpenRecordPostActivity.class, AboutusActivity.class};
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			assertEquals(opened[i].getName(), started(main));
		}
		main.findViewById(R.id.ll_parking).performClick();
		assertEquals("尚未开通", ShadowToast.getTextOfLatestToast());
		// Exit asks for confirmation in a popup. Confirming with tv_ensure starts LoginActivity
		// and finishes the main screen.
		main.findViewById(R.id.ll_my_exit).performClick();
		popup().getContentView().findViewById(R.id.tv_ensure).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anUploadedAvatarIsDownloadedKeptAndShownAndANewNameShows() throws Exception {
		chooseCommunity(CUIZHU);
		avatarAndName(Robolectric.buildActivity(MainLActivity.class).setup().get(), UpdateImgNameActivity.class);
		// kept: the next start shows it from the file
		MainLActivity again = Robolectric.buildActivity(MainLActivity.class).setup().get();
		assertTrue(((ImageView) again.findViewById(R.id.iv_user_img)).getDrawable() instanceof BitmapDrawable);
		assertEquals("王小明", text(again, R.id.et_update_username));
	}

	// ---- that version's phone, shared with MainSPPActivityTest

	/** A phone with this id (phone-state and location allowed), Bluetooth LE on, and the screens' sounds. */
	static void phone(String id) {
		Application app = RuntimeEnvironment.getApplication();
		// Both permissions are granted up front, so the screen starts without asking; the
		// permission test removes them again.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
		// A null id stands for a phone that gives no device id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// ShadowMediaPlayer needs MediaInfo registered for a data source before a player can use
		// it. Each raw sound gets a duration of 60000 ms and a preparation delay of 0.
		for (int sound : new int[]{R.raw.kaimen, R.raw.yaoyiyao}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	static void updateAddr(String column, String value) {
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		// The null where clause updates every row of addr.
		db().update("addr", cv, null, null);
	}

	/** bluetooth_name card_num use_time status of an address row. */
	static String addrRow(int id) {
		Cursor c = db().rawQuery("select bluetooth_name, card_num, use_time, status from addr where id = ?", new String[]{"" + id});
		c.moveToFirst();
		// A NULL column joins as "null" here, and a NULL status reads as 0.
		String row = c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3);
		c.close();
		return row;
	}

	/** Stored open records with this falg. */
	static int records(int falg) {
		// falg 1 marks a record the server accepted, falg 0 one kept after a failed upload, as the
		// first test shows.
		Cursor c = db().rawQuery("select * from openrecord where falg = ?", new String[]{"" + falg});
		int n = c.getCount();
		c.close();
		return n;
	}

	static SQLiteDatabase db() {
		// Each call builds a new DbHelper on "qingniu", version 2, and returns its writable
		// database.
		return new DbHelper(RuntimeEnvironment.getApplication(), "qingniu", null, 2).getWritableDatabase();
	}

	/** "Open again" in the menu: asks for the keys without opening. */
	static void again(Activity main) {
		main.findViewById(R.id.ll_click_open).performClick();
		// second_open sits in the popup that ll_click_open shows; the activation dialog appears as
		// soon as it is clicked.
		popup().getContentView().findViewById(R.id.second_open).performClick();
		assertEquals("正在开通中", latest());
	}

	/** Changes the avatar and the name on the given edit screen, as MainActivityTest does, and sees them on the main screen. */
	static void avatarAndName(Activity main, Class<? extends UpdateImgNameActivity> screen) throws Exception {
		main.findViewById(R.id.fl_update_img).performClick();
		UpdateImgNameActivity update = follow(main, screen);
		// bt_img starts a picker activity; its intent is taken so a result can be delivered back
		// to it.
		update.findViewById(R.id.bt_img).performClick();
		Intent pick = shadowOf(update).getNextStartedActivity();
		File picked = new File(update.getCacheDir(), "picked.png");
		// The embedded bytes are written to a cache file, which becomes the picker's result as a
		// file Uri.
		Files.write(picked.toPath(), Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
		shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		final Application app = RuntimeEnvironment.getApplication();
		// The upload runs in the background and then starts DownloadService, so the test polls
		// until a started service is queued.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedService() != null;
			}
		});
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built with the
		// same intent and startCommand is called on it.
		Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
		final ImageView avatar = (ImageView) main.findViewById(R.id.iv_user_img);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return avatar.getDrawable() instanceof BitmapDrawable;
			}
		});
		// The user row records the download's url extra in img, its target extra in local_img, and
		// falg 1.
		Cursor row = db().rawQuery("select img, local_img, falg from user where phone = ?", new String[]{PHONE});
		assertTrue(row.moveToFirst());
		assertEquals(download.getStringExtra("url") + " " + download.getStringExtra("target") + " 1",
				row.getString(0) + " " + row.getString(1) + " " + row.getInt(2));
		row.close();
		((EditText) update.findViewById(R.id.et_name)).setText("王小明");
		update.findViewById(R.id.bt_save).performClick();
		assertEquals("王小明", text(main, R.id.et_update_username));
	}

	/** Waits until the dialogs shown have closed (the code closes some from a Timer's thread, which must not reach the next test). */
	static void settle() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Returns true only when no dialog that has been shown is still showing; an empty
				// list counts as settled.
				for (Dialog d : ShadowDialog.getShownDialogs()) {
					if (d.isShowing()) {
						return false;
					}
				}
				return true;
			}
		});
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String started(Activity a) {
		// getNextStartedActivity removes the intent from the queue, so repeated calls read
		// successive starts.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Runs the main looper for this long: the lock's radio and the code's own delays. */
	static void radio(long ms) {
		// idleFor moves the main looper's clock forward and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** The message of the latest dialog shown. */
	static String latest() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null when no dialog has been shown yet; otherwise it reads the view_message
		// TextView of the dialog's layout.
		return d == null ? null : ((TextView) d.findViewById(R.id.view_message)).getText().toString();
	}

	/** Waits until the latest dialog shown carries this message. */
	static void until(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(latest());
			}
		});
	}

	/** Taps the key once the last result has closed (a tap while one runs is ignored), until the message shows. */
	static void tap(final Activity main, final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The condition runs on every poll: it taps only while no result dialog shows,
				// then keeps polling until the expected message appears.
				if (!ShadowDialog.getLatestDialog().isShowing()) {
					main.findViewById(R.id.iv_key).performClick();
				}
				return message.equals(latest());
			}
		});
	}

	@Test
	public void aFirstStartAsksForPhoneStateThenForLocationAndARefusalLeavesTheScreenWorking() throws Exception {
		chooseCommunity(CUIZHU);
		Application app = RuntimeEnvironment.getApplication();
		// neither permission held: take both out of the manifest's list, as LeadActivityTest does
		String[] held = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions;
		held[Arrays.asList(held).indexOf(Manifest.permission.READ_PHONE_STATE)] = null;
		held[Arrays.asList(held).indexOf(Manifest.permission.ACCESS_COARSE_LOCATION)] = null;
		// The telephony shadow also refuses phone state, so reading the device id fails as it
		// would without the permission.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
		// Refusing phone state makes the screen ask for location next.
		main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// The dialog shown after the refusals is cancelled; the screen must still answer a key
		// tap, with the toast.
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("获取手机状态权限失败，无法绑定手机", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBleLinkThatKeepsDroppingIsReportedAndEveryDroppedLinkIsClosed() throws Exception {
		chooseCommunity(CUIZHU);
		DoorLock lock = new DoorLock("B10001", "0A000001").start();
		// The first bonded device is the started lock; its shadow records every GATT connection
		// the screen makes to it.
		BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		MainLActivity main = Robolectric.buildActivity(MainLActivity.class).setup().get();
		again(main);
		until("开通成功");
		tap(main, "正在开门");
		radio(1000);
		until("开门成功");
		// the lock, now known to the phone, goes out of range: each link drops as it is made
		lock.stop();
		tap(main, "正在开门");
		radio(2000);
		until("设备连接失败");
		// More than two GATT objects show the screen reconnected after each drop, and every
		// dropped one must have been closed.
		assertTrue(shadowOf(door).getBluetoothGatts().size() > 2);
		for (BluetoothGatt gatt : shadowOf(door).getBluetoothGatts()) {
			assertTrue(shadowOf(gatt).isClosed());
		}
	}
}
