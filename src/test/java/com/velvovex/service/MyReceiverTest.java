/*
 * Sends custom messages to the app as broadcasts, the way the push service delivers them, then
 * checks the rows stored in SQLite and the badge counts in the main screen's grid. push() runs the
 * main looper so that the receiver has run before it returns. rows() flattens a query into one
 * string so it can be compared exactly. Both helpers are public static.
 */
package com.velvovex.service;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.activity.MainActivity;
import com.velvovex.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import cn.jpush.android.api.JPushInterface;
import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest extends AppCase {

	public static final String NOTICE = "{\"no\":\"14\",\"title\":\"停水通知\",\"content\":\"周六停水\",\"date\":\"2024-05-23 09:00:00\"}";
	public static final String REPAIR = "{\"repair_no\":\"1\",\"comment_persion\":\"物业\",\"content\":\"师傅已出发\",\"date\":\"2024-05-02 11:00:00\","
			+ "\"repair_content\":\"1幢1单元电梯按钮失灵\",\"repair_img\":\"\",\"url\":\"\"}";
	public static final String NEIGHBOR = "{\"no\":\"1\",\"comment_persion\":\"李四\",\"content\":\"门卫室有一串\",\"date\":\"2024-05-03 19:00:00\","
			+ "\"neighbor_content\":\"有人捡到一串钥匙吗？\",\"neighbor_img\":\"\",\"url\":\"\"}";

	@Test
	public void eachPushIsStoredInItsTableAndTheMainScreenRecountsItsBadges() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.gv_self);
		push(NOTICE);
		push(REPAIR);
		// A second message with the same repair_no gets a row of its own instead of replacing the
		// first, as the expected rows show.
		push(REPAIR.replace("师傅已出发", "已修好"));
		push(NEIGHBOR);
		assertEquals("14|停水通知|周六停水|0", rows("select no, title, content, state from notice"));
		// The neighbour message is stored in the repair table as well, told apart by falg 1
		// against 0 for repairs.
		assertEquals("1|物业|师傅已出发|1幢1单元电梯按钮失灵|0|0,1|物业|已修好|1幢1单元电梯按钮失灵|0|0,1|李四|门卫室有一串|有人捡到一串钥匙吗？|0|1",
				rows("select no, comment_persion, content, repair_content, state, falg from repair"));
		// The badges are read only after the main looper has run a further 100 ms of queued work.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("1", badge(grid, 0));
		// The two repair rows give a count of 2 on the second cell.
		assertEquals("2", badge(grid, 1));
		assertEquals("1", badge(grid, 5));
	}

	/** The push service hands a custom message to the app's receiver. */
	public static void push(String message) {
		// The category is the app's package, and the receiver's filter must declare it for the
		// broadcast to reach it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
				.addCategory("velvovex.com.qingniu").putExtra(JPushInterface.EXTRA_MESSAGE, message));
		shadowOf(getMainLooper()).idle();
	}

	/** The query's rows, columns joined by "|", rows by ",". */
	public static String rows(String sql) {
		// Opens the app's database qingniu at version 2 through the app's own helper.
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "qingniu", null, 2).getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// For example, two rows of two columns give "a|b,c|d": the first column of the
				// first row has no prefix, the first column of each later row gets a comma, and
				// every other column gets a bar.
				sb.append(i == 0 ? (sb.length() == 0 ? "" : ",") : "|").append(c.getString(i));
			}
		}
		c.close();
		db.close();
		return sb.toString();
	}

	private static String badge(GridView grid, int position) {
		// getChildAt counts from the first visible cell, so the position is shifted by it; a cell
		// scrolled out of view gives null here.
		TextView badge = (TextView) grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.bt_new);
		// A hidden badge reads as an empty string.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}
}
