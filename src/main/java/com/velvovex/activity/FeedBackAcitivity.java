/*
 * Sends user feedback text with a contact phone number and closes on success. The send click
 * checks both fields, then posts them as "tele" and "content". The server reply arrives in the
 * handler, which shows success and finishes on result 1, or shows a failure toast otherwise.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.Patern;
import com.velvovex.util.StatusBarUtil;

import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class FeedBackAcitivity extends Activity{

	private TextView tv_back;
	private TextView tv_send;
	private EditText iv_content;
	private EditText iv_phone;
	private String content;
	private String phone;
	private Handler handler;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.feedback);
		init();
		MyApp.getInstance().addActivity(this);
	}
	private void init() {

		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONObject jsonObject = (JSONObject)msg.obj;
				try {
					// Only result 1 counts as success. Any other value keeps the screen open, so
					// the text can be sent again.
					if (jsonObject.getInt("result")==1) {
						Toast.makeText(FeedBackAcitivity.this, "提交成功", Toast.LENGTH_SHORT).show();
						finish();
					}else {
						Toast.makeText(FeedBackAcitivity.this, "提交失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
				}
			}
		};

		tv_back = (TextView)findViewById(R.id.tv_back);
		tv_send = (TextView)findViewById(R.id.tv_send);
		iv_content = (EditText)findViewById(R.id.et_content);
		iv_phone = (EditText)findViewById(R.id.et_phone);

		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				content = iv_content.getText().toString();
				phone = iv_phone.getText().toString();
				// Both fields must be non-empty; whitespace-only text passes this check.
				if("".equals(phone)||"".equals(content))
				{
					Toast.makeText(FeedBackAcitivity.this, "内容或联系方式为空", Toast.LENGTH_SHORT).show();
				}else{
					// A non-empty but badly formed number stops here with a toast, and no request
					// is sent.
					if(Patern.isMobileNO(phone))
					{
						JSONObject data = new JSONObject();
						try {
							data.put("tele",phone);
							data.put("content", content);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						VolleyNet.loadRequest(FeedBackAcitivity.this, handler, data, Action.FEEDBACK);

					}else{
						Toast.makeText(FeedBackAcitivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
	}
}
