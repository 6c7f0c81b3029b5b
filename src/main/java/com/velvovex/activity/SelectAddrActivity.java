/*
 * Fetches the address list over the network when created, sending the user's phone as the only
 * field, and registers itself with the app's activity list. The handler's reply fills both
 * AddrData and ShowData. The text filter rebuilds ShowData from AddrData, and a tap reads ShowData
 * at the tapped position, so ShowData must always match what the adapter shows. After a tap,
 * updateAddr finds or inserts the matching addr row and points the user row at its id. The static
 * listener, if one is set, is then called and the screen closes.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvovex.adapter.SelectAddrAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.interfaces.AddrSelectListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.LogUtil;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * Loads the user's address list from request 10042, filters it as the user types, saves the
 * tapped entry's state value to preferences, stores its address as the user's and tells the
 * registered listener.
 */
@SuppressLint("HandlerLeak")
public class SelectAddrActivity extends Activity {

	private ImageView iv_back;
	private ListView lv_addr;
	private SelectAddrAdapter adapter;
	/**
	 * Full list from the last successful reply. The filter always starts from it, so clearing the
	 * search text brings back the whole list.
	 */
	private JSONArray AddrData = new JSONArray();
	private JSONArray ShowData = new JSONArray(); // the list shown, which taps index
	private Handler handler;
	private EditText et_find;
	private String phone;
	private SharedPreferences sp;
	/**
	 * Static, so it stays set after this activity finishes until it is replaced. It must be set
	 * before the screen is opened to be called, and null means no callback.
	 */
	public static AddrSelectListener addrSelectListener = null;

	public static void setAddrSelectListener(AddrSelectListener listener) {
		addrSelectListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.select_addr);
		init();
		postData();
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		et_find = (EditText) findViewById(R.id.et_content);
		// Read once here and used both as the request body in postData and as the key of the user
		// row in updateAddr; init must therefore run before postData.
		phone = UserUtil.getPhones(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		lv_addr = (ListView) findViewById(R.id.lv_addr);
		adapter = new SelectAddrAdapter(this);
		lv_addr.setAdapter(adapter);
		sp = getSharedPreferences("qingniu", Activity.MODE_PRIVATE);
		handler = new Handler() {
			// A result of 0 shows a failure toast and keeps the current list. Any other result
			// replaces AddrData, which the filter reads, and the shown list.
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					JSONObject data = (JSONObject) msg.obj;
					LogUtil.log(data.toString());
					if (data.getInt("result") == 0) {
						Toast.makeText(SelectAddrActivity.this, "获取失败", Toast.LENGTH_SHORT)
								.show();
					} else {
						// A reply without a "data" array throws here, and the catch leaves the
						// previous list on screen.
						JSONArray array = data.getJSONArray("data");
						AddrData = array;
						ShowData = array;
						adapter.setData(array);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		lv_addr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Writes the tapped entry's "state" under key "state" in the "qingniu"
				// preferences and makes its address the user's. The screen finishes even if
				// reading or writing fails.
				try {
					JSONObject row = ShowData.getJSONObject(position);
					sp.edit().putInt("state", row.getInt("state")).commit();
					updateAddr(row.getString("city"), row.getString("area"), row.getString("village"),
							row.getString("building"), row.getString("unit"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Called whether or not the tap handler above succeeded, so the listener cannot
				// tell a saved address from a failed one.
				if (addrSelectListener != null) {
					addrSelectListener.addrSelectListener();
				}
				finish();
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		et_find.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					String content = s.toString();
					JSONArray array = new JSONArray();
					// Keeps entries whose city, area or village contains the typed text as a
					// case-sensitive substring. Empty text matches every entry, because
					// contains("") is true. For example, typing "A" keeps an entry whose area is
					// "BA". Only six fields are copied, which are the ones the tap handler reads.
					// An entry lacking any of them throws, and the catch keeps the earlier
					// ShowData.
					for (int i = 0; i < AddrData.length(); i++) {
						if (AddrData.getJSONObject(i).getString("city")
								.contains(content)
								|| AddrData.getJSONObject(i).getString("area")
										.contains(content)
								|| AddrData.getJSONObject(i).getString("village")
										.contains(content)) {
							JSONObject data = new JSONObject();
							data.put("city", AddrData.getJSONObject(i).getString("city"));
							data.put("area", AddrData.getJSONObject(i).getString("area"));
							data.put("village", AddrData.getJSONObject(i).getString("village"));
							data.put("building", AddrData.getJSONObject(i).getString("building"));
							data.put("unit", AddrData.getJSONObject(i).getString("unit"));
							data.put("state", AddrData.getJSONObject(i).getInt("state"));
							array.put(data);
						}
					}
					ShowData = array;
					adapter.setData(array);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Request body is {"phone": phone}. The handler passed along is the one whose handleMessage
	 * expects a JSONObject with "result" and "data".
	 */
	private void postData() {
		try {
			JSONObject object = new JSONObject();
			object.put("phone", phone);
			VolleyNet.loadRequest(this, handler, object, Action.VILLAGELISTS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the addr row matching all five parts; if several match, the loop keeps the last
	 * one's id. An id of 0 is taken to mean no match, so a new row is inserted and its id is read
	 * back. In both branches the user row whose phone equals this activity's phone gets that id as
	 * addr_id.
	 */
	private void updateAddr(String city, String area, String village,
			String building, String unit) {
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from addr where city=? and area= ? and village=?"
				+ " and building=? and unit=?";
		// values are bound as text, the same way string concatenation renders them
		String[] args = new String[] { String.valueOf(city), String.valueOf(area),
				String.valueOf(village), String.valueOf(building), String.valueOf(unit) };
		Cursor cursor = db.rawQuery(sql, args);
		int id = 0;
		while (cursor.moveToNext()) {
			id = cursor.getInt(cursor.getColumnIndex("id"));
		}
		if (id == 0) {
			SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			try {
				cv.put("city", city);
				cv.put("area", area);
				cv.put("village", village);
				cv.put("building", building);
				cv.put("unit", unit);
				writeDb.insert("addr", null, cv);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Repeats the same lookup to read the id of the row just inserted; if nothing matches,
			// id stays 0 and the user row receives addr_id 0.
			cursor = db.rawQuery(sql, args);
			while (cursor.moveToNext()) {
				id = cursor.getInt(cursor.getColumnIndex("id"));
			}
			cv = new ContentValues();
			try {
				cv.put("addr_id", id);
				writeDb.update("user", cv, "phone=?", new String[] { phone });
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (writeDb != null) {
				writeDb.close();
			}
		} else {
			SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
			ContentValues cv = new ContentValues();
			try {
				cv.put("addr_id", id);
				writeDb.update("user", cv, "phone=?", new String[] { phone });
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (writeDb != null) {
				writeDb.close();
			}
		}
		if (db != null) {
			db.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}
}
