/*
 * Robolectric tests drive NeighborListActivity, the community forum list, together with
 * AddNeighborHelpActivity and the comment popup, using list and server helpers statically imported
 * from RepairListActivityTest. currentAddress chooses the community whose posts are listed: "101"
 * has one post, and "201" has none. Results arrive asynchronously, so each check polls with
 * waitUntil or loaded until the RecyclerView shows the expected rows.
 */
package com.velvovex.activity;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.velvovex.AppCase;
import com.velvovex.adapter.NeighborHelpAdapter;
import com.velvovex.adapter.NeighborHelpListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static com.velvovex.activity.RepairListActivityTest.currentAddress;
import static com.velvovex.activity.RepairListActivityTest.failedNextPage;
import static com.velvovex.activity.RepairListActivityTest.loaded;
import static com.velvovex.activity.RepairListActivityTest.loadedOnce;
import static com.velvovex.activity.RepairListActivityTest.pickPhoto;
import static com.velvovex.activity.RepairListActivityTest.row;
import static com.velvovex.activity.RepairListActivityTest.serverPost;
import static com.velvovex.activity.RepairListActivityTest.text;
import static com.velvovex.activity.RepairListActivityTest.texts;
import static com.velvovex.activity.RepairListActivityTest.twoStopsAtTheBottom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NeighborListActivityTest extends AppCase {

	@Test
	public void postsAreListedCommentedAndANewOneWithAPhotoShowsFirst() throws Exception {
		currentAddress("101");
		NeighborListActivity list = Robolectric.buildActivity(NeighborListActivity.class).setup().get();
		// loaded waits until the list holds one post and returns its RecyclerView; the post's
		// comment appears in the same row.
		final RecyclerView rv = loaded(list, 1);
		assertEquals("翠竹花园", text(list.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("有人捡到一串钥匙吗？", text(row(rv, 0), R.id.tv_content));
		assertTrue(texts(row(rv, 0)).contains("李四:门卫室有一串"));

		row(rv, 0).findViewById(R.id.tv_comment).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) pop.getContentView().findViewById(R.id.et_content)).setText("是我的，谢谢");
		pop.getContentView().findViewById(R.id.bt_send).performClick();
		// Sending rebinds the row, so the holder at position 0 is fetched again on each poll
		// instead of keeping the old view.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
				return h != null && texts(h.itemView).contains("张三:是我的，谢谢");
			}
		});

		list.findViewById(R.id.iv_add).performClick();
		final AddNeighborHelpActivity add = follow(list, AddNeighborHelpActivity.class);
		// The photo is attached before posting, so the new post's gv_phone grid holds one item.
		pickPhoto(add, "photo-n");
		((EditText) add.findViewById(R.id.et_content)).setText("周末一起打羽毛球");
		add.findViewById(R.id.bt_post).performClick();
		// The add screen finishes once the server accepts the post, and the list then reloads with
		// the new post first.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		loaded(list, 2);
		View first = row(rv, 0);
		assertEquals("周末一起打羽毛球", text(first, R.id.tv_content));
		assertEquals(1, ((GridView) first.findViewById(R.id.gv_phone)).getAdapter().getCount());
	}

	@Test
	public void aForumWithoutPostsIsTold() throws Exception {
		currentAddress("201");
		Robolectric.buildActivity(NeighborListActivity.class).setup();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "小区论坛暂无人发表".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aFailedNextPageIsAskedAgainAndTwoStopsBeforeItsReplyAskOnce() throws Exception {
		currentAddress("101");
		// Ten server posts on top of the existing one fill the first page, so the older post can
		// only come from the next page.
		for (int i = 0; i < 10; i++) {
			serverPost("10028", "帖子" + i, 0);
		}
		NeighborListActivity list = Robolectric.buildActivity(NeighborListActivity.class).setup().get();
		RecyclerView rv = loaded(list, 10);
		failedNextPage(list, rv);
		twoStopsAtTheBottom(rv);
		// After one failed page and two stops at the bottom, the list holds 11 posts, the older
		// post at index 10, so the next page was loaded exactly once.
		loadedOnce(list, 11);
		assertEquals("有人捡到一串钥匙吗？", ((NeighborHelpAdapter) rv.getAdapter()).getData().getJSONObject(10).getJSONObject("neighbor_help").getString("content"));
	}

	@Test
	public void theListViewAdaptersCommentLabelOpensThePopupAndSendsTheComment() throws Exception {
		currentAddress("101");
		NeighborListActivity list = Robolectric.buildActivity(NeighborListActivity.class).setup().get();
		final RecyclerView rv = loaded(list, 1);
		// The ListView adapter is built by hand with the swipe layout and the activity's private
		// handler, read by reflection, and given the same data as the RecyclerView adapter.
		NeighborHelpListAdapter adapter = new NeighborHelpListAdapter(list, list.findViewById(R.id.srf_list), (Handler) ReflectionHelpers.getField(list, "handler"));
		adapter.setData(((NeighborHelpAdapter) rv.getAdapter()).getData());
		// Sending from this adapter's popup updates the RecyclerView row, which shows the comment
		// is sent through the activity's handler.
		adapter.getView(0, null, rv).findViewById(R.id.tv_comment).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop != null && pop.isShowing());
		((EditText) pop.getContentView().findViewById(R.id.et_content)).setText("在门卫室");
		pop.getContentView().findViewById(R.id.bt_send).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(0);
				return h != null && texts(h.itemView).contains("张三:在门卫室");
			}
		});
	}
}
