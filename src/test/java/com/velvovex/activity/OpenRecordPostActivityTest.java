/*
 * Checks the open-record upload screen using rows written straight into the openrecord table.
 * There are four records across December 2023, January 2024 and March 2024, and one is already
 * marked sent. The year list is expanded by tapping, a month row lists that month's records, and
 * the post button must upload just the three unsent ones. A fresh screen must then report that
 * nothing is left to upload.
 */
package com.velvovex.activity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.db.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OpenRecordPostActivityTest extends AppCase {

	@Test
	public void recordsAreGroupedByYearAndMonthAndOnlyUnsentOnesAreUploaded() throws Exception {
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication(), "qingniu", null, 2).getWritableDatabase();
		record(db, "2023-12-30 08:00:00", 1);
		record(db, "2024-01-02 08:00:00", 0);
		record(db, "2024-01-05 18:00:00", 0);
		record(db, "2024-03-01 08:00:00", 0);
		OpenRecordPostActivity screen = Robolectric.buildActivity(OpenRecordPostActivity.class).setup().get();
		RecyclerView years = (RecyclerView) screen.findViewById(R.id.rv_year);
		// There is one row per distinct year, in ascending order.
		assertEquals("[2023, 2024]", rows(years, R.id.tv_year));
		row(years, 1).performClick();
		// Tapping 2024 inserts its months 1 and 3 below it. Year rows have no tv_month, so rows()
		// shows their year instead.
		assertEquals("[2023, 2024, 1, 3]", rows(years, R.id.tv_month));
		// Position 2 is January 2024, and its two records must be listed newest first.
		row(years, 2).performClick();
		RecyclerView month = (RecyclerView) screen.findViewById(R.id.rv_month);
		assertEquals("[2024-01-05 18:00:00, 2024-01-02 08:00:00]", rows(month, R.id.tv_time));
		screen.findViewById(R.id.tv_post).performClick();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "上传成功".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// Three records had falg 0, so three reach the server.
		assertEquals(3, AppServer.openRecords().size());
		// A new screen finds no unsent record and toasts at once, so no wait is needed.
		Robolectric.buildActivity(OpenRecordPostActivity.class).setup().get().findViewById(R.id.tv_post).performClick();
		assertEquals("记录都已上传", ShadowToast.getTextOfLatestToast());
	}

	private static void record(SQLiteDatabase db, String time, int sent) {
		ContentValues cv = new ContentValues();
		cv.put("phone", PHONE);
		cv.put("city", "浙江省");
		cv.put("area", "杭州市");
		cv.put("village", "翠竹花园");
		cv.put("building", "1幢");
		cv.put("unit", "1单元");
		cv.put("time", time);
		// year and month come from the time text: "2024-01-05 18:00:00" gives 2024 and 1, because
		// parseInt drops the leading zero of "01".
		cv.put("year", Integer.parseInt(time.substring(0, 4)));
		cv.put("month", Integer.parseInt(time.substring(5, 7)));
		// falg holds the sent flag: 1 means already uploaded and 0 means waiting.
		cv.put("falg", sent);
		db.insert("openrecord", null, cv);
	}

	private static View row(RecyclerView list, int i) {
		// The list is measured and laid out at 480×800 before each lookup, so view holders exist
		// for the rows that fit.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(i).itemView;
	}

	/** The text of each row's view with this id (a year row shows its year, a month row its month). */
	private static String rows(RecyclerView list, int id) {
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			TextView text = (TextView) row(list, i).findViewById(id);
			if (text == null) {
				text = (TextView) row(list, i).findViewById(R.id.tv_year);
			}
			texts.append(i == 0 ? "" : ", ").append(text.getText());
		}
		return "[" + texts + "]";
	}
}
