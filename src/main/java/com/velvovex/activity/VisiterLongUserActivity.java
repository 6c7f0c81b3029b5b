/*
 * Screen where a user picks one or more door addresses and, if the last one has a lift, a set of
 * floors, then shows a QR code in a popup. Address and floor choices return through
 * onActivityResult, which passes them to the main-thread handler as message 1 or 2. The handler
 * turns them into the qrControl and qrLiftFloor fields. The code button joins those fields with
 * the first address's pass, card and key into a QR string stamped five minutes ahead, and saves
 * its two halves in shared preferences. Every five minutes a scheduled task sends REFRESH, and the
 * handler, like onWindowFocusChanged, redraws the code from the saved halves with a fresh stamp.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.velvovex.domain.QRAddr;
import com.velvovex.util.BitmapTwo;
import com.velvovex.util.LiftUtil;
import com.velvovex.util.LogUtil;
import com.velvovex.util.QRCode;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.TwoByTohexstring;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;
import com.umeng.socialize.UMShareListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class VisiterLongUserActivity extends Activity{
	/**
	 * Created in init on the main thread, so its handleMessage may touch views; onActivityResult
	 * and the scheduled runnable both reach the UI only through it.
	 */
	private Handler handler;
	/**
	 * view is the activity's content; qrview is inflated separately and becomes the popup's
	 * content, so the QR image and both close controls are looked up in it, not in the activity
	 * layout.
	 */
	private View view,qrview;
	private Runnable runnable;
	private ImageView iv_back,iv_backpop;
	private LinearLayout ll_floor;
	private SharedPreferences sp;
	private TimePickerDialog timePicker;
	private TimePickerDialog.OnTimeSetListener timePickerListener;
	private DatePickerDialog datePicker;
	private int year, month,day;
	private DatePickerDialog.OnDateSetListener datePickerListener;
	private String time = null;
	private String dateTime = null;
	private String dateHour = null;
	private String weixinDateTime = null;
	DisplayMetrics dm;
	private int index = -1;
	private CustomProgress progress;
	public final int REQUEST = 2;
	public final int REQUESTFLOOR = 3;
	private ArrayList<QRAddr> datas = new ArrayList<QRAddr>();
	private PopupWindow popHour;
	private TextView tv_addr,tv_floor,iv_zhuan;
	/**
	 * qrPass, qrCard and qrKey come from the first selected address; qrControl stays null until
	 * the first address result arrives, and the code button treats null as nothing chosen yet.
	 */
	private String qrPass = null, qrCard = null, qrControl = null, qrKey = null, qrDate = null, pushTime;
	private String qrOrder = "000001";
	private String qrLiftId = null, qrFloor = null;
	private Button bt_code;
	/**
	 * lift_floor and addr are non-null only when the last selected address has a lift, and the
	 * floor row needs both. qrLiftFloor is null while a floor must still be picked, or fourteen
	 * zeros when no lift applies.
	 */
	private String lift_floor =null,addr=null,qrLiftFloor = null;
	private String phone;
	private ImageView iv_qr;
	private Bitmap bitmap;
	JSONObject data = new JSONObject();
	/**
	 * Replaced with a new executor after every shutdown, because a shut-down executor rejects any
	 * task scheduled later.
	 */
	private ScheduledThreadPoolExecutor schedule;
	private CustomProgress dialog;
	/**
	 * Counts how often the saved code was restored on focus, so the restore runs at most once per
	 * activity instance.
	 */
	private int showNum = 0;
	private final int REFRESH = 111;
	private UMShareListener umShareListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		view = LayoutInflater.from(this).inflate(R.layout.activity_long_visiter, null);
		setContentView(view);
		qrview = LayoutInflater.from(this).inflate(R.layout.long_qr_code, null);
		// init must run before listener, because the listeners use views and fields that init
		// sets.
		init();
		listener();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		LogUtil.log(hasFocus+"");
		// The check runs on every focus gain until a code has been saved, because showNum only
		// grows inside the inner branch.
		if (hasFocus&&showNum<1) {
			// "qrStr" is the default returned when no code has been saved yet, so an equal value
			// means there is nothing to restore.
			String qrStart = sp.getString("qrStrStart","qrStr");
			String qrEnd = sp.getString("qrStrEnd","qrStr");
			if (!qrStart.equals("qrStr")){
				Calendar calendar=Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 5);
				// The stamp is now plus five minutes. The substrings keep yy, MM, dd, HH and mm of
				// the yyyy-MM-dd HH:mm:ss text, giving ten digits placed between the saved start
				// and end halves.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String nowTime = dateFormat.format(calendar.getTime());
				LogUtil.log(nowTime);
				String longQR = LiftUtil.createLong(qrStart, nowTime.substring(2, 4) + nowTime.substring(5, 7) + nowTime.substring(8, 10) + nowTime.substring(11, 13) + nowTime.substring(14, 16), qrEnd);
				Bitmap background = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
				// The QR side is two thirds of the background width and is centred on it: for a
				// 300 by 450 background the code is 200 square, drawn at x 50 and y (450-200)/2 =
				// 125.
				Bitmap bm = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),  QRCode.createQRImage(longQR, background.getWidth() * 2 / 3, background.getWidth() * 2 / 3), background.getWidth() / 6, (background.getHeight() - background.getWidth() * 2 / 3) / 2,dm.widthPixels,dm.heightPixels);
				iv_qr.setImageBitmap(bm);
				popHour.showAtLocation(view, Gravity.CENTER, 0, dm.heightPixels/25);
				showNum ++;
				// The first refresh waits five minutes because a fresh code was just drawn.
				schedule.scheduleAtFixedRate(runnable, 5,5, TimeUnit.MINUTES);
			}
		}
	}
	private void init(){
		phone = UserUtil.getPhones(this);
		dm = new DisplayMetrics();
		sp = getSharedPreferences("qingniu",Activity.MODE_PRIVATE);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		iv_back = (ImageView)findViewById(R.id.iv_back);
		bt_code = (Button)findViewById(R.id.bt_code);
		tv_addr = (TextView)findViewById(R.id.tv_addr);
		iv_qr = (ImageView)qrview.findViewById(R.id.iv_qr);
		iv_backpop = (ImageView)qrview.findViewById(R.id.iv_backpop);
		iv_zhuan = (TextView)qrview.findViewById(R.id.iv_zhuan);
		ll_floor = (LinearLayout)findViewById(R.id.ll_floor);
		tv_floor = (TextView)findViewById(R.id.tv_floor);
		schedule = new ScheduledThreadPoolExecutor(5);
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		calendar.setTime(new Date());
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Message 1 follows an address result. It rebuilds the address text, the JSON
					// list, the lift state and qrControl from the flagged entries of datas.
					if(msg.what == 1){
						data = new JSONObject();
						JSONArray js = new JSONArray();
						qrControl = "";
						String groupControl = "000000";
						StringBuffer qrVal = null;
						ArrayList<QRAddr> dataL = new ArrayList<QRAddr>();
						int controlCount = 0;
						String addrStr = "";
						int count = 0;
						// The loop starts at 1, so element 0 of datas never joins the selection.
						for(int i = 1;i<datas.size();i++){
							if(datas.get(i).getFlag() == 1){
								count++;
								// Only the first flagged address supplies the pass, card and key;
								// later ones add only their text and their control group.
								if(count==1){
									addrStr = count+"."+datas.get(i).getVillage()+datas.get(i).getBuilding()+datas.get(i).getUnit();
									qrPass = datas.get(i).getQr_pass();
									qrCard = datas.get(i).getQr_card();
									qrKey = datas.get(i).getQr_key();
								}else{
									addrStr += "\n"+count+"."+datas.get(i).getVillage()+datas.get(i).getBuilding()+datas.get(i).getUnit();
								}
								JSONObject jo = new JSONObject();
								jo.put("city", datas.get(i).getCity());
								jo.put("area", datas.get(i).getArea());
								jo.put("village",datas.get(i).getVillage());
								jo.put("building", datas.get(i).getBuilding());
								jo.put("unit", datas.get(i).getUnit());
								jo.put("phone",phone);
								js.put(jo);
								dataL.add(datas.get(i));
							}
						}
						tv_addr.setText(addrStr);
						data.put("data", js);
						//最后一个地址带电梯时显示楼层选择
						if(!dataL.get(dataL.size()-1).getLift_id().equals("000000")){
							qrLiftId = dataL.get(dataL.size()-1).getLift_id();
							ll_floor.setVisibility(View.VISIBLE);
							lift_floor = dataL.get(dataL.size()-1).getQr_floor();
							addr = dataL.get(dataL.size()-1).getBuilding()+dataL.get(dataL.size()-1).getUnit();
							qrLiftFloor = null;
							tv_floor.setText("请选择楼层");
						}else{
							ll_floor.setVisibility(View.GONE);
							lift_floor = null;
							addr = null;
							qrLiftFloor = "00000000000000";
							qrLiftId = null;
						}
						//添加qrControl基站
						if(!dataL.get(dataL.size()-1).getLift_id().equals("000000")){
							// With a lift the last address is left out of the groups, so the last
							// handled entry sits at size-2, which the size==i+2 tests detect.
							for(int i = 0;i<dataL.size()-1;i++){
								if(groupControl.equals("000000")){
									if(dataL.size()==i+2){
										groupControl = dataL.get(i).getQr_control();
										qrVal = new StringBuffer("0000");
										controlCount ++; 
										// The mask is set from the right: id 1 marks position 3,
										// id 2 position 2, id 3 position 1 and id 4 position 0;
										// any other id leaves the mask unchanged.
										switch (dataL.get(i).getQr_id()) {
										case 1:
											qrVal.replace(3, 4, "1");
											break;
										case 2:
											qrVal.replace(2, 3, "1");
											break;
										case 3:
											qrVal.replace(1, 2, "1");
											break;
										case 4:
											qrVal.replace(0, 1, "1");
											break;
										default:
											break;
										}
										qrControl = groupControl + qrVal;
									}else{
										groupControl = dataL.get(i).getQr_control();
										qrVal = new StringBuffer("0000");
										controlCount ++; 
										switch (dataL.get(i).getQr_id()) {
										case 1:
											qrVal.replace(3, 4, "1");
											break;
										case 2:
											qrVal.replace(2, 3, "1");
											break;
										case 3:
											qrVal.replace(1, 2, "1");
											break;
										case 4:
											qrVal.replace(0, 1, "1");
											break;
										default:
											break;
										}
									}
								}else{
									// A new control value closes the current group by appending it
									// before a fresh mask starts; when this is also the last
									// entry, the new group is appended at once as well.
									if(!dataL.get(i).getQr_control().equals(groupControl)){
										if(dataL.size()==i+2){
											qrControl = qrControl + groupControl + qrVal.toString();
											groupControl = dataL.get(i).getQr_control();
											qrVal = new StringBuffer("0000");
											controlCount ++;  
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
											qrControl = qrControl + groupControl + qrVal.toString();
										}else{
											qrControl = qrControl + groupControl + qrVal.toString();
											groupControl = dataL.get(i).getQr_control();
											qrVal = new StringBuffer("0000");
											controlCount ++;  
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
										}
									}else{
										// The last entry of an unchanged group only adds its bit,
										// then appends the whole group.
										if(dataL.size()==i+2){
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
											qrControl = qrControl + groupControl + qrVal.toString();
										}else{
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
									}
								}
								}
							}
							// Ten zeros are added for each group short of four; with no group, as
							// when only the lift address was chosen, all forty are zeros. Four or
							// more groups get no padding.
							switch (controlCount) {
							case 0:
								qrControl = qrControl + "0000000000000000000000000000000000000000";
								break;
							case 1:
								qrControl = qrControl +"000000000000000000000000000000";
								break;
							case 2:
								qrControl = qrControl + "00000000000000000000";
								break;
							case 3:
								qrControl = qrControl + "0000000000";
								break;
							default:
								break;
							}
						}else{
							// Without a lift every selected address joins a group, so the last
							// entry is found by size==i+1.
							for(int i = 0;i<dataL.size();i++){
								if(groupControl.equals("000000")){
									if(dataL.size()==i+1){
										groupControl = dataL.get(i).getQr_control();
										qrVal = new StringBuffer("0000");
										controlCount ++; 
										switch (dataL.get(i).getQr_id()) {
										case 1:
											qrVal.replace(3, 4, "1");
											break;
										case 2:
											qrVal.replace(2, 3, "1");
											break;
										case 3:
											qrVal.replace(1, 2, "1");
											break;
										case 4:
											qrVal.replace(0, 1, "1");
											break;
										default:
											break;
										}
										qrControl = groupControl + qrVal;
									}else{
										groupControl = dataL.get(i).getQr_control();
										qrVal = new StringBuffer("0000");
										controlCount ++;  
										switch (dataL.get(i).getQr_id()) {
										case 1:
											qrVal.replace(3, 4, "1");
											break;
										case 2:
											qrVal.replace(2, 3, "1");
											break;
										case 3:
											qrVal.replace(1, 2, "1");
											break;
										case 4:
											qrVal.replace(0, 1, "1");
											break;
										default:
											break;
										}
									}
								}else{
									if(!dataL.get(i).getQr_control().equals(groupControl)){
										if(dataL.size()==i+1){
											qrControl = qrControl + groupControl + qrVal.toString();
											groupControl = dataL.get(i).getQr_control();
											qrVal = new StringBuffer("0000");
											controlCount ++;  
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
											qrControl = qrControl + groupControl + qrVal.toString();
										}else{
											qrControl = qrControl + groupControl + qrVal.toString();
											groupControl = dataL.get(i).getQr_control();
											qrVal = new StringBuffer("0000");
											controlCount ++;  
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
										}
									}else{
										if(dataL.size()==i+1){
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
											qrControl = qrControl + groupControl + qrVal.toString();
										}else{
											switch (dataL.get(i).getQr_id()) {
											case 1:
												qrVal.replace(3, 4, "1");
												break;
											case 2:
												qrVal.replace(2, 3, "1");
												break;
											case 3:
												qrVal.replace(1, 2, "1");
												break;
											case 4:
												qrVal.replace(0, 1, "1");
												break;
											default:
												break;
											}
									}
								}
								}
							}
							switch (controlCount) {
							case 1:
								qrControl = qrControl + "000000000000000000000000000000";
								break;
							case 2:
								qrControl = qrControl + "00000000000000000000";
								break;
							case 3:
								qrControl = qrControl + "0000000000";
								break;
							default:
								break;
							}
						}
					}else if(msg.what == 2){
						// Message 2 follows a floor result. Each zero prepends 0 and any other
						// value prepends 1 and adds a label, so [0,3,5] gives bits 110 and a label
						// listing floors 3 and 5, with the first element as the rightmost bit.
						JSONArray ja = new JSONArray(qrFloor);
						String str = "";
						String qrFloorLift = "";
						for(int i = 0;i<ja.length();i++){
							if(ja.getInt(i)==0){qrFloorLift = "0" + qrFloorLift;}else{
								qrFloorLift = "1" + qrFloorLift;
								if("".equals(str)){
									str = ja.getString(i)+"楼";
								}else{
									str = str+","+ja.getString(i)+"楼" ;
								}
							}
						}
						tv_floor.setText(str);
						// The lift id is followed by the bit string after
						// TwoByTohexstring.Tohexstring converts it.
						qrLiftFloor = qrLiftId + TwoByTohexstring.Tohexstring(qrFloorLift);
					}else if(msg.what == REFRESH){
						// Refresh ticks arrive whether or not the popup is up, for example right
						// after onRestart, and only redraw while it is shown.
						if (popHour.isShowing()) {
							String qrStart = sp.getString("qrStrStart","qrStr");
							String qrEnd = sp.getString("qrStrEnd","qrStr");
							Calendar calendar=Calendar.getInstance();
							calendar.add(Calendar.MINUTE, 5);
							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String nowTime = dateFormat.format(calendar.getTime());
							String longQR = LiftUtil.createLong(qrStart, nowTime.substring(2, 4) + nowTime.substring(5, 7) + nowTime.substring(8, 10) + nowTime.substring(11, 13) + nowTime.substring(14, 16), qrEnd);
							Bitmap background = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
							Bitmap bm = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),  QRCode.createQRImage(longQR, background.getWidth() * 2 / 3, background.getWidth() * 2 / 3), background.getWidth() / 6, (background.getHeight() - background.getWidth() * 2 / 3) / 2,dm.widthPixels,dm.heightPixels);
							iv_qr.setImageBitmap(bm);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Runs on an executor thread, so it only posts REFRESH and leaves drawing to the handler.
		runnable = new Runnable() {
			public void run() {
				handler.sendEmptyMessage(REFRESH);
			}
		};
		popHour = new PopupWindow(this);
		popHour.setWidth(LayoutParams.FILL_PARENT);
		// The popup covers 24/25 of the screen height; the y offset of heightPixels/25 used with
		// showAtLocation shifts it down from centre.
		popHour.setHeight(dm.heightPixels*24/25);
		popHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.visiter_hour_shape));
		popHour.setFocusable(true);
		popHour.setAnimationStyle(R.style.Popup);
		popHour.setOutsideTouchable(true);
		popHour.setContentView(qrview);
		popHour.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				// Shutdown drops the periodic refresh; a new executor is needed so the next
				// scheduleAtFixedRate is accepted.
				schedule.shutdown();
				schedule = new ScheduledThreadPoolExecutor(5);
			}
		});
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Stops refresh ticks while the activity is hidden.
		schedule.shutdown();
		schedule = new ScheduledThreadPoolExecutor(5);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Initial delay 0 sends a refresh at once; each restart adds one periodic task to the
		// fresh executor.
		schedule.scheduleAtFixedRate(runnable, 0,5, TimeUnit.MINUTES);
	}
	private void listener(){
		tv_floor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Both values exist only when the last selected address has a lift, so the click
				// does nothing otherwise.
				if (lift_floor != null&&addr!=null) {
					Intent intent = new Intent();
					intent.setClass(VisiterLongUserActivity.this, SelectFloorActivity.class);
					intent.putExtra("addr",addr);
					intent.putExtra("data", lift_floor);
					startActivityForResult(intent,REQUESTFLOOR);
				}
			}
		});
		iv_backpop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (popHour.isShowing()) {
					popHour.dismiss();
				}
			}
		});
		iv_zhuan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (popHour.isShowing()) {
					popHour.dismiss();
				}
			}
		});
		bt_code.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Checks run in order: no address yet, then a lift floor still missing, and only
				// then is a code built.
				if(qrControl == null){
					final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterLongUserActivity.this, "未选择开门地址", false, null);
					final Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							if (customWarnProgress != null) {
								customWarnProgress.dismiss();
							}
							timer.cancel();
						}
					};
					// The warning closes itself after 500 ms, and the timer cancels its own
					// thread.
					timer.schedule(task, 500);
				} else if(qrLiftFloor == null && qrLiftId != null){
					final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterLongUserActivity.this, "未选择楼层", false, null);
					final Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							if (customWarnProgress != null) {
								customWarnProgress.dismiss();
							}
							timer.cancel();
						}
					};
					timer.schedule(task, 500);
				} else{
					Calendar calendar=Calendar.getInstance();
					calendar.add(Calendar.MINUTE, 5);
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String nowTime = dateFormat.format(calendar.getTime());
					// The button toggles the popup: a second press while it is shown just closes
					// it, which also stops the refresh.
					if (popHour.isShowing()) {
						popHour.dismiss();
					}else{
						// The time slot uses the same ten-digit format as the restore and refresh
						// paths.
						String qr = LiftUtil.create(qrPass, qrCard, qrControl, qrKey, nowTime.substring(2, 4) + nowTime.substring(5, 7) + nowTime.substring(8, 10) + nowTime.substring(11, 13) + nowTime.substring(14, 16), "01", qrOrder, qrLiftFloor, "20");
						// The halves around the timestamp are saved so later redraws can rebuild
						// the same code with LiftUtil.createLong and only a new time.
						sp.edit().putString("qrStrStart", qrPass + qrCard + qrControl + qrKey).commit();
						sp.edit().putString("qrStrEnd", "01" + qrOrder + qrLiftFloor + "20").commit();
						Bitmap background = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
						Bitmap bm = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),  QRCode.createQRImage(qr, background.getWidth() * 2 / 3, background.getWidth() * 2 / 3), background.getWidth() / 6, (background.getHeight() - background.getWidth() * 2 / 3) / 2,dm.widthPixels,dm.heightPixels);
						iv_qr.setImageBitmap(bm);
						popHour.showAtLocation(v, Gravity.CENTER, 0, dm.heightPixels/25);
						schedule.scheduleAtFixedRate(runnable, 5,5, TimeUnit.MINUTES);
						// A second, larger image with the code at five sixths of the width is kept
						// in the bitmap field: for a 300 wide background the code is 250 square at
						// x 25.
						bitmap = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),  QRCode.createQRImage(qr, background.getWidth() * 5 / 6, background.getWidth() * 5 / 6), background.getWidth() / 12, (background.getHeight() - background.getWidth() * 5 / 6) / 2,dm.widthPixels,dm.heightPixels);
					}
				}
			}
		});
		iv_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				VisiterLongUserActivity.this.finish();
			}
		});
		tv_addr.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(VisiterLongUserActivity.this,QRSelectAddrAcitivity.class);
				// The full list, including any previous flags, goes to the picker, which returns
				// it with result code 1.
				intent.putExtra("data",datas);
				startActivityForResult(intent, REQUEST);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The switch is on resultCode, not requestCode: 1 carries the address list and 2 the floor
		// JSON, and each code is reused as the handler's message number.
		switch (resultCode) {
		case 1:
			datas = (ArrayList<QRAddr>) data.getSerializableExtra("data"); 
			handler.sendEmptyMessage(resultCode);
			break;
		case 2:
			qrFloor = data.getStringExtra("data");
			handler.sendEmptyMessage(resultCode);
			break;
		default:
			break;
		}
	}
}
