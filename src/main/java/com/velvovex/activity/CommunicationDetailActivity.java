/*
 * Shows one directory entry passed in as JSON text: its "type" becomes the title, and its
 * "name_phone" array fills the list. Tapping a row offers that row's numbers in a dialog. The
 * chosen number is dialled when the app holds CALL_PHONE permission; otherwise a toast is shown.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.CommunicationDetailAdapter;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class CommunicationDetailActivity extends Activity {
	
	private ImageView tv_back;
	private TextView tv_title;
	private ListView lv_listview;
	private CommunicationDetailAdapter adapter;
	private JSONObject data = new JSONObject();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.communication_detail);
		
		init();
		
		MyApp.getInstance().addActivity(this);
	}

	private void init() {
		try {
			// The extra is the JSON text written by the list screen. A parse error jumps to the
			// catch below with no views or listeners wired up.
			data =new JSONObject(getIntent().getStringExtra("data"));
			
			tv_back = (ImageView) findViewById(R.id.iv_back);
			tv_title = (TextView) findViewById(R.id.tv_title);
			lv_listview = (ListView) findViewById(R.id.lv_listview);
			
			
			tv_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			
			tv_title.setText(data.getString("type"));
			
			adapter = new CommunicationDetailAdapter(this);
			adapter.setData(data.getJSONArray("name_phone"));
			lv_listview.setAdapter(adapter);
			// Kept final so the click listener reads the same array the adapter was given.
			final JSONArray namePhones=data.getJSONArray("name_phone");
			lv_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					try{
						// Numbers are separated by single spaces, so "123 456" gives two choices.
						// A double space yields an empty choice.
						final String phone[]=namePhones.getJSONObject(position).getString("phone").split(" ");
						AlertDialog.Builder builder = new AlertDialog.Builder(CommunicationDetailActivity.this);
						builder.setIcon(R.mipmap.phone);
						builder.setTitle("选择号码");
						builder.setItems(phone, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Checked at tap time on each choice, so a permission revoked
								// while the screen is open is noticed.
								if(PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission("android.permission.CALL_PHONE", getPackageName())){
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone[which]));
									startActivity(intent);
								}else{
									Toast.makeText(CommunicationDetailActivity.this, "拨打电话权限已被限制", Toast.LENGTH_LONG).show();
								}
							}
						});
						builder.show();

					}catch(Exception e){}

				}
			});
		}catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
