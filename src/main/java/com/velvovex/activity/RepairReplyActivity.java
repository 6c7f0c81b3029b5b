/*
 * Shows the rows of the local "repair" table whose falg column is 0, newest date first, and lets
 * the user clear them. init attaches a ReplyAdapter to the list and fills it from getReplies. The
 * clear button runs delete and then calls getReplies again, so the list is rebuilt from whatever
 * the table still holds rather than emptied in memory. Each getReplies call also sets state to 1
 * on the falg = 0 rows, so simply opening the screen marks them. Each database method opens and
 * closes its own helper and connection.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovex.adapter.ReplyAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.util.StatusBarUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class RepairReplyActivity extends Activity {

	private ImageView iv_back;
	private TextView tv_clear;
	private ListView listView;
	private ReplyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.repaly_list);
		init();
	}

	private void init() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		tv_clear = (TextView) findViewById(R.id.tv_clear);
		listView = (ListView) findViewById(R.id.lv_reply);
		adapter = new ReplyAdapter(this);
		listView.setAdapter(adapter);
		adapter.setData(getReplies());
		adapter.notifyDataSetChanged();
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				delete();
				adapter.setData(getReplies());
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds one JSONObject of seven string fields per matching row; a row whose put throws is
	 * left out of the array without any message.
	 */
	private JSONArray getReplies() {
		JSONArray array = new JSONArray();
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from repair where falg = 0 order by date desc ", null);
		while (cursor.moveToNext()) {
			JSONObject object = new JSONObject();
			try {
				object.put("no", cursor.getString(cursor.getColumnIndex("no")));
				object.put("comment_persion",
						cursor.getString(cursor.getColumnIndex("comment_persion")));
				object.put("content",
						cursor.getString(cursor.getColumnIndex("content")));
				object.put("date",
						cursor.getString(cursor.getColumnIndex("date")));
				object.put("repair_content",
						cursor.getString(cursor.getColumnIndex("repair_content")));
				object.put("repair_img",
						cursor.getString(cursor.getColumnIndex("repair_img")));
				object.put("url",
						cursor.getString(cursor.getColumnIndex("url")));
				array.put(object);
			} catch (Exception e) {
			}
		}
		cursor.close();
		// Runs after the cursor is closed and covers every falg = 0 row, including any left out
		// above, so all of them count as read once the screen has loaded.
		db.execSQL("update   repair set state = 1 where falg = 0");
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		return array;
	}

	/**
	 * Removes only falg = 0 rows whose no is greater than 0; rows with no of 0 or less survive and
	 * reappear on the refresh that follows in the clear handler.
	 */
	private void delete() {
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.execSQL("delete  from repair where no > 0 and falg = 0");
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

}
