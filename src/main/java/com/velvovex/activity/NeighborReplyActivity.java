/*
 * Lists the replies stored in the local SQLite table repair: rows with falg = 1, newest date
 * first. getReplies copies those rows into JSON objects for ReplyAdapter and then sets state = 1
 * on them. The clear button deletes those rows and reloads the list. Each database method opens
 * its own helper and connection and closes both before returning.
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

public class NeighborReplyActivity extends Activity {
	
	private ReplyAdapter adapter;
	private ImageView iv_back;
	private TextView tv_clear;
	private ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.repaly_list);
		init();
	}
	
	private void init(){
		iv_back = (ImageView)findViewById(R.id.iv_back);
		tv_clear = (TextView)findViewById(R.id.tv_clear);
		listView = (ListView)findViewById(R.id.lv_reply);
		adapter = new ReplyAdapter(this);
		listView.setAdapter(adapter);
		// Loading on creation also runs the state update inside getReplies.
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
				// delete must run before getReplies so the reloaded list no longer holds the
				// removed rows.
				delete();
				adapter.setData(getReplies());
				adapter.notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * Copies seven columns of each matching row into a JSONObject, in descending date order; a row
	 * whose put throws is skipped without notice.
	 */
	private JSONArray getReplies() {
		JSONArray array = new JSONArray();
		// Same database name and version as delete, so both methods work on one file.
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase database = helper.getReadableDatabase();
		Cursor cursor = database
				.rawQuery(
						"select * from repair " + " where falg =1 order by date desc ",
						null);
		while (cursor.moveToNext()) {
			JSONObject object = new JSONObject();
			try {
				object.put("no",cursor.getString(cursor.getColumnIndex("no")));
				object.put("comment_persion",cursor.getString(cursor.getColumnIndex("comment_persion")));
				object.put("content",cursor.getString(cursor.getColumnIndex("content")));
				object.put("date",cursor.getString(cursor.getColumnIndex("date")));
				object.put("repair_content",cursor.getString(cursor.getColumnIndex("repair_content")));
				object.put("repair_img",cursor.getString(cursor.getColumnIndex("repair_img")));
				object.put("url",cursor.getString(cursor.getColumnIndex("url")));
		        array.put(object);	
			} catch (Exception e) {
			}
			
		}
		// The cursor is closed before the update runs on the same connection.
		cursor.close();
		// Sets state to 1 on every falg = 1 row, including rows just read, each time the list is
		// loaded.
		String sql = "update   repair set state = 1 where falg =1";
		database.execSQL(sql);
		if (database != null) {
			database.close();
		}
		if (helper != null) {
			helper.close();
		}
		return array;
	}
	
	/**
	 * Removes falg = 1 rows whose no is greater than 0; rows with no of 0 or less stay and still
	 * appear after a reload.
	 */
	private void delete(){
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase database = helper.getReadableDatabase();
		String sql = "delete  from repair where no > 0 and falg = 1";
		database.execSQL(sql);
		if(database!=null){
			database.close();
		}
		if(helper!=null){
			helper.close();
		}
	}
}
