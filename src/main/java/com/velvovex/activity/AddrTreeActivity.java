/*
 * Loads the address entries that the user's stored phone number may reach, shows them as
 * expandable groups per village, and filters them as the user types. onCreate runs init, which
 * builds the handler and adapter, before postData, so the reply always has a handler to land in.
 * The handler closes the loading HUD, keeps the returned array in addrs, regroups it through
 * ecpandData and opens the groups. The search box refilters addrs on each edit and regroups the
 * matches the same way.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvovex.adapter.AddrTreeAdapter;
import com.velvovex.net.VolleyNet;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.Action;
import com.velvovex.util.LogUtil;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.view.CustomWarnProgress;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class AddrTreeActivity extends Activity {
	private ExpandableListView lv_addr;
	private ImageView tv_back;
	private EditText et_find;
	private Handler handler;
	private AddrTreeAdapter adapter;
	/**
	 * Starts empty, so a search typed before the reply arrives yields no groups.
	 */
	private JSONArray addrs = new JSONArray();
	private Context context = this;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.addr_tree);

		init();
		postData();
	}

	private void init() {


		et_find = (EditText)findViewById(R.id.et_content);
		tv_back = (ImageView)findViewById(R.id.iv_back);
		lv_addr =(ExpandableListView)findViewById(R.id.expand_list);
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// The HUD is closed first on every message, whether the reply succeeded or
					// not.
					if(SVProgressHUD.isShowing(context))
					{
						SVProgressHUD.dismiss(context);
					}
					JSONObject jsonObject = (JSONObject)msg.obj;
					LogUtil.log(jsonObject+">>");
					if (msg.what==Action.JURI) {
						// Result 2 carries the address array. The network-error code shows a
						// warning for one second, and any other result shows a toast.
						if (jsonObject.getInt("result") == 2) {
							addrs = jsonObject.getJSONArray("data");
							LogUtil.log(""+addrs);
							adapter.setDataSource(ecpandData(addrs));
							adapter.notifyDataSetChanged();
							// Expands positions 0 up to the list view's current item count, so the
							// groups start open.
							int groupCount = lv_addr.getCount();
							for (int i = 0; i < groupCount; i++) {
								lv_addr.expandGroup(i);
							}
						}else if(jsonObject.getInt("result") == Action.NETERRER){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(context, "网络错误", false, null);
							TimerTask timerTask = new TimerTask(){
								@Override
								public void run() {
									if(customWarnProgress != null)
									{
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							// Fires once after 1000 ms to close the warning.
							timer.schedule(timerTask, 1000);
						}else {
							Toast.makeText(context, "无蓝牙权限，请联系管理员添加权限", Toast.LENGTH_LONG).show();
						}
					}
					else if (101 == msg.what) {
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		adapter = new AddrTreeAdapter(this, handler);
		lv_addr.setAdapter(adapter);
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_find.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					String content = s.toString();
					JSONArray data = new JSONArray();
					// Keeps entries whose village, building or unit text contains the typed text.
					// An empty box matches every entry, since every string contains "". An entry
					// missing one of these keys throws, and the shown list is left as it was.
					for (int i = 0;i < addrs.length() ; i++) {
						if (addrs.getJSONObject(i).getString("village").contains(content) || 
								addrs.getJSONObject(i).getString("building").contains(content)|| 
								addrs.getJSONObject(i).getString("unit").contains(content)) {
							data.put(addrs.getJSONObject(i));
						}
					}
					adapter.setDataSource(ecpandData(data));
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	// Groups entries of type 9, 10 or 11 by villageId, keeping first-seen order
	private ArrayList<JSONArray> ecpandData(JSONArray data){
		// Example: entries of types 9, 10 and 11 with villageIds A, B, A give [[first, third],
		// [second]]. Entries of other types are dropped.
		ArrayList<JSONArray> ecpand  = new  ArrayList<JSONArray>();
		ArrayList<String> key =new ArrayList<String>();
		// The output list is filled only after the loop, so an entry lacking "type" or "villageId"
		// leaves the whole result empty.
		try {
			JSONObject addrMapData = new JSONObject();
			for (int i = 0; i < data.length(); i++) {
				if(data.getJSONObject(i).getString("type").equals("9") || data.getJSONObject(i).getString("type").equals("10") || data.getJSONObject(i).getString("type").equals("11"))
				{
					boolean isContain = false;
					// key holds villageIds in first-seen order and drives the output order, since
					// the JSONObject map keeps no defined order.
					if (key.contains(data.getJSONObject(i).getString("villageId"))) {
						isContain = true;
						JSONArray addr = addrMapData.getJSONArray(data.getJSONObject(i).getString("villageId"));
						addr.put(data.getJSONObject(i));
						addrMapData.put(data.getJSONObject(i).getString("villageId"), addr);
					}

					if(!isContain)
					{
						JSONArray addr = new JSONArray();
						addr.put(data.getJSONObject(i));
						addrMapData.put(data.getJSONObject(i).getString("villageId"), addr);
						key.add(data.getJSONObject(i).getString("villageId"));
					}
				}
			}
			LogUtil.log(addrMapData+"");
			for (int j = 0; j < key.size(); j++) {
				ecpand.add(addrMapData.getJSONArray(key.get(j)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ecpand;
	}
	/**
	 * Shows the HUD before the request; the handler closes it. A missing stored phone is sent as
	 * an empty string.
	 */
	private void postData() {
		try {
			SVProgressHUD.showWithStatus(context, "加载中");
			SharedPreferences sp = getSharedPreferences("qingniu", Context.MODE_PRIVATE);
			JSONObject data = new JSONObject();
			data.put("phone", sp.getString("phone", ""));
			LogUtil.log(data+">>>>");
			VolleyNet.newLoadRequest(this, handler, data, Action.JURI, "bleJuri");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
