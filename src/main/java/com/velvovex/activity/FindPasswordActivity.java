/*
 * First step of password recovery: the user types a phone number, and the send button checks it
 * and asks VolleyNet for an SMS code, with the reply coming back to this activity's Handler as a
 * message tagged Action.SENDMSM or Action.NETERRER. The handler closes the progress dialog and
 * branches on the JSON "result" code. On 1 it shows the next button, locks the send button and
 * starts a 120-second countdown that unlocks it again. The next button passes the stored phone
 * number on to FindPasswordNextActivity. init builds the handler and the countdown before click()
 * attaches listeners, so both exist before any request can start.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.Patern;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class FindPasswordActivity extends Activity {

	private TextView back;
	private EditText et_phone;
	private Button bt_send,bt_next;
	private final int CODE = 0x0001,TRUECODE=0x0002,FALSECODE=0x0003,GETERROR = 0x0005;
	/**
	 * Progress dialog shown while a code request is pending; it stays null until the first send,
	 * which is why the handler checks it before dismissing.
	 */
	private CustomProgress mialog;
	/**
	 * Captured when the send button is clicked and reused by the next button, so the next screen
	 * receives the number last submitted, not whatever is in the field at that moment.
	 */
	private String phone;
	private Handler handler;
	private Conuttime counttime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.find_password_activity);
		init();
		MyApp.getInstance().addActivity(this);
	}
	
	private void init(){
		// The no-argument Handler binds to the looper of the thread running init, here the main
		// thread, so handleMessage can touch views directly.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				JSONObject jo;
				try {
					 // Transport failure: the pending dialog is closed and a warning stays for
					 // 2000 ms, closed by a one-shot Timer task.
					 if (msg.what ==Action.NETERRER) {
						 if (mialog != null) {
								mialog.dismiss();
							}
						
						final CustomWarnProgress progressFalse = CustomWarnProgress.show(FindPasswordActivity.this, "网络错误",true, null);	
						TimerTask task2=new TimerTask() {
							
							@Override
							public void run() {
								if(progressFalse!=null)
								progressFalse.dismiss();
							}
						};
						new Timer().schedule(task2, 2000);
					 }
					else if(msg.what ==Action.SENDMSM){
						if (mialog != null) {
							mialog.dismiss();
						}
						jo = (JSONObject) msg.obj;
						// Result codes: -1 shows a parameter-error toast and re-enables sending, 2
						// warns about too many attempts, 0 reports an unknown error, and 1 means
						// the code was sent; a missing "result" key throws JSONException, which
						// the catch below only logs.
						if (-1 == jo.getInt("result")) {
							Toast.makeText(FindPasswordActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
							bt_send.setClickable(true);
						}else if (jo.getInt("result")==2) {
							final CustomWarnProgress progress5 = CustomWarnProgress.show(FindPasswordActivity.this, "您的操作太频繁，请五分钟后再试", true, null);
							TimerTask task5=new TimerTask() {
								@Override
								public void run() {
									if(progress5!=null)
									progress5.dismiss();
								}
							};
							new Timer().schedule(task5, 2000);
						}
						else if (jo.getInt("result")==0) {
								final CustomWarnProgress progress5 = CustomWarnProgress.show(FindPasswordActivity.this, "未知错误", true, null);
								TimerTask task5=new TimerTask() {
									@Override
									public void run() {
										if(progress5!=null)
										progress5.dismiss();
									}
								};
								new Timer().schedule(task5, 2000);
						}
					  else if (jo.getInt("result")==1) {
							// Success path: reveal the next step, block resends and swap in the
							// disabled background, then start the countdown, whose onFinish undoes
							// the last two steps.
							bt_next.setVisibility(View.VISIBLE);
							bt_send.setClickable(false);
							bt_send.setBackgroundResource(R.drawable.shape_findpassword_button_noclick);
							counttime.start();
							final CustomWarnProgress progress2 = CustomWarnProgress.show(FindPasswordActivity.this, "验证码已发送",true, null);	
							TimerTask task=new TimerTask() {
								
								@Override
								public void run() {
									if(progress2!=null)
									progress2.dismiss();
								}
							};
							new Timer().schedule(task, 2000);
						}
				  
					  else if (Action.NETERRER==((JSONObject) msg.obj).getInt("result")) {
							final CustomWarnProgress progress5 = CustomWarnProgress.show(FindPasswordActivity.this, "网络连接失败", true, null);
							TimerTask task5=new TimerTask() {
								@Override
								public void run() {
									if(progress5!=null)
									progress5.dismiss();
								}
							};
							new Timer().schedule(task5, 800);
						}
					}

					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Counts 120000 ms in 1000 ms ticks; onTick's integer division turns, for example, 119500
		// ms into a label showing 119 seconds.
		counttime = new Conuttime(120000, 1000);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		bt_send = (Button) findViewById(R.id.bt_send);
		bt_next = (Button) findViewById(R.id.bt_next);
		back = (TextView) findViewById(R.id.back);
		click();
	}
	
	private void click(){
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phone = et_phone.getText().toString();
				// The empty check comes first so a blank field gets its own message instead of
				// failing the Patern.isMobileNO test.
				if ("".equals(phone)) {
					Toast.makeText(FindPasswordActivity.this, "手机号为空", Toast.LENGTH_SHORT).show();
				}else if(Patern.isMobileNO(phone)){
					
					JSONObject jo = new JSONObject();
					try {
						jo.put("phone", phone);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// The request is tagged with Action.SENDMSM so its reply reaches the SENDMSM
					// branch of the handler.
					VolleyNet.smsLoadRequest(FindPasswordActivity.this, handler, jo, Action.SENDMSM);
					mialog = CustomProgress.show(FindPasswordActivity.this, "验证码发送中...", false, null);
					
				}else
				{
					Toast.makeText(FindPasswordActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// This button becomes visible only after a result of 1, so phone already holds a number
		// the server accepted.
		bt_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("phone", phone);
				intent.setClass(FindPasswordActivity.this, FindPasswordNextActivity.class);
				startActivity(intent);
			}
		});
	}
	
	
	/**
	 * Countdown that drives the send button label while resending is blocked and restores the
	 * button when it runs out.
	 */
	class Conuttime extends CountDownTimer{

		public Conuttime(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the label, clickability and normal background that the success branch
			// changed.
			bt_send.setText("发送");
			bt_send.setClickable(true);
			bt_send.setBackgroundResource(R.drawable.select_getcode_button);
		}

		@Override
		public void onTick(long millisUntilFinished ) {
			bt_send.setText(millisUntilFinished/1000 + "秒后重试");
		}
		
	}
	
}
