/*
 * Drives the notice list screen end to end in Robolectric against the test server. home seeds the
 * login and the current address, start builds NoticeActivity and waits for the first page of ten
 * rows, and drag feeds synthetic touch strokes into the SwipeRefreshLayout to fetch the next page
 * or to pull to refresh. Assertions read rows through the RecyclerView's view holders and the
 * adapter's JSON data. They read the phone popup and the detail screen through private fields
 * taken by reflection. Stored pushes in the notice table and the static NoticeActivity.Notice hook
 * are set up before start, because the screen is expected to act on them as it loads.
 */
package com.velvovex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.adapter.NoticeListAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.db.impl.UserAddrDaoImpl;
import com.velvovex.domain.UserAddr;
import com.velvovex.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import velvovex.com.qingniu.R;

import static com.velvovex.activity.RepairListActivityTest.loadedOnce;
import static com.velvovex.activity.RepairListActivityTest.twoStopsAtTheBottom;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest extends AppCase {

	@Test
	public void noticesComeTenAtATimeInOrderAndATapOpensOne() throws Exception {
		home("浙江省", "翠竹花园");
		NoticeActivity notices = start();
		RecyclerView list = (RecyclerView) notices.findViewById(R.id.rv_list);
		assertEquals("【温馨提示】   停水通知", text(row(list, 0), R.id.tv_title));
		assertEquals("2024-05-22 09:00:00", text(row(list, 0), R.id.tv_time));

		// An upward drag from near the bottom goes past the last of the ten rows and is expected
		// to fetch page two. Twelve rows in all means that page holds two, and their no values "2"
		// then "1" show newest-first order.
		drag(notices, -800);
		waitForRows(list, 12);
		assertEquals("2", no(list, 10));
		assertEquals("1", no(list, 11));
		// A second upward drag finds nothing left: the no-more toast appears and the count stays
		// at twelve.
		drag(notices, -800);
		waitForToast("没有更多了");
		assertEquals(12, list.getAdapter().getItemCount());

		// Row 11, the oldest notice, is tapped, and the detail screen started from it must show
		// that notice's title, time and content.
		row(list, 11).performClick();
		View detail = follow(notices, NoticeDetailActivity.class).getWindow().getDecorView();
		assertEquals("【温馨提示】   夏季用电提示", text(detail, R.id.tv_title));
		assertEquals("2024-05-11 09:00:00", text(detail, R.id.tv_time));
		assertEquals("夏季用电提示：详情请见小区公告栏。", text(detail, R.id.tv_content));
	}

	@Test
	public void unreadNoticesAreMarkedNewThenReadAndAPullStartsAgainAtPageOne() throws Exception {
		home("浙江省", "翠竹花园");
		// Notice "12" is stored as unread (state 0) and "11" as read, so only the first row should
		// carry the iv_new mark.
		pushed("12", 0);
		pushed("11", 1);
		// A one-element array lets the anonymous hook record that the screen called it, since a
		// captured local must be final.
		final boolean[] told = { false };
		NoticeActivity.setNotice(new NoticeActivity.Notice() {
			public void notices() {
				told[0] = true;
			}
		});
		NoticeActivity notices = start();
		RecyclerView list = (RecyclerView) notices.findViewById(R.id.rv_list);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_new).getVisibility());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_new).getVisibility());
		// No rows with state 0 remain after loading, so opening the list marks every stored notice
		// as read.
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "notice", "state = 0"));
		assertTrue(told[0]);

		// Page two is loaded first so the pull can be shown to reset paging: afterwards there are
		// ten rows again, and the next drag brings the count to twelve, not fourteen.
		drag(notices, -800);
		waitForRows(list, 12);
		drag(notices, 1600); // back to the top and on: a pull
		SwipeRefreshLayout pull = (SwipeRefreshLayout) notices.findViewById(R.id.srf_list);
		assertTrue(pull.isRefreshing());
		// mProgress and mCircleView are private SwipeRefreshLayout fields, so these names must
		// match the support library in use or getField fails.
		CircularProgressDrawable spinner = ReflectionHelpers.getField(pull, "mProgress");
		assertArrayEquals(new int[] { 0xFFC62828, 0xFF64B5F6 }, spinner.getColorSchemeColors()); // dark_red, blues
		// The spinner tells the screen when its animation ends; Robolectric ends view animations
		// without View.onAnimationEnd, so that call is made here.
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(pull, "mCircleView"), "onAnimationEnd");
		// After the refresh ends, the list holds only page one again, with the newest notice "12"
		// first.
		waitForRows(list, 10);
		assertFalse(pull.isRefreshing());
		assertEquals("12", no(list, 0));
		drag(notices, -800);
		waitForRows(list, 12);
		assertEquals("2", no(list, 10));
	}

	@Test
	public void noNoticesAndAFailedNetworkAreSaidAndAFailedPageIsAskedAgain() throws Exception {
		home("浙江省", "无名小区");
		// In a community with no notices, both the no-notice toast and the no-phone toast must
		// appear. The activity is not kept, because start would wait for ten rows that never come.
		Robolectric.buildActivity(NoticeActivity.class).setup();
		waitForToast("该小区暂无公告");
		waitForToast("暂无物业电话");

		home("浙江省", "翠竹花园");
		NoticeActivity notices = start();
		RecyclerView list = (RecyclerView) notices.findViewById(R.id.rv_list);
		String server = Url.URL;
		// Url.URL is swapped for a closed port so the page-two request fails. The count staying at
		// ten shows the failed page added nothing. After the address is restored, the same drag
		// yields notice "2" at position 10, so the failed page is the one asked for again.
		Url.URL = deadAddress();
		drag(notices, -800);
		waitForWarning("网络连接失败");
		assertEquals(10, list.getAdapter().getItemCount());
		Url.URL = server;
		drag(notices, -800);
		waitForRows(list, 12);
		assertEquals("2", no(list, 10));
	}

	@Test
	public void thePropertyOfficeIsCalledFromBothNoticeScreensOnlyWithThePermission() throws Exception {
		home("浙江省", "翠竹花园");
		final NoticeActivity notices = start();
		// The phone number arrives asynchronously, so the test waits until the popup's
		// tv_phone_num holds it before dialling.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "0571-88880001".equals(text(popup(notices).getContentView(), R.id.tv_phone_num));
			}
		});
		assertCalls(notices, "tel:0571-88880001");

		row((RecyclerView) notices.findViewById(R.id.rv_list), 0).performClick();
		final NoticeDetailActivity detail = follow(notices, NoticeDetailActivity.class);
		// The detail screen keeps its content in a private field named view; its phone number is
		// awaited the same way.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "0571-88880001".equals(text((View) ReflectionHelpers.getField(detail, "view"), R.id.tv_phone_num));
			}
		});
		assertCalls(detail, "tel:0571-88880001");
		// After denyCall, the same tap must start no activity and must toast that calling is
		// forbidden.
		denyCall();
		assertCalls(detail, null);
		assertEquals("拨打电话权限被禁止", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the phone popup, taps call, and checks what was dialled (null: nothing). */
	private static void assertCalls(Activity screen, String tel) {
		screen.findViewById(R.id.iv_phone).performClick();
		PopupWindow popup = popup(screen);
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.tv_call).performClick();
		// Idling the main looper runs the work the tap posted, so the popup has closed and any
		// call intent has been recorded before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(popup.isShowing());
		// getNextStartedActivity also removes the intent it returns, so each check sees only what
		// this tap started.
		Intent call = shadowOf(screen).getNextStartedActivity();
		if (tel == null) {
			assertNull(call);
		} else {
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals(tel, call.getDataString());
		}
	}

	private static PopupWindow popup(Activity screen) {
		// Reads the screen's private popupwindow field; both notice screens must name the field
		// exactly so.
		return ReflectionHelpers.getField(screen, "popupwindow");
	}

	/**
	 * Takes CALL_PHONE away as PackageManager.checkPermission sees it. Robolectric counts every
	 * permission the manifest asks for as granted there (ShadowApplication's grants and denials
	 * reach only Context's checks), so the screens can dial until this is called.
	 */
	static void denyCall() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Arrays.asList gives a fixed-size list, so the names are copied into an ArrayList before
		// CALL_PHONE is removed; the shortened array then replaces the package's requested list.
		List<String> asked = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
		asked.remove(Manifest.permission.CALL_PHONE);
		info.requestedPermissions = asked.toArray(new String[0]);
	}

	private static NoticeActivity start() throws Exception {
		// setup() takes the activity through create, start and resume, and then the first page of
		// ten is awaited.
		NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class).setup().get();
		waitForRows((RecyclerView) notices.findViewById(R.id.rv_list), 10);
		return notices;
	}

	private static void waitForRows(final RecyclerView list, final int rows) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getItemCount() == rows;
			}
		});
		// Reaching the count is not enough for row(): the 100 ms idle lets the RecyclerView lay
		// out the new items so their view holders exist.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
	}

	static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** The warning dialog shows the text, then closes itself after 800 ms. */
	static void waitForWarning(String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The null check is needed because getLatestDialog returns null before any dialog
				// has been shown.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The message is read while the dialog is up. The wait that follows, for the dialog to
		// close, keeps a later call from finding this dialog still showing.
		assertEquals(text, text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.view_message));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	/** An address where nothing listens. */
	static String deadAddress() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/app/";
	}

	static String text(View root, int id) {
		// Throws ClassCastException if the view with this id is not a TextView, and
		// NullPointerException if there is no such view.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View row(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition returns null for a position that is not laid out, so
		// only rows on screen can be read here.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String no(RecyclerView list, int position) throws Exception {
		// Reads the no field straight from the adapter's JSON array rather than from the row's
		// views.
		return ((NoticeListAdapter) list.getAdapter()).getData().getJSONObject(position).getString("no");
	}

	/** A finger drawn over the list up (dy < 0) or down, then lifted. */
	private static void drag(NoticeActivity notices, int dy) {
		View view = notices.findViewById(R.id.srf_list);
		long down = SystemClock.uptimeMillis();
		// An upward stroke starts 10 px above the bottom edge and a downward one 10 px below the
		// top, both at the horizontal centre.
		int x = view.getWidth() / 2, y = dy < 0 ? view.getHeight() - 10 : 10;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty moves, 16 ms apart, each cover a twentieth of dy: for dy = -800 the finger rises
		// 40 px per step, 800 px in 320 ms.
		for (int i = 1; i <= 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * dy / 20, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
		// The 2 s idle lets the scroll settle and lets the work posted to the main looper run
		// before the caller checks the list.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
	}

	private static SQLiteDatabase db() {
		// Each call opens a new helper on the database named qingniu at version 2, so the inserts
		// and counts here use the same notice table the screen reads.
		return new DbHelper(RuntimeEnvironment.getApplication(), "qingniu", null, 2).getWritableDatabase();
	}

	/** A notice the push hook stored (as MyApp.notice does), unread (0) or read (1). */
	private static void pushed(String no, int state) {
		ContentValues values = new ContentValues();
		values.put("no", no);
		values.put("state", state);
		db().insert("notice", null, values);
	}

	/** Logged in, with 13800000001's door 101 placed in the given community as the current address. */
	static void home(String city, String village) throws Exception {
		loggedIn();
		UserAddr addr = new UserAddr();
		addr.setId(1);
		addr.setAddrId("101");
		addr.setCity(city);
		addr.setArea("杭州市");
		addr.setVillage(village);
		UserAddrDaoImpl dao = new UserAddrDaoImpl(RuntimeEnvironment.getApplication());
		// deleteAll runs first, so this address is the only one stored, whatever earlier steps
		// saved.
		dao.deleteAll();
		dao.insert(addr);
		// The DAO is closed once the address is written.
		dao.closeRealm();
		// The saved id "101" matches the address's addrId.
		RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", 0).edit().putString("id", "101").commit();
	}

	@Test
	public void twoStopsAtTheBottomBeforeTheReplyAskForTheNextPageOnce() throws Exception {
		home("浙江省", "翠竹花园");
		NoticeActivity notices = start();
		// Two stops at the bottom before the reply must still lead to a single page-two load:
		// twelve rows, the same count one load gives in the first test.
		twoStopsAtTheBottom((RecyclerView) notices.findViewById(R.id.rv_list));
		loadedOnce(notices, 12);
	}
}
