/*
 * Shows the door-open records stored in the openrecord table of the local qingniu database, and
 * uploads the ones not yet sent. record() groups the year/month pairs for the year list. A click
 * on a year header flips that group's extend flag, and a click on a month row fills the month list
 * from monthData(). The post button sends the rows that post() returns. On a result of 1, the
 * handler calls updateafalg(), which relies on the postedId that post() set beforehand.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.OpenRecordMonthAdapter;
import com.velvovex.adapter.OpenRecordYearAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class OpenRecordPostActivity extends Activity {

	private RecyclerView yearRecyclerView;
	private RecyclerView monthRecyclerView;

	private OpenRecordYearAdapter yearAdapter;
	private OpenRecordMonthAdapter monthAdapter;
	private TextView tv_post;
	private ImageView iv_back;
	private Handler handler;
	/**
	 * The year adapter's data array as read on the last header click: year groups with year,
	 * extend and month keys, built by record().
	 */
	private JSONArray data;
	private ImageView iv_warn;
	private TextView tv_warn;
	/**
	 * Highest id among the unsent rows read by post(). It starts at 0 and only grows, because
	 * post() takes the max with every row it reads. updateafalg() uses it as the upper id bound.
	 */
	private int postedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.open_record_no_post);
		init();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		iv_warn = (ImageView) findViewById(R.id.iv_warn);
		tv_warn = (TextView) findViewById(R.id.tv_warn);
		// 上传结果回调
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONObject obj = (JSONObject) msg.obj;
				// A response without a result key throws into the catch, so no toast is shown and
				// nothing is marked.
				try {
					if (obj.getInt("result") == 1) {
						Toast.makeText(OpenRecordPostActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
						// updateafalg() sets falg to 1 on the rows up to the newest one post() read;
						// rows added after that stay unsent.
						updateafalg();
						finish();
					} else {
						// Any result other than 1 leaves the falg values unchanged and keeps the
						// activity open, so the user can upload again.
						Toast.makeText(OpenRecordPostActivity.this, "上传失败，请重新上传", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		yearRecyclerView = (RecyclerView) findViewById(R.id.rv_year);
		monthRecyclerView = (RecyclerView) findViewById(R.id.rv_month);
		yearAdapter = new OpenRecordYearAdapter(this);
		monthAdapter = new OpenRecordMonthAdapter(this);
		LinearLayoutManager yearLayoutManager = new LinearLayoutManager(this);
		yearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		LinearLayoutManager monthLayoutManager = new LinearLayoutManager(this);
		monthLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		yearRecyclerView.setLayoutManager(yearLayoutManager);
		monthRecyclerView.setLayoutManager(monthLayoutManager);
		yearRecyclerView.setHasFixedSize(false);
		yearRecyclerView.setItemAnimator(new DefaultItemAnimator());
		yearRecyclerView.setAdapter(yearAdapter);
		monthRecyclerView.setHasFixedSize(false);
		monthRecyclerView.setItemAnimator(new DefaultItemAnimator());
		monthRecyclerView.setAdapter(monthAdapter);
		yearAdapter.setData(record());
		yearAdapter.notifyDataSetChanged();
		yearAdapter.setItemListener(new RecyclerViewItemListener() {

			@Override
			public void OnItemClickListener(int i) {

				try {
					// Each row from getYearData() has a month: 0 marks a year header whose
					// position is its index in getData(), and any other value is a month row that
					// also carries its year.
					JSONArray array = yearAdapter.getYearData();
					int month = array.getJSONObject(i).getInt("month");
					if (month == 0) {
						int position = array.getJSONObject(i).getInt("position");
						data = yearAdapter.getData();
						JSONObject json = data.getJSONObject(position);
						// extend only toggles between 0 and 1; any other value leaves the group as
						// it was.
						if (data.getJSONObject(position).getInt("extend") == 0) {
							json.put("extend", 1);
							data.put(position, json);
						} else if (data.getJSONObject(position).getInt("extend") == 1) {
							json.put("extend", 0);
							data.put(position, json);
						}
						// Copies data into a new array, with the toggled group at its index, and
						// gives that new array to setData.
						JSONArray jsonArray = new JSONArray();
						for (int j = 0; j < data.length(); j++) {
							if (j == position) {
								jsonArray.put(json);
							} else {
								jsonArray.put(data.get(j));
							}
						}
						yearAdapter.setData(jsonArray);
						yearAdapter.notifyDataSetChanged();
					} else {
						int year = array.getJSONObject(i).getInt("year");
						monthAdapter.setData(monthData(year, month));
						monthAdapter.notifyDataSetChanged();
						// The warning icon and text are hidden once any month is chosen, and
						// nothing in this class shows them again.
						iv_warn.setVisibility(View.GONE);
						tv_warn.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		tv_post = (TextView) findViewById(R.id.tv_post);
		tv_post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					JSONObject jsonObject = new JSONObject();
					// post() runs its query here to test for unsent rows and again to build the
					// payload. Each call also updates postedId.
					if (post().length() > 0) {
						jsonObject.put("data", post());
						// The request body is {"data": [...]}, and the server's reply reaches the
						// handler above.
						VolleyNet.loadRequest(OpenRecordPostActivity.this, handler, jsonObject, Action.POSTRECORD);
					} else {
						Toast.makeText(OpenRecordPostActivity.this, "记录都已上传", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	// Groups the distinct year/month pairs of the open records by year
	private JSONArray record() {
		JSONArray array = new JSONArray();
		JSONObject object = new JSONObject();
		JSONArray timeArray = new JSONArray();
		int year = 0;
		int month = 0;
		int lastYear = 0;
		try {
			DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
			SQLiteDatabase database = helper.getWritableDatabase();
			// An empty table skips the loop, so an empty array is returned.
			Cursor cursor = database.rawQuery("select distinct year,month from openrecord  order by time asc", null);
			while (cursor.moveToNext()) {
				year = cursor.getInt(cursor.getColumnIndex("year"));
				month = cursor.getInt(cursor.getColumnIndex("month"));
				// The last row must push its group itself, because no later row will close it.
				if (cursor.isLast()) {// the last one
					if (lastYear >= year) {
						timeArray.put(month);
						object.put("month", timeArray);
						array.put(object);
						continue;
					} else if (object.length() > 0) {
						object.put("month", timeArray);
						array.put(object);
						object = new JSONObject();
						object.put("year", year);
						object.put("extend", 0);
						timeArray = new JSONArray();
						timeArray.put(month);

						object.put("month", timeArray);
						array.put(object);
					} else {
						object.put("year", year);
						object.put("extend", 0);
						timeArray.put(month);
						object.put("month", timeArray);
						array.put(object);
					}
				} else {// not the last one
					// A row whose year is not greater than lastYear joins the current group. For
					// example, rows (2023,11), (2023,12), (2024,1) give [{year 2023, months
					// [11,12]}, {year 2024, months [1]}]: the first row opens 2023, the second
					// appends 12, and the last closes 2023 and pushes a new 2024 group.
					if (lastYear >= year) {
						timeArray.put(month);
						continue;
					} else if (object.length() > 0) {
						object.put("month", timeArray);
						array.put(object);
						object = new JSONObject();
						object.put("year", year);
						object.put("extend", 0);
						timeArray = new JSONArray();
						timeArray.put(month);
					} else {
						object.put("year", year);
						object.put("extend", 0);
						timeArray.put(month);
					}
				}
				// Rows that join an existing group continue before this line, so lastYear changes
				// only when a group is opened.
				lastYear = year;
			}

			if (cursor != null)
				cursor.close();
			if (database != null)
				database.close();
			if (helper != null)
				helper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	private JSONArray monthData(int year, int month) {
		JSONArray array = new JSONArray();
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase database = helper.getWritableDatabase();
		// year and month are written into the SQL as quoted literals, and rows come back newest
		// first.
		Cursor cursor = database
				.rawQuery(
						"select * from openrecord where month='" + month + "' and year='" + year + "' order by time desc",
						null);
		while (cursor.moveToNext()) {
			JSONObject jsonObject = new JSONObject();
			try {
				// door joins village, building and unit with no separator; for example, "A", "3"
				// and "2" give "A32".
				jsonObject.put("door", cursor.getString(cursor.getColumnIndex("village"))
						+ cursor.getString(cursor.getColumnIndex("building"))
						+ cursor.getString(cursor.getColumnIndex("unit")));
				jsonObject.put("time", cursor.getString(cursor.getColumnIndex("time")));
				jsonObject.put("phone", cursor.getString(cursor.getColumnIndex("phone")));
				// falg is passed on as stored: 0 while unsent, 1 after updateafalg() has covered
				// the row.
				jsonObject.put("falg", cursor.getString(cursor.getColumnIndex("falg")));
				array.put(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cursor != null)
			cursor.close();
		if (database != null)
			database.close();
		if (helper != null)
			helper.close();
		return array;
	}

	private JSONArray post() {
		JSONArray array = new JSONArray();
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase database = helper.getWritableDatabase();
		// Only rows with falg 0 are sent, ordered by time rather than by id.
		Cursor cursor = database.rawQuery("select * from openrecord where falg = 0 order by time desc", null);
		while (cursor.moveToNext()) {
			// Because the max is taken, the highest id is kept even when rows arrive out of id
			// order; for example, ids 7, 9, 8 leave postedId at 9.
			postedId = Math.max(postedId, cursor.getInt(cursor.getColumnIndex("id")));
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("city", cursor.getString(cursor.getColumnIndex("city")));
				jsonObject.put("area", cursor.getString(cursor.getColumnIndex("area")));
				jsonObject.put("village", cursor.getString(cursor.getColumnIndex("village")));
				jsonObject.put("building", cursor.getString(cursor.getColumnIndex("building")));
				jsonObject.put("unit", cursor.getString(cursor.getColumnIndex("unit")));
				jsonObject.put("time", cursor.getString(cursor.getColumnIndex("time")));
				jsonObject.put("phone", cursor.getString(cursor.getColumnIndex("phone")));
				array.put(jsonObject);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cursor != null)
			cursor.close();
		if (database != null)
			database.close();
		if (helper != null)
			helper.close();
		return array;
	}

	private void updateafalg() {
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase database = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		try {
			values.put("falg", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every row with an id up to postedId gets falg 1, including rows that were already 1. If
		// post() never ran, postedId is 0 and only ids of 0 or less match.
		database.update("openrecord", values, "id <= ?", new String[]{String.valueOf(postedId)});
		if (database != null)
			database.close();
		if (helper != null)
			helper.close();
	}
}
