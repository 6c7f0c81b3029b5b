/*
 * Lets the user pick floors from a list passed in by the caller and hands the choices back as the
 * activity result. The "data" extra is a JSON array of numbers; each nonzero value becomes a Floor
 * that keeps its array position as its index and carries the "addr" extra as its label. A tap
 * toggles a Floor and writes its floor number, or 0, into select at that index. The find button
 * and the back button both return select as a 32-element JSON array, with result codes FLOORRESULT
 * (2) and 102 respectively. The text filter narrows only the adapter's list and leaves list and
 * select unchanged.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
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
import android.widget.TextView;

import com.velvovex.adapter.SelectFloorAdapter;
import com.velvovex.domain.Floor;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class SelectFloorActivity extends Activity {

	private ImageView iv_back;
	private ListView lv_addr;
	private SelectFloorAdapter adapter;
	private Handler handler;
	private EditText et_content;
	private String phone, addr;
	private TextView tv_find;
	private JSONArray data = new JSONArray();
	private ArrayList<Floor> list = new ArrayList<Floor>();
	public static final int FLOORRESULT = 2;
	/**
	 * One slot per position in the "data" extra, holding the chosen floor number, or 0 when that
	 * position is not selected.
	 */
	private int select[] = new int[32];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.select_floor);
		init();
		postData();
	}

	private void init() {
		try {
			// If the extra is not valid JSON, the catch leaves list empty and the screen shows no
			// floors.
			data = new JSONArray(getIntent().getStringExtra("data"));
			addr = getIntent().getStringExtra("addr");
			for (int i = 0; i < data.length(); i++) {
				// Zeros are skipped, but the index keeps the original position. For example, data
				// [0, 3, 5] gives floors 3 and 5 with indexes 1 and 2, so select comes back as [0,
				// 3, 5, 0, ...] if both are tapped.
				if (data.getInt(i) != 0) {
					Floor floor = new Floor();
					floor.setAddr(addr);
					floor.setFlag(false);
					floor.setFloor(data.getInt(i));
					floor.setIndex(i);
					list.add(floor);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tv_find = (TextView) findViewById(R.id.tv_find);
		et_content = (EditText) findViewById(R.id.et_content);
		phone = UserUtil.getPhones(this);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		lv_addr = (ListView) findViewById(R.id.lv_addr);
		adapter = new SelectFloorAdapter(this);
		adapter.setList(list);
		lv_addr.setAdapter(adapter);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			};
		};

		tv_find.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONArray array = new JSONArray();
				// Sends every slot, including the zeros, so the caller receives exactly 32
				// numbers, each at the same position as its input.
				for (int i = 0; i < select.length; i++) {
					array.put(select[i]);
				}
				Intent intent = new Intent();
				intent.putExtra("data", array.toString());
				setResult(FLOORRESULT, intent);
				finish();
			}
		});

		lv_addr.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Floor floor = (Floor) parent.getItemAtPosition(position); // the row shown, filtered or not
				if (floor.isFlag()) {
					floor.setFlag(false);
					select[floor.getIndex()] = 0;
				} else {
					floor.setFlag(true);
					select[floor.getIndex()] = floor.getFloor();
				}
				// The adapter keeps the list it shows, so a filtered list stays filtered.
				adapter.notifyDataSetChanged();
			}
		});

		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < select.length; i++) {
					array.put(select[i]);
				}
				Intent intent = new Intent();
				intent.putExtra("data", array.toString());
				// Returns the same payload as the find button, so the caller can tell back from
				// confirm only by the result code.
				setResult(102, intent);
				finish();
			}
		});
		et_content.addTextChangedListener(new TextWatcher() {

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
					ArrayList<Floor> floors = new ArrayList<Floor>();
					for (int i = 0; i < list.size(); i++) {
						// Matches the address text or the floor number written as text, so typing
						// "1" keeps floors 1, 10 and 21. The filtered rows are the same Floor
						// objects as in list, so their selections survive changes to the filter.
						if (list.get(i).getAddr().contains(s.toString())
								|| (list.get(i).getFloor() + "").contains(s
										.toString())) {
							floors.add(list.get(i));
						}
					}
					adapter.setList(floors);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void postData() {

	}
}
