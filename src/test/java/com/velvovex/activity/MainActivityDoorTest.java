/*
 * Exercises opening the current address's door from the main screen against fake DoorLock
 * instances. Each test starts and stops its locks and reads their opened() and received() counts,
 * with DoorLock.Rfcomm as the shadow for the classic Bluetooth path. phone() prepares a logged-in
 * phone with Bluetooth LE on, an accelerometer and both sounds known to ShadowMediaPlayer, then
 * waits until address 201 is labelled. Each test triggers an opening by the key, a shake or a QR
 * scan. It then advances the main looper with radio() so the lock's replies and the app's timeouts
 * run, and waits for the result message with until(). The posting of open records is checked
 * against AppServer and the local openrecord table.
 */
package com.velvovex.activity;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velvovex.AppCase;
import com.velvovex.db.DbHelper;
import com.velvovex.db.RealmUtils;
import com.velvovex.domain.UserAddr;
import com.velvovex.door.DoorLock;
import com.velvovex.net.RequestManager;
import com.velvovex.util.Url;
import com.velvovex.util.UserAddrUtil;
import com.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.realm.Realm;
import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening the current address's door from the main screen: key, shake, open records, scan. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DoorLock.Rfcomm.class)
public class MainActivityDoorTest extends AppCase {

	/**
	 * Shadows of the players the app creates, collected by the create listener in phone(), so
	 * playing() can find the one for a given sound.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Application app;
	private SharedPreferences sp;
	private ShadowBluetoothAdapter bluetooth;
	private ShadowSensorManager sensors;
	/**
	 * Registered with the sensor manager in phone(); shake() sends its readings to whatever
	 * listeners the screen has.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Replaced in the Bluetooth test when a fresh screen is built without Bluetooth support.
	 */
	private MainActivity main;

