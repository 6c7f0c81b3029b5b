/*
 * Second step of password recovery: reads the SMS code and the new password typed twice, checks
 * them locally, then sends the phone number, the Base64-encoded password and the code to the
 * "updatePass" request through VolleyNet tagged Action.FINDPASS. The phone number comes from the
 * "phone" intent extra set by FindPasswordActivity. The Handler reacts only to FINDPASS messages;
 * each branch closes the progress dialog and shows a message chosen by the reply's "result" code.
 * On success it opens LoginActivity after a two-second delay.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomProgressOpenSeccess;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class FindPasswordNextActivity extends Activity {

	private TextView tv_back;
	private EditText et_password, et_passworded,et_code;
	private Button bt_ensure;
	private String phone, password, passworded,code;
	private Handler handler;
	/**
	 * Progress dialog created on submit; the handler dismisses it in every result branch, and the
	 * null checks cover replies arriving when it was never shown.
	 */
	private CustomProgress progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.find_password_next_activity);
		init();
		MyApp.getInstance().addActivity(this);
	}
	
	private void init(){
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Messages with any other what value are ignored.
				if (msg.what == Action.FINDPASS) {//修改
					JSONObject jo = (JSONObject) msg.obj;
					try {
						// Result codes handled: -1 parameter error, 0 unknown error, 1 success, 2
						// wrong verification code, 3 user does not exist, Action.NETERRER
						// connection failure; anything else falls to the final branch. A missing
						// "result" key throws JSONException after the dialog may still be open.
						if (-1 == jo.getInt("result")) {
							if (progress != null) {
								progress.dismiss();
							}
							final CustomProgressOpenSeccess progressFalse = CustomProgressOpenSeccess.show(FindPasswordNextActivity.this, "参数错误",true, null);	
							TimerTask task5=new TimerTask() {
								@Override
								public void run() {
									if(progressFalse!=null)
									progressFalse.dismiss();
								}
							};
							new Timer().schedule(task5, 2000);
							
						}else if (jo.getInt("result")==0) {
							if (progress != null) {
								progress.dismiss();
							}
							final CustomProgressOpenSeccess progressFalse = CustomProgressOpenSeccess.show(FindPasswordNextActivity.this, "未知错误",true, null);
							TimerTask task5=new TimerTask() {
								@Override
								public void run() {
									if(progressFalse!=null)
									progressFalse.dismiss();
								}
							};
							new Timer().schedule(task5, 2000);
							
						}else if (1==jo.getInt("result")) {
							if (progress != null) {
								progress.dismiss();
							}
							// On success the message stays 2000 ms; the timer task then dismisses
							// it and starts LoginActivity, and this activity itself is not
							// finished here.
							final CustomProgressOpenSeccess progressSeccess = CustomProgressOpenSeccess.show(FindPasswordNextActivity.this, "验证成功，请以新密码登录",true, null);
							TimerTask task2=new TimerTask() {
								@Override
								public void run() {
									if(progressSeccess!=null)
									progressSeccess.dismiss();
									startActivity(new Intent(FindPasswordNextActivity.this, LoginActivity.class));
									
								}
							};
							new Timer().schedule(task2, 2000);
						}else if (2==jo.getInt("result")) {
							if (progress != null) {
								progress.dismiss();
							}
							final CustomProgressOpenSeccess progressFalse = CustomProgressOpenSeccess.show(FindPasswordNextActivity.this, "验证码错误",true, null);
							TimerTask task2=new TimerTask() {
								@Override
								public void run() {
									if(progressFalse!=null)
									progressFalse.dismiss();
								}
							};
							new Timer().schedule(task2, 2000);
						}else if (3==jo.getInt("result")) {
							if (progress != null) {
								progress.dismiss();
							}
							final CustomProgressOpenSeccess progressFalse = CustomProgressOpenSeccess.show(FindPasswordNextActivity.this, "用户不存在",true, null);	
							TimerTask task2=new TimerTask() {
								@Override
								public void run() {
									if(progressFalse!=null)
									progressFalse.dismiss();
								}
							};
							new Timer().schedule(task2, 2000);
						}else if (Action.NETERRER==((JSONObject) msg.obj).getInt("result")) {
								if (progress != null) {
									progress.dismiss();
								}
								final CustomWarnProgress progressFalse2 = CustomWarnProgress.show(FindPasswordNextActivity.this, "网络连接失败",true, null);	
								TimerTask task2=new TimerTask() {			
									@Override
									public void run() {
										if(progressFalse2!=null)
										progressFalse2.dismiss();
									}
								};
								new Timer().schedule(task2, 800);
							}
						else {
							if (progress != null) {
								progress.dismiss();
							}
							final CustomProgressOpenSeccess progressFalse = CustomProgressOpenSeccess.show(FindPasswordNextActivity.this, "修改失败",true, null);
							TimerTask task5=new TimerTask() {
								@Override
								public void run() {
									if(progressFalse!=null)
									progressFalse.dismiss();
								}
							};
							new Timer().schedule(task5, 2000);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		};
		tv_back = (TextView) findViewById(R.id.back);
		et_code = (EditText) findViewById(R.id.et_code);
		et_code.setInputType(InputType.TYPE_CLASS_PHONE);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passworded = (EditText) findViewById(R.id.et_password_ensure);
		bt_ensure = (Button) findViewById(R.id.bt_ensure);
		bt_ensure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read at click time from the launching intent; if the extra is absent this is
				// null, and org.json's put with a null value removes the key, so the request would
				// carry no phone field.
				phone = getIntent().getStringExtra("phone");
				password = et_password.getText().toString();
				passworded = et_passworded.getText().toString();
				code = et_code.getText().toString();
				// Checks run in order: password not empty, at least 6 characters, equal to the
				// confirmation, code not empty. For example "12345" is rejected for length even if
				// the confirmation differs, and an empty confirmation fails the equality check.
				if ("".equals(password)) {
					Toast.makeText(FindPasswordNextActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT).show();
				} else {
					if(password.length()>=6){
					if (password.equals(passworded)) {
						if("".equals(code)){
							Toast.makeText(FindPasswordNextActivity.this, "验证码为空", Toast.LENGTH_SHORT).show();
						}else{
							// The progress dialog is created before the request so the handler has
							// something to dismiss when the reply arrives.
							progress = CustomProgress.show(FindPasswordNextActivity.this, "正在修改密码...", false, null);
							JSONObject jo = new JSONObject();
							try {
								jo.put("phone", phone);
								// Base64.DEFAULT adds a trailing newline, so "abcdef" is sent as
								// "YWJjZGVm" followed by a line break; getBytes uses the platform
								// default charset.
								jo.put("pass", new String(Base64.encode(password.getBytes(), Base64.DEFAULT)));
								jo.put("code", code);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Tagged Action.FINDPASS so the reply reaches the handler branch
							// above.
							VolleyNet.newLoadRequest( FindPasswordNextActivity.this, handler,jo,Action.FINDPASS,"updatePass");		
						}
						
					} else {
						Toast.makeText(FindPasswordNextActivity.this, "密码不一致", Toast.LENGTH_SHORT).show();
					}
					
					}else{
						Toast.makeText(FindPasswordNextActivity.this, "密码小于六位数", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		});
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	
}
