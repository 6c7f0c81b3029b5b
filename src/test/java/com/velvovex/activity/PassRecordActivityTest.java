/*
 * Tests the stored-password list. store writes one chosen record plus filler records through
 * PassNumDaoImpl. The screen shows them twenty at a time as the list is scrolled to its end.
 * Deleting the first row must remove it from the door, the store and the list when the server
 * knows its id, and must leave it in place otherwise. passOnTheDoor first obtains a real pass from
 * the server so that a deletion can succeed.
 */
package com.velvovex.activity;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;

import com.velvovex.AppCase;
import com.velvovex.db.impl.PassNumDaoImpl;
import com.velvovex.domain.NumPass;
import com.velvovex.net.VolleyNet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import server.AppServer;
import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static com.velvovex.activity.AddrTreeActivityTest.loaded;
import static com.velvovex.activity.AddrTreeActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PassRecordActivityTest extends AppCase {

	@Test
	public void storedPasswordsArePagedAndADeletedOneLeavesTheDoorAndTheList() throws Exception {
		loggedIn();
		// The pass is requested directly through VolleyNet, so the server's first door command is
		// the add and the delete appears second.
		JSONObject made = passOnTheDoor();
		String code = made.getString("code");
		store(new NumPass("翠竹花园东门人行门", "2030-01-02 10:00~2030-01-02 12:00", "3", code, made.getString("id")), 24);
		PassRecordActivity a = Robolectric.buildActivity(PassRecordActivity.class).setup().get();
		RecyclerView list = (RecyclerView) a.findViewById(R.id.rv_list);
		// There are 25 records: 20 show on the first page and the last 5 after scrolling to the
		// end, followed by the end toast.
		assertEquals(20, list.getAdapter().getItemCount());
		scrollToEnd(list);
		assertEquals(25, list.getAdapter().getItemCount());
		assertEquals("到底了", ShadowToast.getTextOfLatestToast());

		list.scrollToPosition(0);
		shadowOf(getMainLooper()).idle();
		assertTrue(texts(list.getChildAt(0)).contains(code));
		delete(a, list);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals("delete pass " + code + " from 100002", AppServer.doorCommands().get(1));
		// One of the 25 records is gone.
		assertEquals(24, new PassNumDaoImpl(a).getAllNumPass().size());
		assertFalse(texts(list).contains(code));
	}

	@Test
	public void pagesOfTwentyAndARecordTheServerDoesNotKnowStays() throws Exception {
		loggedIn();
		// Id "999" was never issued. With 44 fillers there are 45 records, so the pages bring the
		// count to 20, 40 and then 45.
		store(new NumPass("翠竹花园东门人行门", "2030-01-02 10:00~2030-01-02 12:00", "1", "000000", "999"), 44);
		PassRecordActivity a = Robolectric.buildActivity(PassRecordActivity.class).setup().get();
		RecyclerView list = (RecyclerView) a.findViewById(R.id.rv_list);
		assertEquals(20, list.getAdapter().getItemCount());
		scrollToEnd(list);
		assertEquals(40, list.getAdapter().getItemCount());
		scrollToEnd(list);
		assertEquals(45, list.getAdapter().getItemCount());
		assertEquals("到底了", ShadowToast.getTextOfLatestToast());

		list.scrollToPosition(0);
		shadowOf(getMainLooper()).idle();
		delete(a, list);
		// The server rejects the unknown id, so the toast is the unknown-error one and all 45
		// records stay.
		assertEquals("未知错误", ShadowToast.getTextOfLatestToast());
		assertEquals(45, new PassNumDaoImpl(a).getAllNumPass().size());
	}

	/** Taps the first row's delete and confirms. */
	private static void delete(PassRecordActivity a, RecyclerView list) throws Exception {
		// getChildAt(0) is the top row only because the list was scrolled back to position 0.
		list.getChildAt(0).findViewById(R.id.pass_record_delete).performClick();
		// Idling runs the posted work that shows the confirm dialog.
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否要删除密码", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		loaded(a);
	}

	private static void scrollToEnd(RecyclerView list) {
		// smoothScrollToPosition animates, and the 2 s idle lets it reach the end and lets the
		// next page be appended.
		list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
		shadowOf(getMainLooper()).idleFor(2, TimeUnit.SECONDS);
	}

	/** The record first, then filler records with ids the server never gave. */
	private static void store(NumPass first, int fillers) throws Exception {
		PassNumDaoImpl dao = new PassNumDaoImpl(RuntimeEnvironment.getApplication());
		dao.insert(first);
		for (int i = 0; i < fillers; i++) {
			// Codes are "10000" followed by the index, for example "100000" and, for i = 12,
			// "1000012".
			dao.insert(new NumPass("绿洲小区2幢1单元", "2030-01-03 08:00~2030-01-03 09:00", "1", "10000" + i, "x" + i));
		}
	}

	/** A pass the server has given for 东门人行门, as PassOpenActivity asks for it. */
	private static JSONObject passOnTheDoor() throws Exception {
		final JSONObject[] reply = new JSONObject[1];
		JSONObject data = new JSONObject().put("phone", PHONE).put("device", "100002").put("num", "3").put("addrId", "102")
				.put("startTime", "2030-01-02 10:00:00").put("endTime", "2030-01-02 12:00:00");
		// The handler is bound to the main looper and takes msg.obj as the JSON reply, whose code
		// and id the test then uses.
		VolleyNet.newLoadRequest(RuntimeEnvironment.getApplication(), new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = (JSONObject) msg.obj;
			}
		}, data, 10047, "getNumPass");
		// The reply arrives asynchronously, hence the wait on reply[0].
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return reply[0] != null;
			}
		});
		return reply[0];
	}
}
