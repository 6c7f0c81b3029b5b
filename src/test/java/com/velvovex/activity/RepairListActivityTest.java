/*
 * Tests the repair list for the current village. It covers paging by scrolling, pull-to-refresh,
 * the full-screen picture viewer, comments sent from a popup, new reports with photos, and the
 * empty-village and no-connection cases. Static helpers set up state: they save a current address
 * in the local database and preferences, and post as another resident straight to the server over
 * HTTP. Other helpers drive the list by touch and scrolling and read back what its rows show; they
 * are static so other test classes can reuse them, and ReplyActivityTest imports text from here.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.adapter.RepairAdapter;
import com.velvovex.db.impl.UserAddrDaoImpl;
import com.velvovex.domain.UserAddr;
import com.velvovex.util.Url;
import com.velvovex.view.CustomWarnProgress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepairListActivityTest extends AppCase {

	@Test
	public void listPagesRefreshesAndShowsPicturesCommentsAndState() throws Exception {
		// Posts 11 times here, on top of the two posts the village already holds (the second test
		// loads exactly two). That makes 13 posts: 10 on the first page and 3 on the next. The
		// list is newest first, so the last post made here is row 0.
		currentAddress("101");
		for (int i = 0; i < 10; i++) {
			serverPost("10024", "报修" + i, 0);
		}
		serverPost("10024", "楼道灯坏了", 2);
		RepairListActivity list = Robolectric.buildActivity(RepairListActivity.class).setup().get();
		RecyclerView rv = loaded(list, 10);
		View first = row(rv, 0);
		assertEquals("李四", text(first, R.id.tv_user_name));
		assertEquals("楼道灯坏了", text(first, R.id.tv_content));
		assertEquals("未解决", text(first, R.id.tv_state));

		// 点第二张图：全屏翻看 "2 / 2"，翻到第一张，单击关闭
		GridView pictures = (GridView) first.findViewById(R.id.gv_phone);
		assertEquals(2, pictures.getAdapter().getCount());
		// Clicking the second picture opens the viewer at index 1, which is why the counter reads
		// "2 / 2".
		pictures.performItemClick(pictures.getChildAt(1), 1, 1);
		Dialog zoom = ShadowDialog.getLatestDialog();
		shadowOf(getMainLooper()).idle();
		assertTrue(zoom.isShowing());
		assertEquals("2 / 2", text(zoom.getWindow().getDecorView(), R.id.tv_page_count));
		ViewPager pager = (ViewPager) zoom.findViewById(R.id.zoomViewPager);
		pager.setCurrentItem(0);
		shadowOf(getMainLooper()).idle();
		assertEquals("1 / 2", text(zoom.getWindow().getDecorView(), R.id.tv_page_count));
		// A down and an up 50 ms apart at the same point form a single tap. The following 400 ms
		// of idling gives the close time to run before isShowing is checked.
		long t = SystemClock.uptimeMillis();
		View picture = pager.getChildAt(0);
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
		assertFalse(zoom.isShowing());

		// 滑到底取下一页（接在后面），再到底提示没有更多
		scrollTo(rv, 9);
		loaded(list, 13);
		// Reaching the new last row asks again. The server has nothing more, so the toast appears
		// and the count stays at 13.
		scrollTo(rv, 12);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "没有更多了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(13, rv.getAdapter().getItemCount());
		// Rows 11 and 12 must be laid out before row() can find their holders.
		rv.scrollToPosition(11);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		View solved = row(rv, 11);
		assertEquals("已解决", text(solved, R.id.tv_state));
		// texts runs the row's strings together without separators, so the reply's author, content
		// and time read as one string.
		assertTrue(texts(solved).contains("物业物业已更换灯泡2024-05-05 09:00:00"));
		View open = row(rv, 12);
		assertEquals("未解决", text(open, R.id.tv_state));
		assertTrue(texts(open).contains("已安排师傅下午上门"));
		assertTrue(texts(open).contains("李四:我家这边也是"));

		// 下拉刷新：回到第一页
		refresh((SwipeRefreshLayout) list.findViewById(R.id.srf_list));
		loaded(list, 10);
	}

	@Test
	public void commentNeedsTextThenReachesTheServerAndTheListReloadsWithIt() throws Exception {
		currentAddress("101");
		RepairListActivity list = Robolectric.buildActivity(RepairListActivity.class).setup().get();
		// With no posts added, only the village's two existing posts load.
		final RecyclerView rv = loaded(list, 2);
		row(rv, 1).findViewById(R.id.tv_comment).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		View send = pop.getContentView().findViewById(R.id.bt_send);
		// An empty comment is refused locally, and the popup stays open for another try.
		send.performClick();
		assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
		assertTrue(pop.isShowing());
		// 只有空格：应用照发，服务器不收
		((EditText) pop.getContentView().findViewById(R.id.et_content)).setText("  ");
		send.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "评论失败".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		row(rv, 1).findViewById(R.id.tv_comment).performClick();
		((EditText) pop.getContentView().findViewById(R.id.et_content)).setText("明天来修");
		send.performClick();
		// With text entered, the popup closes as soon as send is tapped, before the server
		// answers.
		assertFalse(pop.isShowing());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The list reloads after the comment, so a holder can be missing for a moment and
				// is checked for null.
				RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(1);
				return h != null && texts(h.itemView).contains("张三:明天来修");
			}
		});
		assertTrue(texts(row(rv, 1)).contains("李四:我家这边也是"));
	}

	@Test
	public void reportWithPhotosIsCheckedUploadedAndShownOnTheList() throws Exception {
		currentAddress("101");
		RepairListActivity list = Robolectric.buildActivity(RepairListActivity.class).setup().get();
		RecyclerView rv = loaded(list, 2);
		// The add button starts AddRepairPhoneActivity, and follow hands back the started screen.
		list.findViewById(R.id.iv_add).performClick();
		final AddRepairPhoneActivity add = follow(list, AddRepairPhoneActivity.class);
		add.findViewById(R.id.bt_post).performClick();
		assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		pickPhoto(add, "photo-a");
		pickPhoto(add, "photo-b");
		// Each picked photo adds one child view to the photo strip, so two picks give two.
		assertEquals(2, ((LinearLayout) add.findViewById(R.id.ll_phones)).getChildCount());
		((EditText) add.findViewById(R.id.et_content)).setText("3幢门禁坏了");
		add.findViewById(R.id.bt_post).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		// The list reloads with the new post on top, which raises the count from 2 to 3. The
		// author shown is the logged-in user.
		loaded(list, 3);
		assertEquals("3幢门禁坏了", text(row(rv, 0), R.id.tv_content));
		assertEquals("张三", text(row(rv, 0), R.id.tv_user_name));
		JSONObject post = ((RepairAdapter) rv.getAdapter()).getData().getJSONObject(0).getJSONObject("repair");
		// The second stored image URL returns the second picked file's bytes, so the photos reach
		// the server in the order they were picked.
		assertArrayEquals("photo-b".getBytes(), get(post.getJSONArray("repair_img").getString(1)));
	}

	@Test
	public void emptyVillageAndLostConnectionAreTold() throws Exception {
		// 201 is the village with no repairs, so the list ends with this toast instead of rows.
		currentAddress("201");
		Robolectric.buildActivity(RepairListActivity.class).setup();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "该小区暂无报修".equals(ShadowToast.getTextOfLatestToast());
			}
		});

		// Points the app at port 1 on loopback, where the test expects every request to fail to
		// connect.
		Url.URL = "http://127.0.0.1:1/app/";
		RepairListActivity list = Robolectric.buildActivity(RepairListActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof CustomWarnProgress;
			}
		});
		final Dialog failed = ShadowDialog.getLatestDialog();
		assertEquals("网络连接失败", text(failed.getWindow().getDecorView(), R.id.view_message));
		// The failure dialog closes by itself, and the test waits for that before tapping add.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !failed.isShowing();
			}
		});
		list.findViewById(R.id.iv_add).performClick();
		final AddRepairPhoneActivity add = follow(list, AddRepairPhoneActivity.class);
		((EditText) add.findViewById(R.id.et_content)).setText("3幢门禁坏了");
		add.findViewById(R.id.bt_post).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		// The post fails with a different wording from the list's failure, and the add screen
		// still finishes.
		assertEquals("连接网络失败", ShadowToast.getTextOfLatestToast());
	}

	/** Logged in, with the permission addrId (101 翠竹花园, 201 绿洲小区) as the current address. */
	static void currentAddress(String addrId) throws Exception {
		// Logs in first, then saves row id 1 in the local address table with this addrId. Any
		// addrId other than "101" gets 宁波市 and 绿洲小区. commit writes the preference synchronously,
		// so the activity built next reads the new id.
		loggedIn();
		UserAddr addr = new UserAddr();
		addr.setId(1);
		addr.setAddrId(addrId);
		addr.setCity("浙江省");
		addr.setArea(addrId.equals("101") ? "杭州市" : "宁波市");
		addr.setVillage(addrId.equals("101") ? "翠竹花园" : "绿洲小区");
		new UserAddrDaoImpl(RuntimeEnvironment.getApplication()).insert(addr);
		RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", Context.MODE_PRIVATE).edit()
				.putString("id", addrId).commit();
	}

	/** Another resident (李四) posts to 翠竹花园 straight to the server: 10024 a repair, 10028 a neighbours' post. */
	static void serverPost(String code, String content, int pictures) throws Exception {
		// content is pasted into the JSON as it is, so it must hold no quote or backslash. The
		// poster's phone is fixed, which makes every post come from the same other resident.
		String data = "{\"phone\":\"13800000002\",\"city\":\"浙江省\",\"area\":\"杭州市\",\"village\":\"翠竹花园\",\"content\":\"" + content + "\"}";
		// A multipart body written by hand with the boundary "b": one "data" part holding the
		// JSON, then one "fileN" part for each picture, each holding the bytes "picture".
		StringBuilder body = new StringBuilder("--b\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n" + data + "\r\n");
		for (int i = 0; i < pictures; i++) {
			body.append("--b\r\nContent-Disposition: form-data; name=\"file" + i + "\"; filename=\"p.jpg\"\r\n\r\npicture\r\n");
		}
		HttpURLConnection c = (HttpURLConnection) new URL(Url.URL + code).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		OutputStream out = c.getOutputStream();
		// "--b--" closes the body. UTF-8 is needed for the Chinese text.
		out.write(body.append("--b--\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// The server must answer exactly {"result":1}, or the setup fails before the test runs.
		assertEquals("{\"result\":1}", new String(get(c), StandardCharsets.UTF_8));
	}

	static byte[] get(String url) throws Exception {
		return get((HttpURLConnection) new URL(url).openConnection());
	}

	private static byte[] get(HttpURLConnection c) throws Exception {
		// getInputStream throws for an error status, so a failed request stops the test here. The
		// stream is closed even when reading fails.
		InputStream in = c.getInputStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/** Waits until the list (RepairListActivity or NeighborListActivity) shows n posts. */
	static RecyclerView loaded(Activity list, final int n) throws Exception {
		final RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv_list);
		// Waits for an exact count. The 100 ms of idling afterwards lets the new rows be laid out
		// so row() can find them.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return rv.getAdapter().getItemCount() == n;
			}
		});
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		return rv;
	}

	static View row(RecyclerView rv, int position) {
		// Gives a null holder, and so a NullPointerException, for a row that is not laid out.
		// Callers scroll to the row first.
		return rv.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Flings the list to the row and lets it settle, as a finger would. */
	static void scrollTo(RecyclerView rv, int position) {
		// A smooth scroll animates. One second of idling lets it finish and lets the list's
		// end-of-list handling run.
		rv.smoothScrollToPosition(position);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The pull's spinner animation, which Robolectric does not draw, ends by calling the listener. */
	static void refresh(SwipeRefreshLayout layout) throws Exception {
		// The listener is private, so it is read by reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Turning the spinner on before calling the listener leaves it in the state a real pull
		// would.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** The gallery hands back a picture with these bytes. */
	static void pickPhoto(Activity add, String bytes) throws Exception {
		// The file is named after and filled with the given string, so the uploaded image can
		// later be matched by its bytes.
		File photo = new File(add.getCacheDir(), bytes + ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write(bytes.getBytes());
		out.close();
		add.findViewById(R.id.bt_add_phone).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		// The add button must ask for content with a result, and that request is answered with the
		// file's Uri as if the gallery had returned it.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Every text the view shows, in order, run together. */
	static String texts(View v) {
		// An EditText is a TextView, so its text is included. A view that is neither a TextView
		// nor a ViewGroup adds nothing.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	@Test
	public void aFailedNextPageIsAskedAgainAndTwoStopsBeforeItsReplyAskOnce() throws Exception {
		// 11 posts plus the village's two make 13: 10 on the first page and 3 on the next.
		currentAddress("101");
		for (int i = 0; i < 11; i++) {
			serverPost("10024", "报修" + i, 0);
		}
		RepairListActivity list = Robolectric.buildActivity(RepairListActivity.class).setup().get();
		RecyclerView rv = loaded(list, 10);
		failedNextPage(list, rv);
		twoStopsAtTheBottom(rv);
		loadedOnce(list, 13);
		// Newest first, the first page holds 报修10 down to 报修1. Row 10 being 报修0 shows that the
		// failed request moved the paging on by no rows and repeated none.
		assertEquals("报修0", ((RepairAdapter) rv.getAdapter()).getData().getJSONObject(10).getJSONObject("repair").getString("content"));
	}

	/** With nothing listening, the list is scrolled to its bottom and the failure is handled. */
	static void failedNextPage(Activity list, RecyclerView rv) throws Exception {
		String server = Url.URL;
		// Port 1 makes the next-page request fail. The URL is restored once the spinner stops, so
		// the retry that follows reaches the server.
		Url.URL = "http://127.0.0.1:1/app/";
		scrollTo(rv, rv.getAdapter().getItemCount() - 1);
		final SwipeRefreshLayout spinner = (SwipeRefreshLayout) list.findViewById(R.id.srf_list);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !spinner.isRefreshing();
			}
		});
		Url.URL = server;
	}

	/**
	 * Brings the last row into view, then twice drags the list up and lets go at its bottom, with
	 * nothing run on the main thread in between: the second stop comes before the first one's reply.
	 */
	static void twoStopsAtTheBottom(RecyclerView rv) {
		rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
		shadowOf(getMainLooper()).idle();
		// Both drags run from the middle of the list 200 px upward.
		int x = rv.getWidth() / 2, y = rv.getHeight() / 2;
		for (int i = 0; i < 2; i++) {
			// No idling between the two gestures, so the second release arrives before the first
			// page request has been answered.
			long t = SystemClock.uptimeMillis();
			rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, y - 200, 0));
			// held still before it lets go, so the list does not fling
			rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x, y - 200, 0));
			rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 200, 0));
		}
	}

	/** Waits until the list shows n rows, and checks that no later reply adds more. */
	static void loadedOnce(Activity list, int n) throws Exception {
		RecyclerView rv = loaded(list, n);
		// The 300 ms sleep gives a second reply time to arrive, and the idle runs whatever it
		// posted. A duplicate page would turn 13 rows into 16.
		Thread.sleep(300);
		shadowOf(getMainLooper()).idle();
		assertEquals(n, rv.getAdapter().getItemCount());
	}
}
