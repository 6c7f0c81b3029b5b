/*
 * Shows every row of the local "repair" table, newest date first, and lets the user clear them.
 * init fills a ReplyAdapter from getReplies. The clear button calls delete and then reloads the
 * list from the table. Unlike the falg-filtered screen, both the read and the state update here
 * apply to the whole table, so opening this screen marks every repair row. Each database method
 * opens and closes its own helper and connection.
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

public class ReplyActivity extends Activity {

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
	 * Turns each row into a JSONObject of seven string fields; a row whose put throws is skipped
	 * without notice, and the rest are still returned.
	 */
	private JSONArray getReplies() {
		JSONArray array = new JSONArray();
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select * from repair order by date desc ", null);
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
		// Runs after the cursor is closed and has no where clause, so every row gets state 1,
		// including any rows skipped above.
		db.execSQL("update   repair set state = 1");
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		return array;
	}

	private void delete() {
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Deletes rows with no greater than 0 whatever their falg value; rows with no of 0 or less
		// stay and show again after the reload in the clear handler.
		db.execSQL("delete  from repair where no > 0");
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

}
