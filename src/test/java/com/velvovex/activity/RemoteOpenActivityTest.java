/*
 * Tests the remote-open screen. After logging in it waits for the door list to load, filters the
 * list with the search box, and opens a door from its row's button, checking both the dialog text
 * and the command the server recorded. It also checks an offline door, a search that finds a door
 * beyond the first page, and a pull past the last page. The list field is set by start and then
 * read by row and by each test.
 */
package com.velvovex.activity;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovex.AppCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteOpenActivityTest extends AppCase {

	private RecyclerView list;

	/**
	 * The seed user's three permitted doors are expected on the first load.
	 */
	private RemoteOpenActivity start() throws Exception {
		return start(3);
	}

	/**
	 * Polls until the adapter holds exactly the given number of rows, so the count also proves how
	 * many the first page returned.
	 */
	private RemoteOpenActivity start(final int shown) throws Exception {
		loggedIn();
		RemoteOpenActivity remote = Robolectric.buildActivity(RemoteOpenActivity.class).setup().get();
		list = (RecyclerView) remote.findViewById(R.id.rv_list);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getItemCount() == shown;
			}
		});
		return remote;
	}

	@Test
	public void searchingAndTappingADoorOpensItRemotely() throws Exception {
		RemoteOpenActivity remote = start();
		((EditText) remote.findViewById(R.id.et_content)).setText("东门");
		assertEquals(1, list.getAdapter().getItemCount());
		View door = row(0);
		assertEquals("翠竹花园东门人行门", ((TextView) door.findViewById(R.id.tv_addr)).getText().toString());
		door.findViewById(R.id.bt_open).performClick();
		// The same dialog first shows the in-progress message and later changes to success, so the
		// test polls message() for the second text.
		assertEquals("正在开门", message());
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "开门成功".equals(message());
			}
		});
		assertEquals("open 100002 for " + PHONE + " (remote)", AppServer.doorCommands().get(0));
	}

	@Test
	public void aSearchFindsADoorPastTheFirstPage() throws Exception {
		JSONArray doors = AppServer.table("doors"), permissions = AppServer.table("permissions");
		for (int i = 1; i <= 26; i++) {
			// Each copy is made from the first door's JSON string, giving a new object with addrId
			// "9" + i (91 to 926) and building 楼i号. The matching permission copy gives the seed
			// user access to it.
			doors.put(new JSONObject(doors.getJSONObject(0).toString()).put("addrId", "9" + i).put("building", "楼" + i + "号"));
			permissions.put(new JSONObject(permissions.getJSONObject(0).toString()).put("addrId", "9" + i));
		}
		// Only 20 rows come back in the first page, yet the search at the next line still finds
		// 楼26号.
		RemoteOpenActivity remote = start(20);
		((EditText) remote.findViewById(R.id.et_content)).setText("楼26号");
		assertEquals(1, list.getAdapter().getItemCount());
	}

	@Test
	public void anOfflineDoorIsRefusedAndLoadingMoreEndsAfterTheLastPage() throws Exception {
		start();
		View offline = row(2);
		assertEquals("绿洲小区2幢1单元", ((TextView) offline.findViewById(R.id.tv_addr)).getText().toString());
		assertEquals("离线", ((TextView) offline.findViewById(R.id.bt_open)).getText().toString());
		offline.findViewById(R.id.bt_open).performClick();
		assertEquals("设备离线", ShadowToast.getTextOfLatestToast());
		long t = SystemClock.uptimeMillis();
		// A drag from y = 400 up to y = 200 over 300 ms, held still for the last step and then
		// released, pulls past the end of the list to ask for the next page.
		int[] ys = {400, 300, 200, 200};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, actions[i], 100, ys[i], 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("没有更多了", ShadowToast.getTextOfLatestToast());
		// The three rows are every door the user has, so no rows are added and the "no more" toast
		// appears.
		assertEquals(3, list.getAdapter().getItemCount());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		// Neither the refused offline tap nor the page request sent any door command.
		assertTrue(AppServer.doorCommands().isEmpty());
	}

	private View row(int i) {
		// The list is measured and laid out at 480 × 800 by hand. Without a layout,
		// findViewHolderForAdapterPosition finds no holder and the next line fails.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(i).itemView;
	}

	/**
	 * Returns null while no dialog has been shown, so the polling in the first test can call it
	 * before the dialog exists.
	 */
	private static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? null : ((TextView) d.findViewById(R.id.view_message)).getText().toString();
	}
}
