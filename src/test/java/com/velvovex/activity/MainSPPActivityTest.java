/*
 * Robolectric tests drive MainSPPActivity, the classic-Bluetooth main screen, through the same
 * phone, database, dialog and polling helpers as MainLActivityTest. They cover an open with its
 * posted record, Bluetooth switched off, the binding of keys to one phone, expiry, the grid, the
 * menu, the address popup, and the avatar and name. Each test starts from the @Before phone and
 * login.
 */
package com.velvovex.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.door.DoorLock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.AppServer;
import velvovex.com.qingniu.R;

import static com.velvovex.activity.MainLActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classic-Bluetooth version's main screen, started directly as a user of that version would, after logging in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DoorLock.Rfcomm.class)
public class MainSPPActivityTest extends AppCase {

	@Before
	public void phoneOfThatVersion() throws Exception {
		phone("860000000000001");
		login();
	}

	@Test
	public void theKeyActivatesTheAddressThenOpensItsDoorOverClassicBluetoothAndPostsTheRecord() throws Exception {
		DoorLock lock = new DoorLock("B10001", "0A000001").start();
		// On the classic path the first tap goes from activation straight to "开门成功" with no looper
		// time needed, unlike the BLE screen.
		MainSPPActivity main = start();
		main.findViewById(R.id.ll_please_village).performClick();
		chooseCommunity(follow(main, SelectAddrActivity.class), CUIZHU);
		assertEquals("翠竹花园1幢1单元", text(main, R.id.tv_addr));
		assertEquals("张三", text(main, R.id.et_update_username));
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("正在开通中", latest());
		until("开门成功");
		assertEquals(1, lock.opened());
		assertEquals("B10001 0A000001 2099-12-31 23:59:59 1", addrRow(1));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return AppServer.openRecords().size() == 1 && records(1) == 1;
			}
		});
		JSONObject record = AppServer.openRecords().get(0);
		// This screen posts one door string, a province and city prefix followed by the address,
		// instead of separate village, building and unit fields.
		assertEquals(PHONE + " 浙江省杭州市翠竹花园1幢1单元", record.getString("phone") + " " + record.getString("door"));
	}

	@Test
	public void bluetoothOffIsTurnedOnUnlessClosedAndTheKeysStayWithOnePhoneUntilThePermissionEnds() throws Exception {
		chooseCommunity(CUIZHU);
		MainSPPActivity main = start();
		again(main);
		until("开通成功");
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off and close_bluetooth true in "qingniu1", the tap stops at the
		// "蓝牙未开启" dialog and does not turn Bluetooth on.
		shadowOf(bluetooth).setEnabled(false);
		SharedPreferences sp = main.getSharedPreferences("qingniu1", Context.MODE_PRIVATE);
		sp.edit().putBoolean("close_bluetooth", true).commit();
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("蓝牙未开启", latest());
		// With close_bluetooth false, the tap turns the adapter on and opens the door, as the
		// isEnabled check shows.
		sp.edit().putBoolean("close_bluetooth", false).commit();
		DoorLock lock = new DoorLock("B10001", "0A000001").start();
		tap(main, "正在开门");
		radio(1000);
		until("开门成功");
		assertTrue(bluetooth.isEnabled());
		assertEquals(1, lock.opened());

		// Same account on a second phone: activation is refused and use_time is left empty, like
		// the BLE screen.
		phone("860000000000002");
		main = start();
		again(main);
		until("已绑定其它手机，联系物业重新开通");
		assertEquals("B10001 0A000001  1", addrRow(1));
		AppServer.table("permissions").getJSONObject(0).put("endTime", "2021-01-01 00:00:00");
		main.findViewById(R.id.iv_key).performClick();
		until("门禁期限已过，联系物业重新开通");
		main.findViewById(R.id.iv_key).performClick();
		assertEquals("门禁权限过期", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theGridTheMenuAndTheAddressPopupWork() throws Exception {
		// The popup later expects the LVZHOU address at position 1.
		chooseCommunity(CUIZHU);
		chooseCommunity(LVZHOU);
		chooseCommunity(CUIZHU);
		db().execSQL("insert into notice(no, state) values('12', 0)");
		db().execSQL("insert into repair(no, state, falg) values('1', 0, 0)");
		MainSPPActivity main = start();
		GridView grid = (GridView) main.findViewById(R.id.gv_self);
		// One unread notice row gives "1" on the badge at position 0.
		assertEquals("1", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.bt_new)).getText().toString());
		int[] positions = {0, 1, 2, 5, 7};
		Class<?>[] screens = {NoticeActivity.class, RepairListActivity.class, CommunicationActivity.class, NeighborListActivity.class, VisiterActivity.class};
		for (int i = 0; i < positions.length; i++) {
			grid.performItemClick(null, positions[i], positions[i]);
			assertEquals(screens[i].getName(), started(main));
		}
		// Position 3 opens no screen; it shows the "尚未开通" dialog.
		grid.performItemClick(null, 3, 3);
		assertEquals("尚未开通", latest());

		main.findViewById(R.id.ll_select_addr).performClick();
		((ListView) popup().getContentView().findViewById(R.id.lv_village_list)).performItemClick(null, 1, 1);
		assertEquals("绿洲小区2幢1单元", text(main, R.id.tv_addr));

		main.findViewById(R.id.iv_sliding).performClick();
		int[] items = {R.id.ll_please_village, R.id.ll_openrecord, R.id.ll_about_us};
		Class<?>[] opened = {SelectAddrActivity.class, OpenRecordPostActivity.class, AboutusActivity.class};
		for (int i = 0; i < items.length; i++) {
			main.findViewById(items[i]).performClick();
			assertEquals(opened[i].getName(), started(main));
		}
	}

	@Test
	public void anUploadedAvatarAndANewNameShowInTheMenu() throws Exception {
		chooseCommunity(CUIZHU);
		// The SPP screen opens UpdateImgNameSPPActivity, which avatarAndName accepts as a subclass
		// of UpdateImgNameActivity.
		avatarAndName(start(), UpdateImgNameSPPActivity.class);
	}

	private static MainSPPActivity start() {
		return Robolectric.buildActivity(MainSPPActivity.class).setup().get();
	}
}
