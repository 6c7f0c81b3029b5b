/*
 * Registers a new user against a phone number in two steps: request an SMS verification code, then
 * submit the phone, code and password. Both button listeners copy the form into shared fields and
 * validate them in a fixed order (empty fields, phone format, password length, password
 * confirmation) before calling VolleyNet with the shared handler and an Action code. The handler
 * routes each reply by msg.what and then by the integer "result" in the JSON reply, answering with
 * a toast or a warning dialog that closes itself after a delay. A successful code request locks
 * the code button behind a 120-second TimeCount, and an "already registered" or success reply
 * closes the screen.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.velvovex.util.Patern;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * @description
 *  *判断用户输入的注册信息是否符合标准
 *  * 从而完成用户注册
 *  *
 */
@SuppressLint("HandlerLeak")
public class RegisterActivity extends Activity {
	private EditText et_phone;
	private EditText et_password;
	private EditText et_code;
	/**
	 * Holds the password confirmation, compared with et_password before either request is sent.
	 */
	private EditText et_passworded;
	private TextView tv_clickcode;
	private Button  bt_finish_register;
	private Button bt_clickcode;
	private String phone;
	private String password;
	private String passworded;
	private String code;
	private TextView tv_back;
	/**
	 * Loading dialog shown while a request is in flight; every handler branch except a network
	 * error dismisses it first, so it never outlives the reply.
	 */
	private CustomProgress dialog;
	/**
	 * Created in init before any click can happen, because a successful code reply calls start on
	 * it.
	 */
	private TimeCount counttime;
	private Handler handler;
	/**
	 * Registration body kept across clicks; each put overwrites the same key, so a retry sends the
	 * latest phone, code and password.
	 */
	JSONObject data = new JSONObject();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		// The layout must be set before init, because init looks up every view with findViewById.
		setContentView(R.layout.register_activity);
		init();
		MyApp.getInstance().addActivity(this);
	}
	private void init() {
		// Built in init, which runs from onCreate on the main thread, so handleMessage runs on the
		// UI thread and can touch views; msg.obj is cast to a JSONObject carrying an int "result".
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if(msg.what==Action.NETERRER){
						if(dialog!=null){
							dialog.dismiss();
						}
						final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "网络错误", true, null);
						// Each warning gets its own Timer that dismisses it after 2000 ms; the
						// TimerTask runs on that Timer's thread, not the UI thread.
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								if(customWarnProgress != null)
									customWarnProgress.dismiss();
							}
						};
						Timer timer = new Timer();
						timer.schedule(task, 2000);
					} else if(msg.what==Action.SENDMSM){//发送短信
						if(dialog!=null){
							dialog.dismiss();
						}
						JSONObject object = (JSONObject) msg.obj;
						// getInt throws JSONException if "result" is missing or not numeric; the
						// catch at the end only logs it, and the loading dialog has already been
						// dismissed.
						if(-1==object.getInt("result"))
						{
							Toast.makeText(RegisterActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
							bt_finish_register.setClickable(true);
						}else if(object.getInt("result")==2)
						{
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "您的操作太频繁，请五分钟后再试", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2000);
						}else if(object.getInt("result")==0)
						{
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "未知错误", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2000);
						}else if(object.getInt("result")==1)
						{
							// Disables the code button and starts the countdown so another code
							// cannot be requested for 120 seconds; onFinish re-enables it.
							bt_clickcode.setClickable(false);
							bt_clickcode.setBackgroundResource(R.drawable.shape_findpassword_button_noclick);
							counttime.start();
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "验证码已发送", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2000);
						}else if(3==object.getInt("result")){
							bt_clickcode.setClickable(false);
							bt_clickcode.setBackgroundResource(R.drawable.shape_findpassword_button_noclick);
							counttime.start();
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "该手机号未授权，请联系管理员授权后注册", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2000);
						}else if(Action.NETERRER==(((JSONObject) msg.obj).getInt("result"))){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "网络连接失败", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 800);
						}
					}  else if(msg.what==Action.REGISTER){//注册
						if(dialog!=null){
							dialog.dismiss();
						}
						JSONObject object = (JSONObject) msg.obj;
						// Failure results -4, -1, 0 and 1 re-enable the register button, which the
						// click handler disabled before sending, so the user can correct the form
						// and retry.
						if(-4==object.getInt("result"))
						{
							Toast.makeText(RegisterActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
							bt_finish_register.setClickable(true);
						}
						else if(-1==object.getInt("result"))
						{
							Toast.makeText(RegisterActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
							bt_finish_register.setClickable(true);
						}else if(object.getInt("result")==0)
						{
							Toast.makeText(RegisterActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
							bt_finish_register.setClickable(true);
						}else if(1==object.getInt("result"))
						{
							Toast.makeText(RegisterActivity.this, "管理员未给用户授权，请联系管理员授权", Toast.LENGTH_SHORT).show();
							bt_finish_register.setClickable(true);
						}else if(2==object.getInt("result"))
						{
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "用户已经注册", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
									// Closes the screen after the two-second warning, from the
									// Timer thread, once the dialog is dismissed.
									RegisterActivity.this.finish();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2000);
						}else if(3==object.getInt("result"))
						{
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "注册成功", true, null);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
									RegisterActivity.this.finish();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2000);
						}else if(Action.NETERRER==(((JSONObject) msg.obj).getInt("result"))){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(RegisterActivity.this, "网络连接失败", true, null);
							bt_finish_register.setClickable(true);
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null)
										customWarnProgress.dismiss();
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 800);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// 120000 ms total with a tick every 1000 ms; the first tick shows about 119 seconds
		// because onTick divides the remaining milliseconds by 1000 with integer division.
		counttime = new TimeCount(120000, 1000);
		tv_back = (TextView) findViewById(R.id.tv_back);
		et_phone = (EditText) findViewById(R.id.et_phone);
		// Phone input type brings up a numeric keypad; the code field uses the same type below.
		et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
		et_password = (EditText) findViewById(R.id.et_password);
		et_passworded = (EditText)findViewById(R.id.et_passworded);
		et_code =(EditText)findViewById(R.id.et_code);
		et_code.setInputType(InputType.TYPE_CLASS_PHONE);
		bt_clickcode = (Button) findViewById(R.id.bt_clickcode);
		tv_clickcode=(TextView)findViewById(R.id.tv_codetext);
		bt_finish_register= (Button)findViewById(R.id.bt_register);
		click();
	}
	private void click() {
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
			}
		});
		// Sends a code only after the same checks registration uses, so a user cannot get a code
		// for a form that would fail later.
		bt_clickcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone = et_phone.getText().toString();
				password = et_password.getText().toString();
				passworded = et_passworded.getText().toString();
				// Only phone and password are tested for emptiness here; an empty confirmation
				// falls through to the equality check.
				if("".equals(phone)||"".equals(password))
				{
					Toast.makeText(RegisterActivity.this, "用户名或密码为空", Toast.LENGTH_SHORT).show();
				}else {
					if(Patern.isMobileNO(phone))
						if(password.length()>=6)
							if(password.equals(passworded))
							{
								// A local object that shadows the data field, so the SMS request
								// carries only the phone number.
								JSONObject data = new JSONObject();
								try {
									data.put("phone",phone);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								VolleyNet.smsLoadRequest(RegisterActivity.this,handler,data,Action.SENDMSM);
								// The progress dialog is shown after the request is queued; the
								// handler dismisses it when the SMS reply arrives.
								dialog = CustomProgress.show(RegisterActivity.this, "验证码发送中...", false, null);
							}else
							{
								Toast.makeText(RegisterActivity.this,"密码不一致", Toast.LENGTH_SHORT).show();
							}
						else
						{
							Toast.makeText(RegisterActivity.this,"密码小于六位数", Toast.LENGTH_SHORT).show();
						}
					else if(Patern.isMobileNOTaiWan(phone)){
						if(password.length()>=6) {
							if(!password.equals(passworded))
							{
								Toast.makeText(RegisterActivity.this,"密码不一致", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(RegisterActivity.this,"密码小于六位数", Toast.LENGTH_SHORT).show();
						}
					}
					else {
						Toast.makeText(RegisterActivity.this,"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Validates like the code button and additionally requires a non-empty code before
		// anything is sent.
		bt_finish_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phone = et_phone.getText().toString();
				password = et_password.getText().toString();
				passworded = et_passworded.getText().toString();
				code = et_code.getText().toString();
				if("".equals(phone)||"".equals(password))
				{
					Toast.makeText(RegisterActivity.this,"用户名或密码为空", Toast.LENGTH_SHORT).show();
				}else {
					if(Patern.isMobileNO(phone))
						if(password.length()>=6)
						if(password.equals(passworded))
						{
							if("".equals(code))
							{
								Toast.makeText(RegisterActivity.this,"验证码为空", Toast.LENGTH_SHORT).show();
							}else {
								// Disabled before sending to block duplicate submissions; the
								// handler's failure branches are what make it clickable again.
								bt_finish_register.setClickable(false);
								try {
									data.put("phone",phone);
									data.put("code", code);
									// Base64.DEFAULT wraps its output and ends it with a newline,
									// so "123456" is sent as "MTIzNDU2" followed by a newline;
									// getBytes uses the platform default charset.
									data.put("pass", new String(Base64.encode(password.getBytes(), Base64.DEFAULT)));
									// The reply comes back on the handler with what set to
									// Action.REGISTER, and the last argument names the request
									// "register".
									VolleyNet.newLoadRequest(RegisterActivity.this,handler,data,Action.REGISTER,"register");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								dialog = CustomProgress.show(RegisterActivity.this, "注册中...", false, null);
							}
						}else
						{
							Toast.makeText(RegisterActivity.this,"密码不一致", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(RegisterActivity.this,"密码小于六位数", Toast.LENGTH_SHORT).show();
						}
					else if(Patern.isMobileNOTaiWan(phone))
						if(password.length()>=6)
						if(password.equals(passworded))
						{
							if("".equals(code))
							{
								Toast.makeText(RegisterActivity.this,"验证码为空", Toast.LENGTH_SHORT).show();
							}else {
								bt_finish_register.setClickable(false);
								dialog = CustomProgress.show(RegisterActivity.this, "注册中...", false, null);
							}
							try {
								data.put("phone",phone);
								data.put("password",password);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}else
						{
							Toast.makeText(RegisterActivity.this,"密码不一致", Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(RegisterActivity.this,"密码小于六位数", Toast.LENGTH_SHORT).show();
						}
					else {
						Toast.makeText(RegisterActivity.this,"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/* 定义一个倒计时的内部类 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Restores the prompt text, clickability and normal background that the handler
			// changed when the code was sent.
			tv_clickcode.setText("请点击获取验证码");
			bt_clickcode.setClickable(true);
			bt_clickcode.setBackgroundResource(R.drawable.select_getcode_button);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Example: with 45300 ms left the text shows 45 seconds, because integer division
			// drops the remainder.
			tv_clickcode.setText("如果未收到验证码，请在"+(millisUntilFinished / 1000)+"秒后重试");
		}
	}
}