	/** A logged-in phone with Bluetooth LE, on, and an accelerometer; its current address 201 (door B20001, card 0A000003) loaded. */
	@Before
	public void phone() throws Exception {
		loggedIn();
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("qingniu", Context.MODE_PRIVATE);
		// Choosing address 201 before the screen starts makes it the current address that the
		// screen loads.
		sp.edit().putString("id", "201").commit();
		// Location and camera are granted up front, so neither the key nor the scan stops at a
		// permission request.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		for (int sound : new int[]{R.raw.kaimen, R.raw.yaoyiyao}) {
			// ShadowMediaPlayer prepares only sources it has media info for. Both raw sounds are
			// registered as 60-second clips with no preparation delay, so their playback can
			// start.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// Bluetooth starts on; tests that need it off turn it off themselves.
		bluetooth.setEnabled(true);
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each test starts only once the label shows address 201, which means its permission is
		// loaded.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "2幢1单元".equals(((TextView) main.findViewById(R.id.tv_addr)).getText().toString());
			}
		});
	}

	@Test
	public void tappingTheKeyOpensTheDoorWithTheSoundAndPostsTheRecord() throws Exception {
		// The name and card match what address 201 carries, so this lock is expected to open.
		DoorLock lock = new DoorLock("B20001", "0A000003").start();
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("正在开门", dialog());
		// One second of looper time is enough for the lock's replies and the app's delayed steps
		// in this case.
		radio(1000);
		until("开门成功");
		assertEquals(1, lock.opened());
		assertTrue(playing(R.raw.kaimen));
		// The record reaches the server after the success message, so its arrival is polled before
		// the fields are read.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppServer.openRecords().size() == 1;
			}
		});
		JSONObject record = AppServer.openRecords().get(0);
		assertEquals(PHONE, record.getString("phone"));
		assertEquals("201", record.getString("addrId"));
		assertEquals("绿洲小区", record.getString("village"));
	}

	@Test
	public void aLockOutOfRangeOrRefusingTheCardIsReported() throws Exception {
		// No lock is running yet: six seconds of looper time lets the search give up with the
		// not-found message.
		tap("正在开门");
		radio(6000);
		until("未发现设备,请重试");
		// This lock has the right name but the card 0A000009. It receives frames but never opens,
		// and the screen reports a failed connection.
		DoorLock lock = new DoorLock("B20001", "0A000009").start();
		tap("正在开门");
		radio(6000);
		until("设备连接失败");
		assertEquals(0, lock.opened());
		assertTrue(lock.received().size() > 0);
	}

	@Test
	public void theKeyChecksTheWindowTheNameAndCardLengthsAndBluetooth() throws Exception {
		// A window that has not begun, then one that has already ended, are both refused with a
		// toast; no dialog opens for either.
		permission("2099-01-01 00:00:00", "2099-12-31 23:59:59", "B20001", "0A000003");
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("门禁权限未生效", ShadowToast.getTextOfLatestToast());
		permission("2020-01-01 00:00:00", "2021-01-01 00:00:00", "B20001", "0A000003");
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("门禁权限过期", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
		// A five-character door name (B2001) is refused with errer400, and then a seven-character
		// card (0A00003) with errer401.
		permission("2020-01-01 00:00:00", "2099-12-31 23:59:59", "B2001", "0A000003");
		tap("errer400");
		permission("2020-01-01 00:00:00", "2099-12-31 23:59:59", "B20001", "0A00003");
		tap("errer401");
		permission("2020-01-01 00:00:00", "2099-12-31 23:59:59", "B20001", "0A000003");
		// With Bluetooth off and close_bluetooth set, the key stops at the Bluetooth-off message.
		bluetooth.setEnabled(false);
		sp.edit().putBoolean("close_bluetooth", true).commit();
		tap("蓝牙未开启");
		// allowed to, the app turns Bluetooth on itself and opens
		sp.edit().putBoolean("close_bluetooth", false).commit();
		DoorLock lock = new DoorLock("B20001", "0A000003").start();
		tap("正在开门");
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		radio(2000);
		until("开门成功");
		assertEquals(1, lock.opened());
		// a phone without Bluetooth
		lock.stop();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap("蓝牙启动失败，检查程序权限");
	}

	@Test
	public void theClassicPathSendsTheSameFrameOverRfcomm() throws Exception {
		// With close_ble set before the tap, the opening goes over the classic path, which the
		// DoorLock.Rfcomm shadow in @Config serves.
		sp.edit().putBoolean("close_ble", true).commit();
		DoorLock lock = new DoorLock("B20001", "0A000003").start();
		tap("正在开门");
		until("开门成功");
		assertEquals(1, lock.opened());
		lock.stop();
		DoorLock other = new DoorLock("B20001", "0A000009").start();
		tap("正在开门");
		// The refusal message is not pinned down here. The test waits only for the opening dialog
		// to be replaced, then expects exactly one frame received and no opening.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !"正在开门".equals(dialog());
			}
		});
		assertEquals(1, other.received().size());
		assertEquals(0, other.opened());
	}

	@Test
	public void shakingThePhoneOpensTheDoorAndASmallMoveDoesNot() throws Exception {
		DoorLock lock = new DoorLock("B20001", "0A000003").start();
		// X readings of 0 and 3 are too small to start an opening. The 25 reading starts one and
		// plays the shake sound.
		shake(0f);
		shake(3f);
		assertNull(dialog());
		shake(25f);
		assertEquals("正在开门", dialog());
		assertTrue(playing(R.raw.yaoyiyao));
		radio(1000);
		until("开门成功");
		assertEquals(1, lock.opened());
	}

	@Test
	public void aFailedPostIsKeptAndUploadedFromTheOpenRecords() throws Exception {
		new DoorLock("B20001", "0A000003").start();
		String server = Url.URL;
		// The app is pointed at loopback port 1 for the offline part; the saved URL is put back
		// once that part is done.
		Url.URL = "http://127.0.0.1:1/app/";
		tap("正在开门");
		radio(1000);
		until("开门成功");
		// One row with falg 0 means the failed post left the record stored for a later upload.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return records(0) == 1;
			}
		});
		// the next start, still offline: the stored record's upload fails; it stays, and no record is added
		final List<String> done = new ArrayList<String>();
		// Volley calls this for every request the shared queue finishes, failed ones included, so
		// the test can tell when the upload to Url.URL + "10037" has run.
		RequestManager.getInstance().getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			@Override
			public void onRequestFinished(Request<Object> request) {
				done.add(request.getUrl());
			}
		});
		// A second main screen stands for the next start, still pointing at the offline address.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.contains(Url.URL + "10037");
			}
		});
		// Idling lets the failure callback finish before counting. One row in total means the
		// record was neither deleted nor stored again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, records(null));
		Url.URL = server;
		// back online, a live opening's post leaves the kept record
		tap("正在开门");
		radio(1000);
		until("开门成功");
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppServer.openRecords().size() == 1;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		// Still one falg 0 row: the successful live post did not touch the kept record.
		assertEquals(1, records(0));
		((View) main.findViewById(R.id.iv_sliding)).performClick();
		// The menu item is in the sliding panel opened by iv_sliding, so it is looked up through
		// the window's decor view.
		main.getWindow().getDecorView().findViewById(R.id.ll_openrecord).performClick();
		OpenRecordPostActivity records = follow(main, OpenRecordPostActivity.class);
		RecyclerView years = (RecyclerView) records.findViewById(R.id.rv_year);
		// Rows 0 and then 1 of the year list are tapped before the month list is read. Its first
		// row is the kept record, marked as not uploaded, with the village, building and unit.
		row(years, 0).performClick();
		row(years, 1).performClick();
		View record = row((RecyclerView) records.findViewById(R.id.rv_month), 0);
		assertEquals("未上传", ((TextView) record.findViewById(R.id.tv_state)).getText().toString());
		assertEquals("绿洲小区2幢1单元", ((TextView) record.findViewById(R.id.tv_addr)).getText().toString());
		// Uploading from this screen sends the kept record. The server then holds two records, one
		// row has falg 1, and the screen closes.
		records.findViewById(R.id.tv_post).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(2, AppServer.openRecords().size());
		assertEquals(1, records(1));
		assertTrue(records.isFinishing());
	}

	@Test
	public void aScannedDoorCodeOpensTheDoorOrShowsWhyNot() throws Exception {
		// 100001 opens through the server, which logs a command for this phone. 200001, ABCDEF and
		// "no door" each bring a different refusal, and none of them adds a command.
		scan("100001");
		until("开门成功");
		assertTrue(AppServer.doorCommands().get(0).startsWith("open 100001 for " + PHONE));
		scan("200001");
		until("设备离线");
		scan("ABCDEF");
		until("设备不存在");
		scan("no door");
		until("二维码错误");
		assertEquals(1, AppServer.doorCommands().size());
	}

	// ---- the phone's side

	/** Runs the main looper for this long: the lock's radio and the code's own delays. */
	private static void radio(long ms) {
		// idleFor moves Robolectric's clock forward and runs everything posted to the main looper
		// in that span, so postDelayed timeouts fire without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	/** The message of the dialog on top, or null when none is up. */
	private static String dialog() {
		// The latest dialog may already be dismissed, so isShowing decides between its message and
		// null.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? latest() : null;
	}

	/** Waits until the latest dialog shown carries this message (results close themselves soon after). */
	private static void until(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return message.equals(latest());
			}
		});
	}

	/**
	 * Unlike dialog(), this returns the message even after the dialog has closed, read from its
	 * view_message text.
	 */
	private static String latest() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? null : ((TextView) d.findViewById(R.id.view_message)).getText().toString();
	}

	/** Taps the key once the last result has closed (a tap while one is running is ignored), until the message shows. */
	private void tap(final String message) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// While no dialog is up, every poll clicks again, so a tap that landed during a
				// running result is repeated on the next poll.
				if (dialog() == null) {
					main.findViewById(R.id.iv_key).performClick();
				}
				return message.equals(latest());
			}
		});
	}

	/**
	 * Only the first player made for this sound is checked, and it counts as playing only in the
	 * STARTED state.
	 */
	private boolean playing(int sound) {
		for (ShadowMediaPlayer player : players) {
			if (player.getSourceResId() == sound) {
				return player.getState() == ShadowMediaPlayer.State.STARTED;
			}
		}
		return false;
	}

	/** One accelerometer reading, 80 ms after the last (the listener samples at most every 70 ms). */
	private void shake(float x) throws Exception {
		Thread.sleep(80);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, 0f, 9.8f}).build());
	}

	/** The current address's permission as the phone keeps it. */
	private void permission(String start, String end, String name, String card) {
		// Realm allows changes to a managed object only inside a transaction, so the fields are
		// set between begin and commit, and the next tap reads the new values.
		UserAddr addr = UserAddrUtil.addr(app);
		Realm realm = RealmUtils.getInstance().getRealm();
		realm.beginTransaction();
		addr.setStartTime(start);
		addr.setEndTime(end);
		addr.setDeviceId(name);
		addr.setCard(card);
		realm.commitTransaction();
	}

	/** Stored open records (with this falg, or all). */
	private int records(Integer falg) {
		// Reads through the app's own DbHelper at version 2. A null falg drops both the where
		// clause and its argument, so every row is counted.
		Cursor c = new DbHelper(app, "qingniu", null, 2).getReadableDatabase().rawQuery("select * from openrecord"
				+ (falg == null ? "" : " where falg = ?"), falg == null ? null : new String[]{falg.toString()});
		int n = c.getCount();
		c.close();
		return n;
	}

	private static View row(RecyclerView list, int i) {
		// A RecyclerView creates view holders only after measure and layout, so it is laid out at
		// a fixed 480 by 800 before the holder at position i is looked up.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(i).itemView;
	}

	/** Taps "scan", points the scanner at a QR code of this text and hands its result back. */
	private void scan(String text) throws Exception {
		((GridView) main.findViewById(R.id.gv_self)).performItemClick(null, 4, 4);
		// Grid position 4 starts the scanner for a result. Its intent is reused with the image
		// file as data, so the scanner reads that file.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// The matrix is copied into a 200 by 200 RGB image, black for set modules and white for
		// the rest, so ImageIO can write it as PNG.
		BitMatrix bits = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				image.setRGB(x, y, bits.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		// The PNG is a temp file deleted when the JVM exits.
		File file = File.createTempFile("door", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(intent).setData(Uri.fromFile(file))).setup().get();
		// The scanner's result code and intent go back to the main screen as its activity result,
		// which starts the opening.
		shadowOf(main).receiveResult(intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("正在开门", dialog());
	}

	@Test
	public void aLinkThatKeepsDroppingIsReportedAndEveryDroppedLinkIsClosed() throws Exception {
		DoorLock lock = new DoorLock("B20001", "0A000003").start();
		// The first bonded device after the lock starts is taken as the door, so its GATT
		// connections can be inspected later.
		BluetoothDevice door = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
		tap("正在开门");
		radio(1000);
		until("开门成功");
		// the lock, now known to the phone, goes out of range: each link drops as it is made
		lock.stop();
		tap("正在开门");
		radio(2000);
		until("设备连接失败");
		// More than two GATT objects on the door show the link was attempted repeatedly, and each
		// of them is expected to be closed.
		assertTrue(shadowOf(door).getBluetoothGatts().size() > 2);
		for (BluetoothGatt gatt : shadowOf(door).getBluetoothGatts()) {
			assertTrue(shadowOf(gatt).isClosed());
		}
	}

	@Test
	public void theClassicPathStopsSearchingAndRetryingOnceItReportsNoDoor() throws Exception {
		sp.edit().putBoolean("close_ble", true).commit();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Callable<Boolean> searching = new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.isDiscovering();
			}
		};
		// no door in range: when the search the timeout ended comes to its end, no new one starts
		tap("正在开门");
		// The search must be running before six seconds of looper time bring the timeout.
		waitUntil(searching);
		radio(6000);
		until("未发现设备,请重试");
		// The test cancels the search and sends ACTION_DISCOVERY_FINISHED itself, as the system
		// would when a search ends, then checks that no new search starts.
		adapter.cancelDiscovery();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(adapter.isDiscovering());
		// the search finds the paired lock but it takes no connection: the retries end with the report
		DoorLock lock = new DoorLock("B20001", "0A000003").start();
		// Starting the lock once puts it among the bonded devices. Stopping it again leaves a
		// known device that takes no connection.
		BluetoothDevice door = adapter.getBondedDevices().iterator().next();
		lock.stop();
		tap("正在开门");
		waitUntil(searching);
		// Broadcasting ACTION_FOUND for that device makes the running search appear to find the
		// door.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, door));
		shadowOf(Looper.getMainLooper()).idle();
		radio(6000);
		until("未发现设备,请重试");
		// The lock is back 300 ms after the report and has still not opened, so no retry was left
		// pending.
		lock.start();
		Thread.sleep(300);
		assertEquals(0, lock.opened());
	}
}
