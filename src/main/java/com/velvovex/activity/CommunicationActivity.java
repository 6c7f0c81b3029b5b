/*
 * Lists directory entries for the user's city and opens the detail screen for a tapped entry. init
 * reads the city, attaches the adapter and builds the handler before postdata sends the city, so
 * the reply always finds a handler. A reply with result 0 shows a toast, and the network-error
 * code shows a warning dialog that closes after 800 ms. Any other result replaces data and feeds
 * it to the adapter.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvovex.adapter.CommunicationAdapter;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserAddrUtil;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class CommunicationActivity extends Activity {
	
	private ImageView tv_back;
	private ListView lv_listview;
	private Handler handler;
	private CommunicationAdapter adapter;
	private String city;
	/**
	 * Holds the last array shown in the list. Item clicks read from it by position, so it must be
	 * the same array handed to the adapter.
	 */
	private JSONArray data = new JSONArray();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.communication);
		
		init();
		
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		city = UserAddrUtil.addr(this).getCity();
		tv_back = (ImageView) findViewById(R.id.iv_back);
		lv_listview = (ListView) findViewById(R.id.lv_communication);
		
		adapter = new CommunicationAdapter(this);
		lv_listview.setAdapter(adapter);
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try{
					if(msg.what == Action.COMMUNICATION){
						if (((JSONObject)msg.obj).getInt("result") == 0) {
							Toast.makeText(CommunicationActivity.this, "您所在的城市暂无通讯录", Toast.LENGTH_SHORT).show();
						}else if (Action.NETERRER == ((JSONObject)msg.obj).getInt("result")) {
							final CustomWarnProgress dialog =CustomWarnProgress.show(CommunicationActivity.this, "网络连接失败", true, null);
							final Timer timer = new Timer();
							TimerTask timerTask = new TimerTask(){
								@Override
								public void run() {
									if(dialog != null)
										dialog.dismiss();
									// Cancelling the timer after its single run ends its
									// background thread.
									timer.cancel();
								}
							};
							timer.schedule(timerTask, 800);
						}else{
							// Any result other than 0 or the network-error code is treated as
							// success and must contain a "data" array. Otherwise the catch takes
							// the JSONException and the list keeps its previous rows.
							data = ((JSONObject)msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		postdata();
		setonclick();
	}

	private void postdata() {
		try {
			JSONObject postData=new JSONObject();
			postData.put("city", city);
			VolleyNet.loadRequest(this, handler, postData, Action.COMMUNICATION);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setonclick() {
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Intent intent =new Intent();
					intent.setClass(CommunicationActivity.this, CommunicationDetailActivity.class);
					// The tapped entry is passed as JSON text under "data", and the detail screen
					// parses it back.
					intent.putExtra("data", data.getJSONObject(position).toString());
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
