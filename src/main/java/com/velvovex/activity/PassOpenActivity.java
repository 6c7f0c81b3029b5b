/*
 * Shows a door passcode and builds it in one of two ways, chosen by the stored "passType"
 * preference. For type "11", a popup collects start and end times and an optional use count;
 * getCode sends them as a "getNumPass" request, and the handler shows the returned code and saves
 * it through PassNumDao. For any other type, makePass builds the code locally with PZSecertJar
 * from the stored device, the current minute and the duration index chosen in picker. State is
 * shared through SharedPreferences keys (passType, passAddr, passDevice, passStr, passLong,
 * passId, phone) and through one Handler that receives picker choices and the two network replies
 * by message code.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import com.bigkoo.pickerview.TimePickerView;
import com.velvovex.db.dao.PassNumDao;
import com.velvovex.db.impl.PassNumDaoImpl;
import com.velvovex.domain.NumPass;
import com.velvovex.net.VolleyNet;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.Action;
import com.velvovex.util.DateUtil;
import com.velvovex.util.LogUtil;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.view.CustomProgressOpenSeccess;
import com.velvovex.view.CustomWarnProgress;
import com.sxd.pzsecretjar.PZSecertJar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class PassOpenActivity extends Activity {

	private TextView tv_addr;
	private TextView tv_flag;
	private TextView tv_pass;
	/**
	 * Held so the anonymous listeners and the handler can reach the activity without a qualified
	 * this.
	 */
	private Context context = this;
	private ImageView iv_back;
	private SharedPreferences sp;
	private SinglePicker<String> picker;
	private SinglePicker<String> numPicker;
	private Handler handler;
	private Calendar now;
	private String time;
	/**
	 * Written by makePass for the displayed expiry; getCode and the handler use locals of the same
	 * name instead.
	 */
	private String endTime;
	/**
	 * The code now on screen; an empty value means ll_pass has nothing to copy, and makePass
	 * resets it before each rebuild.
	 */
	private String secert="";
	private LinearLayout ll_pass;
	
	private SimpleDateFormat df;
	private PopupWindow popTime; // 设置时间的弹窗
	private View timeView;
	private TextView tv_pass_start_time, tv_pass_end_time, tv_pass_num, tv_enable_time;
	private ImageView iv_pass_start_time, iv_pass_end_time, iv_pass_num;
	private TimePickerView startpvTime, endpvTime;
	private TextView tv_pass_record;
	private Button bt_visiter_over;
	/**
	 * start and end stay null until the matching time picker fires, and getCode refuses to send
	 * while either is null.
	 */
	private Date start;
	private Date end;
	private PZSecertJar pzJar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.activity_pass_visiter);
		// Inflated before init runs, because init looks up the popup's views inside timeView.
		timeView = LayoutInflater.from(this).inflate(R.layout.num_pass_time, null);
		MyApp.getInstance().addActivity(this);
		init();
	}

	private void init() {
		// Used by both time pickers; substring(0, 16) cuts the 19-character "yyyy-MM-dd HH:mm:ss"
		// text to its first 16 characters, dropping ":ss", and getCode later appends ":00" again.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sp = getSharedPreferences("qingniu", MODE_PRIVATE);
		pzJar=new PZSecertJar();
		tv_addr = (TextView) findViewById(R.id.tv_addr);
		tv_flag = (TextView) findViewById(R.id.tv_flag);
		tv_pass = (TextView) findViewById(R.id.tv_pass);
		tv_pass_record = (TextView) findViewById(R.id.tv_pass_record);
		tv_enable_time = (TextView) findViewById(R.id.tv_enable_time);
		ll_pass = (LinearLayout) findViewById(R.id.ll_pass);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		tv_pass_start_time = (TextView) timeView.findViewById(R.id.tv_pass_start_time);
		tv_pass_end_time = (TextView) timeView.findViewById(R.id.tv_pass_end_time);
		tv_pass_num = (TextView) timeView.findViewById(R.id.tv_pass_num);
		iv_pass_start_time = (ImageView) timeView.findViewById(R.id.iv_pass_start_time);
		iv_pass_end_time = (ImageView) timeView.findViewById(R.id.iv_pass_end_time);
		iv_pass_num = (ImageView) timeView.findViewById(R.id.iv_pass_num);
		bt_visiter_over = (Button) timeView.findViewById(R.id.bt_visiter_over);

		popTime = new PopupWindow(this);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度
		// The popup takes eight ninths of the screen width, for example 960 px on a 1080 px
		// screen.
		popTime.setWidth(width * 8 / 9);
		// Neither focusable nor outside-touchable, so the popup closes only through tv_flag,
		// bt_visiter_over, makePass or the screen's end.
		popTime.setFocusable(false);
		popTime.setTouchable(true);
		popTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.addr_pop_null));
		popTime.setOutsideTouchable(false);
		// 设置弹窗的高
		popTime.setHeight(LayoutParams.WRAP_CONTENT);

		popTime.setContentView(timeView);

		startpvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {// 选中事件回调
				tv_pass_start_time.setText(sdf.format(date).substring(0, 16));
				start=date;
			}
		}).setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN).build();

		// Both pickers open at the current time, but start and end stay null until the user
		// confirms a choice.
		startpvTime.setDate(Calendar.getInstance());
		endpvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
			@Override
			public void onTimeSelect(Date date, View v) {// 选中事件回调
				tv_pass_end_time.setText(sdf.format(date).substring(0, 16));
				end=date;
			}
		}).setType(TimePickerView.Type.YEAR_MONTH_DAY_HOUR_MIN).build();

		endpvTime.setDate(Calendar.getInstance());
		tv_pass_record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(context, PassRecordActivity.class));
			}
		});
		iv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Must run before the listeners below are used, since they call picker and numPicker, and
		// it needs ll_pass, which is bound above.
		onConstellationPicker();
		
		bt_visiter_over.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes before the request starts so the progress overlay and the
				// result are not hidden behind it.
				if (popTime.isShowing()) {
					popTime.dismiss();
				} 
				getCode();
			}
		});

		iv_pass_num.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				numPicker.show();
			}
		});

		iv_pass_end_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endpvTime.show();
			}
		});

		iv_pass_start_time.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startpvTime.show();
			}
		});

		tv_flag.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String passType = sp.getString("passType", "");
				// With no address type stored there is nothing to configure, so a warning appears
				// and a Timer dismisses it 1000 ms later.
				if (StringUtils.isBlank(passType)) {
					final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(PassOpenActivity.this,
							"未选择开门地址", false, null);
					TimerTask timerTask = new TimerTask() {
						public void run() {
							if (customWarnProgress != null) {
								customWarnProgress.dismiss();
							}
						}
					};
					Timer timer = new Timer();
					timer.schedule(timerTask, 1000);
				} else {
					// Type "11" toggles the time and count popup; every other type opens the
					// duration picker, whose choice rebuilds the code.
					if (passType.equals("11")) {
						if (popTime.isShowing()) {
							popTime.dismiss();
						} else {
							popTime.showAtLocation(v, Gravity.CENTER, 0, -100);
						}

					} else {
						picker.show();
					}

				}
			}

		});

		tv_addr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent().setClass(context, AddrTreeActivity.class));
			}
		});
		// Dispatches on msg.what: 100 rebuilds the local code, 101 shows the chosen use count,
		// GETPASSCODE handles the server code and JURI the permission list; a JSON error in any
		// branch is caught and only printed.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				JSONObject js = (JSONObject) msg.obj;
				System.out.println(">>>>>>" + js);
				try {
					if (msg.what == 100) {
						makePass();
					} else if (msg.what == 101) {
						tv_pass_num.setText(js.getString("passNumStr"));
					} else if (msg.what == Action.GETPASSCODE) {
						LogUtil.log(js+"");
						if (SVProgressHUD.isShowing(context)) {
							SVProgressHUD.dismiss(context);
						}
						// A result of 0 means the device is offline and 1 means success; any other
						// value shows a generic error toast.
						if (js.getInt("result") == 0) {
							Toast.makeText(context, "设备离线", Toast.LENGTH_LONG).show();
						} else if(js.getInt("result") == 1) {
							secert = js.getString("code");
							tv_pass.setText("密码：" + secert);
							PassNumDao passNumDao = new PassNumDaoImpl(context);
							String startTime = tv_pass_start_time.getText().toString();
							String endTime = tv_pass_end_time.getText().toString();
							String num = tv_pass_num.getText().toString();
							NumPass pass = new NumPass();
							pass.setAddr(sp.getString("passAddr", ""));
							pass.setPassId(js.getString("id"));
							// A blank count is stored as the unlimited label, which matches the
							// "0" count that getCode sends in that case.
							if (StringUtils.isBlank(num)) {
								pass.setNum("无限次");
							} else {
								pass.setNum(num);
							}
							pass.setCode(js.getString("code"));
							pass.setStartEndTime(startTime + "~" + endTime);
							passNumDao.insert(pass);
							// A new DAO is created for each successful reply and its Realm is
							// closed as soon as the single insert finishes.
							passNumDao.closeRealm();
						}else{
							Toast.makeText(context, "未知错误", Toast.LENGTH_LONG).show();
						}
						
					

					}else if (msg.what == Action.JURI) {
						if (SVProgressHUD.isShowing(context)) {
							SVProgressHUD.dismiss(context);
						}
						// Result 2 carries the list of devices this phone may use; if the stored
						// passId is not among their "id" values, the stored device, address and
						// duration label are cleared along with the three texts, while passType,
						// passLong and passId keep their values.
						if (js.getInt("result") == 2) {
							JSONArray jsonArray=js.getJSONArray("data");
							LogUtil.log(jsonArray+"");
							boolean has=false;
							String passId = sp.getString("passId", "");
							for(int i=0;i<jsonArray.length();i++){
								JSONObject jsobj=jsonArray.getJSONObject(i);
								if (jsobj.getString("id").equals(passId)) {
									has=true;
									break;
								}
							}
							if (!has) {
								sp.edit().putString("passDevice", "").commit();
								sp.edit().putString("passAddr", "").commit();
								sp.edit().putString("passStr", "").commit();
								tv_addr.setText("");
								tv_flag.setText("");
								tv_pass.setText("");
							}
							
						} else if (js.getInt("result") == Action.NETERRER) {
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(context,
									"网络错误", false, null);
							TimerTask timerTask = new TimerTask() {
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(timerTask, 1000);

						} else {
							// Any result other than 2 or NETERRER is treated as missing Bluetooth
							// permission.
							Toast.makeText(context, "无蓝牙权限，请联系管理员添加权限", Toast.LENGTH_LONG).show();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		// The screen is drawn from stored preferences first, then the permission request is sent;
		// its reply may clear the selection again.
		makePass();
		postData();
	}

	public void onConstellationPicker() {
		// The label order must match the case numbers in makePass's switch, because the picked
		// index is stored as passLong and selects the case there; index 4, two hours, is
		// preselected.
		picker = new SinglePicker<>(this, new String[] { "5分钟", "10分钟", "30分钟", "1小时", "2小时", "4小时", "8小时", "1次" });
		picker.setCanLoop(true);// 不禁用循环
		picker.setTopBackgroundColor(0xFFEEEEEE);
		picker.setTopHeight(50);
		picker.setTopLineColor(0xFF33B5E5);
		picker.setTopLineHeight(1);
		picker.setTitleText("有效时长");
		picker.setTitleTextColor(0xFF999999);
		picker.setTitleTextSize(12);
		picker.setCancelTextColor(0xFF33B5E5);
		picker.setCancelTextSize(13);
		picker.setSubmitTextColor(0xFF33B5E5);
		picker.setSubmitTextSize(13);
		picker.setSelectedTextColor(0xFFEE0000);
		picker.setUnSelectedTextColor(0xFF999999);
		LineConfig config = new LineConfig();
		config.setColor(0xFFEE0000);
		config.setAlpha(140);
		config.setRatio((float) (1.0 / 8.0));
		picker.setLineConfig(config);
		picker.setItemWidth(200);
		picker.setBackgroundColor(0xFFE1E1E1);
		picker.setSelectedIndex(4);
		picker.setOnItemPickListener(new OnItemPickListener<String>() {
			@Override
			public void onItemPicked(int index, String item) {
				try {
					// Both values are committed before message 100 is posted, so the makePass that
					// the handler runs reads the new choice.
					sp.edit().putInt("passLong", index).commit();
					sp.edit().putString("passStr", item).commit();
					Message msg = Message.obtain();
					msg.what = 100;
					JSONObject js = new JSONObject();
					js.put("index", index);
					js.put("name", item);
					msg.obj = js;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		numPicker = new SinglePicker<>(this,
				new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15" });
		numPicker.setCanLoop(true);// 不禁用循环
		numPicker.setTopBackgroundColor(0xFFEEEEEE);
		numPicker.setTopHeight(50);
		numPicker.setTopLineColor(0xFF33B5E5);
		numPicker.setTopLineHeight(1);
		numPicker.setTitleText("有效次数");
		numPicker.setTitleTextColor(0xFF999999);
		numPicker.setTitleTextSize(12);
		numPicker.setCancelTextColor(0xFF33B5E5);
		numPicker.setCancelTextSize(13);
		numPicker.setSubmitTextColor(0xFF33B5E5);
		numPicker.setSubmitTextSize(13);
		numPicker.setSelectedTextColor(0xFFEE0000);
		numPicker.setUnSelectedTextColor(0xFF999999);
		// Shares the divider settings built for the duration picker.
		numPicker.setLineConfig(config);
		numPicker.setItemWidth(200);
		numPicker.setBackgroundColor(0xFFE1E1E1);
		numPicker.setSelectedIndex(0);

		numPicker.setOnItemPickListener(new OnItemPickListener<String>() {
			@Override
			public void onItemPicked(int index, String item) {
				try {
					Message msg = Message.obtain();
					msg.what = 101;
					JSONObject js = new JSONObject();
					js.put("passNumStr", item);
					msg.obj = js;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		ll_pass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies only a non-blank code and confirms with an overlay that a Timer closes
				// after 1000 ms.
				if(!StringUtils.isBlank(secert)){
					ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					cmb.setPrimaryClip(ClipData.newPlainText("Label", secert));
					final CustomProgressOpenSeccess customWarnProgress = CustomProgressOpenSeccess.show(context,
							"密码已复制到剪贴板", false, null);
					TimerTask timerTask = new TimerTask() {
						public void run() {
							if (customWarnProgress != null) {
								customWarnProgress.dismiss();
							}
						}
					};
					Timer timer = new Timer();
					timer.schedule(timerTask, 1000);
				}
				
			}
		});
	}

	private void makePass() {
		String passType = sp.getString("passType", "");
		String passAddr = sp.getString("passAddr", "");
		if (!StringUtils.isBlank(passAddr)) {
			tv_addr.setText(passAddr);
		}
		// Closes the popup and clears the expiry, code and duration texts first so that values
		// from an earlier type or duration do not remain.
		if (popTime.isShowing()) {
			popTime.dismiss();
		}
		tv_enable_time.setText("");
		tv_pass.setText("");
		tv_flag.setText("");

		// For type "11" no code is built locally; it arrives later through getCode, so the record
		// link is shown and secert is emptied.
		if (passType.equals("11")) {
			tv_pass_record.setVisibility(View.VISIBLE);
			secert = "";
		} else {
			tv_pass_record.setVisibility(View.INVISIBLE);
			
			String device = sp.getString("passDevice", "");
			LogUtil.log(device);
			String passStr = sp.getString("passStr", "");
			int passLong = sp.getInt("passLong", 0);
			if (!StringUtils.isBlank(passStr)) {
				tv_flag.setText("有效时长：" + passStr);
			}
			// Without both an address and a duration label the screen stays cleared and no code is
			// built.
			if (StringUtils.isBlank(passAddr) || StringUtils.isBlank(passStr)) {

			} else {
				// The substrings take characters 0-3, 5-6, 8-9, 11-12 and 14-15; for text laid out
				// like "yyyy-MM-dd HH:mm" they join to 12 digits, year through minute, without
				// separators.
				String time = DateUtil.getdate();
				now = Calendar.getInstance();
				secert = "";
				// Each case adds its minutes to now for the displayed expiry and passes the
				// matching SecertModel; for example passLong 3 adds 60 minutes and uses OneHourM.
				// Case 7 has no expiry time and shows the single-use label instead.
				switch (passLong) {
				case 0:
					now.add(Calendar.MINUTE, 5);// 5分钟
					endTime = df.format(now.getTime());
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.FiveMinuteM);
					break;
				case 1:
					now.add(Calendar.MINUTE, 10);// 10分钟
					endTime = df.format(now.getTime());
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.TenMinuteM);
					break;
				case 2:
					now.add(Calendar.MINUTE, 30);// 30分钟
					endTime = df.format(now.getTime());
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.HalfHourM);
					break;
				case 3:
					now.add(Calendar.MINUTE, 60);
					endTime = df.format(now.getTime());
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.OneHourM);
					break;
				case 4:
					now.add(Calendar.MINUTE, 120);
					endTime = df.format(now.getTime());
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.TwoHourM);
					break;
				case 5:
					now.add(Calendar.MINUTE, 240);
					endTime = df.format(now.getTime());
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.FourHourM);
					break;
				case 6:
					now.add(Calendar.MINUTE, 480);
					endTime = df.format(now.getTime());
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.EightHourM);
					break;
				case 7:
					endTime = "1次";
					secert=pzJar.handleModel(device, 
							time.substring(0, 4)+time.substring(5,7)+time.substring(8,10)+time.substring(11,13)+time.substring(14,16), PZSecertJar.SecertModel.OnceM);
					break;
				}
				// An index outside 0 to 7 matches no case, so secert stays empty and endTime keeps
				// its previous value.
				tv_enable_time.setText("有效时间：" + endTime);
				tv_pass.setText("密码：" + secert);

			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Redraws from preferences when the activity comes back, so values changed while it was
		// stopped are shown.
		makePass();
	}

	@Override
	protected void onDestroy() {
		// Dismisses a popup that is still showing before the activity's window goes away.
		if (popTime.isShowing()) {
			popTime.dismiss();
		}
		super.onDestroy();
	}

	private void postData() {
		try {
			// The loading overlay shown here is dismissed in the handler's JURI branch.
			SVProgressHUD.showWithStatus(context, "加载中");
			SharedPreferences sp = getSharedPreferences("qingniu", MODE_PRIVATE);
			JSONObject params = new JSONObject();
			params.put("phone", sp.getString("phone", ""));
			LogUtil.log(params + ">>>>");
			// Sends only the stored phone number, and the reply returns to handler as Action.JURI.
			VolleyNet.newLoadRequest(this, handler, params, Action.JURI, "bleJuri");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void getCode() {
		try {
			String device = sp.getString("passDevice", "");
			String addrId = sp.getString("passAddrId", "");
			String num = tv_pass_num.getText().toString();
			String startTime = tv_pass_start_time.getText().toString();
			String endTime = tv_pass_end_time.getText().toString();
		
			String hexNum;
			// A blank count is sent as "0"; otherwise the count is sent in hex, so "12" becomes
			// "c". The count text is updated even when the checks below stop the request.
			if(StringUtils.isBlank(num)){
				hexNum="0";
				tv_enable_time.setText("次数限制：无限制");
			}else{
				tv_enable_time.setText("次数限制：" + num);
				hexNum = Integer.toHexString(Integer.parseInt(num));
			}
			if(start==null||end==null){
				final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(context,
						"请选择有效时间", false, null);
				TimerTask timerTask = new TimerTask() {
					public void run() {
						if (customWarnProgress != null) {
							customWarnProgress.dismiss();
						}
					}
				};
				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);
				return;
			}
			// Equal start and end times pass this check; only an end earlier than the start is
			// rejected.
			if(end.getTime()-start.getTime()<0){
				final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(context,
						"开始时间不能晚于结束时间", false, null);
				TimerTask timerTask = new TimerTask() {
					public void run() {
						if (customWarnProgress != null) {
							customWarnProgress.dismiss();
						}
					}
				};
				Timer timer = new Timer();
				timer.schedule(timerTask, 1000);
				return;
			}
			tv_flag.setText("有效时间：" + startTime.substring(0, 16) + "~" + endTime.substring(0, 16));
			// Dismissed in the handler's GETPASSCODE branch once the reply arrives.
			SVProgressHUD.showWithStatus(context, "密码生成中");
			SharedPreferences sp = getSharedPreferences("qingniu", MODE_PRIVATE);
			JSONObject params = new JSONObject();
			params.put("phone", sp.getString("phone", ""));
			params.put("device", device);
			params.put("num", hexNum);
			// The pickers' minute-precision text gets ":00" added back so the server receives full
			// seconds.
			params.put("startTime", startTime + ":00");
			params.put("endTime", endTime + ":00");
			params.put("addrId", addrId);
			LogUtil.log(params + ">>>>");
			VolleyNet.newLoadRequest(this, handler, params, Action.GETPASSCODE, "getNumPass");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
