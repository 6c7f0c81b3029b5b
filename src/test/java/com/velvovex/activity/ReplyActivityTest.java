/*
 * Tests the reply screens, which list push messages stored in the local repair table.
 * MyReceiverTest's helpers push repair and neighbour replies while no screen is open. The test
 * then opens the repair, neighbour and combined lists in turn and checks their order, the state
 * and falg columns each screen leaves in the table, and what each clear button removes.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.widget.ListView;

import com.velvovex.AppCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velvovex.com.qingniu.R;

import static com.velvovex.activity.RepairListActivityTest.text;
import static com.velvovex.service.MyReceiverTest.NEIGHBOR;
import static com.velvovex.service.MyReceiverTest.REPAIR;
import static com.velvovex.service.MyReceiverTest.push;
import static com.velvovex.service.MyReceiverTest.rows;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ReplyActivityTest extends AppCase {

	@Test
	public void storedRepliesAreListedMarkedReadAndCleared() throws Exception {
		// 推送到达时主界面未打开：照样存下
		push(REPAIR);
		// A second repair reply with other text and a later time (12:00). The repair list shows
		// newest first, so this one is listed first.
		push(REPAIR.replace("师傅已出发", "已修好").replace("11:00", "12:00"));
		push(NEIGHBOR);

		Activity repairs = Robolectric.buildActivity(RepairReplyActivity.class).setup().get();
		assertEquals("已修好,师傅已出发", contents(repairs));
		// The first visible row shows the reply's author.
		assertEquals("物业", text(((ListView) repairs.findViewById(R.id.lv_reply)).getChildAt(0), R.id.tv_name));
		assertEquals("0|1,1|0,1|0", rows("select state, falg from repair order by date desc"));
		// The repair screen's clear removes only repair replies: the query below then finds the
		// neighbour row alone.
		repairs.findViewById(R.id.tv_clear).performClick();
		assertEquals("", contents(repairs));

		Activity neighbors = Robolectric.buildActivity(NeighborReplyActivity.class).setup().get();
		assertEquals("门卫室有一串", contents(neighbors));
		assertEquals("有人捡到一串钥匙吗？", text(((ListView) neighbors.findViewById(R.id.lv_reply)).getChildAt(0), R.id.tv_repair_content));
		assertEquals("1|1", rows("select state, falg from repair"));

		// A fresh repair reply, pushed so the combined screen has one of each kind.
		push(REPAIR);
		Activity all = Robolectric.buildActivity(ReplyActivity.class).setup().get();
		assertEquals("门卫室有一串,师傅已出发", contents(all));
		// After the combined screen opens, both stored rows have state 1.
		assertEquals("1,1", rows("select state from repair"));
		all.findViewById(R.id.tv_clear).performClick();
		assertEquals("", contents(all));
		// Clearing from the combined screen deletes every row in the table.
		assertEquals("", rows("select * from repair"));
	}

	/** The listed replies' texts, top down. */
	private static String contents(Activity replies) {
		// Each row view is built through the adapter with no recycled view, so rows off screen are
		// counted too.
		ListView list = (ListView) replies.findViewById(R.id.lv_reply);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(i == 0 ? "" : ",").append(text(list.getAdapter().getView(i, null, list), R.id.tv_content));
		}
		return sb.toString();
	}
}
