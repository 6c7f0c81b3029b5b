/*
 * Runs the home screen of a door-access app. A shake or a tap on the key icon checks the stored
 * access period for the selected address, then either asks the server to activate access or passes
 * the stored card number and Bluetooth name to a TraditionOpenDoor session. Results from that
 * session and from the server requests arrive as Messages on one Handler, which dispatches on
 * msg.what, shows a short-lived dialog and writes the outcome to the local SQLite database
 * "qingniu". The volatile flag gates open attempts: it is set before a session starts and cleared
 * by a timer after the session's result dialog. onCreate must inflate the popup and menu views and
 * run init, which builds the handler, adapters and popups, before the other setup methods that use
 * them.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.example.door.TraditionListener;
import com.example.door.TraditionOpenDoor;
import com.velvovex.activity.NoticeActivity.Notice;
import com.velvovex.adapter.GridViewAdapter;
import com.velvovex.adapter.PopAddrAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.interfaces.AddrSelectListener;
import com.velvovex.interfaces.DownLoadImgListener;
import com.velvovex.interfaces.PostImgListener;
import com.velvovex.interfaces.UpdateNameListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.net.Xutilnet;
import com.velvovex.service.DownloadService;
import com.velvovex.service.MyReceiver;
import com.velvovex.slidingmenu.SlidingMenu;
import com.velvovex.util.Action;
import com.velvovex.util.BackgroundDark;
import com.velvovex.util.GetPhone;
import com.velvovex.util.GetRoundBitmapUtil;
import com.velvovex.util.GetUser;
import com.velvovex.util.MyApp;
import com.velvovex.util.SDCardUtil;
import com.velvovex.util.ShakeListener;
import com.velvovex.util.ShakeListener.OnShakeListener;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomProgressOpenSeccess;
import com.velvovex.view.CustomProgressText;
import com.velvovex.view.CustomWarnProgress;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * Single activity that owns every view, popup, dialog and callback on the main screen, and routes
 * all asynchronous results through its handler field.
 */
public class MainSPPActivity extends Activity{

	private SlidingMenu  menu ;
	private LinearLayout ll_select_village,
	ll_click_open,ll_select_addr,ll_parking,ll_clear_cache,
	ll_addr,ll_openRecord,ll_exit,ll_about_us;
	private ImageView iv_sliding,iv_addr,iv_key,iv_user_img,iv_run,iv_run1,iv_run2;
	private PopupWindow pop,popAddr,exitpop;
	private TextView tv_addr,secondOpen,cancel,et_name,ensure ,tv_calcel;
	private ListView popListview;
	private PopAddrAdapter popAdapter;
	private GridView gv_self;
	
	private FrameLayout fl_update;
	private View slidingView,popAddrView,popview,exitview;
	/**
	 * Rows shown in the address popup, replaced by showVillage each time the popup opens; list
	 * positions index into it, so it must stay the same array that the adapter was given.
	 */
	private JSONArray addrData = new JSONArray();
	private SharedPreferences sp;
	private TraditionOpenDoor opendooraction;
	private String[] stringtext;
	private int[] drawableimg;
	
	/**
	 * Local message codes for the handler. Server results arrive on the same handler with Action
	 * codes, and the if/else chain takes the first match, so these values must not collide with
	 * those codes.
	 */
	private static int SELECT_ADDR = 100,NOFIND_BLUETOOTH = 101
					,ONFINISH = 102,BLUETOOTHNAME_SIZE_NOT_THE_SAME = 103
					,CARD_NUM_SIZE_NOT_THE_SAME = 104,BLUETOOTH_NOENABLE = 105
					,NOLINK = 106;
	
	/**
	 * Shared "yyyy-MM-dd HH:mm:ss" format, used both to parse a stored use_time and to stamp open
	 * records, so both sides use the same text layout.
	 */
	private SimpleDateFormat sdf;
	
	/**
	 * uniquekey comes from the telephony device id and phone from the stored user; both are sent
	 * with every activation request as key_id and phone.
	 */
	private String uniquekey,phone;

	/**
	 * Progress dialog for activation requests; each response branch dismisses it if it exists.
	 */
	private CustomProgress opendoor;
	
	private GridViewAdapter gvAdapter;
	
	private BluetoothAdapter adapter;
	
	private Handler handler;
	
	/**
	 * Progress dialog for a door-open attempt; it is reused through show() once created, and every
	 * session callback dismisses it.
	 */
	private CustomProgress openProgress;
	private CustomProgressOpenSeccess customWarnProgressSuccess;
	
	/**
	 * True while an open attempt is in progress, so repeated shakes or taps are ignored. It is
	 * volatile because TimerTask threads write false to it.
	 */
	private volatile boolean flag = false;
	
	/**
	 * Shake sound and door-opened sound, both loaded in init.
	 */
	private MediaPlayer yaoyiyao = null,kaimen = null ;
	
	/**
	 * Static so the double-back-press window holds across instances; a timer resets it after 2000
	 * ms.
	 */
	private static Boolean isExit = false; 
	
	/**
	 * Order matters. The views inflated here are searched by init, init creates popAddr, handler
	 * and gvAdapter, and setSlidingView, setlistener and getNotice all use those objects.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		slidingView = LayoutInflater.from(this).inflate(R.layout.sliding_menu, null);
		popAddrView = LayoutInflater.from(this).inflate(R.layout.pop_addr, null);;
		popview = LayoutInflater.from(this).inflate(R.layout.opendoor, null);;
		exitview = LayoutInflater.from(this).inflate(R.layout.exit, null);
		// init must run before setSlidingView, because the sliding menu's click handler dismisses
		// popAddr and judgeUserImgExist posts to handler.
		init();
		setSlidingView();
		setlistener();
		setNew();
		getNotice();
		// Registers the activity with the app-wide list, so that MyApp.exit() in exitBy2Click can
		// close it.
		MyApp.getInstance().addActivity(this);
	}
	
	
	/**
	 * Wires every listener and static callback. It also creates opendooraction, which the shake
	 * and key handlers read later; any shake or tap arrives after onCreate returns, by which point
	 * the field is set.
	 */
	private void setlistener() {
		//创建震动监听
	    final ShakeListener shakeListener = new ShakeListener(this);
		// Shake entry point, with the same decision tree as the key icon plus the shake sound.
		// With adapter on: activate, report expiry or open. With adapter off: the same tree unless
		// the close_bluetooth preference is set, in which case only a warning is shown.
		shakeListener.setOnShakeListener(new OnShakeListener() {
			@Override
			public void onShake() {
				// The close_shake preference turns shake-to-open off entirely; the default is
				// false, so shaking works until the user disables it.
				if(!sp.getBoolean("close_shake", false)){
					// A null adapter, meaning the device has no Bluetooth, counts as disabled and
					// falls to the close_bluetooth branch below.
					if(adapter!=null&&adapter.isEnabled()){
						try {
							// use_time for the current address is the access expiry. updateusetime
							// clears it, which leads to re-activation here, and updateusetimes
							// stamps it with the current time, which makes the next check report
							// expiry.
							String  state = new GetPhone().getUse_time(MainSPPActivity.this);
							// An empty or null use_time means this address has never been
							// activated, so the address fields plus key_id and phone are sent as a
							// FIRSTOPEN request instead of opening the door.
							if(TextUtils.isEmpty(state)){
								try {
									String city = new GetPhone().getCity(MainSPPActivity.this);
									String area = new GetPhone().getArea(MainSPPActivity.this);
									String village = new GetPhone().getVillage(MainSPPActivity.this);
									String building = new GetPhone().getBuilding(MainSPPActivity.this);
									String unit = new GetPhone().getUnit(MainSPPActivity.this);
									JSONObject data = new JSONObject();
									data.put("city", city);
									data.put("area", area);
									data.put("village", village);
									data.put("building", building);
									data.put("unit", unit);
									data.put("key_id", uniquekey);
									data.put("phone", phone);
									// The reply comes back to handler as Action.FIRSTOPEN. That
									// branch saves the card data and, if no attempt is running,
									// starts opening straight away.
									VolleyNet.loadRequestAction(MainSPPActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
									opendoor = CustomProgress.show(MainSPPActivity.this, "正在开通中", false, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else{
								Date nowDate = new Date();
								// If use_time does not match sdf, ParseException skips the attempt
								// entirely and is only printed.
								Date date = sdf.parse(state);
								// after() is strict, so the door still opens at the exact expiry
								// instant and is refused from the next millisecond on.
								if(nowDate.after(date)){
									Toast.makeText(MainSPPActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
								}else{
									// Set before the session starts. Only a session result in
									// handler (ONFINISH or one of the failure codes) resets it,
									// 500 ms after the dialog appears.
									if(!flag){
										flag= true;
										if(openProgress!=null){
											openProgress.show();
										}else{
											openProgress = CustomProgress.show(MainSPPActivity.this, "正在开门", false, null);
										}
										
										// Card number and Bluetooth name are read from the stored
										// address row that FIRSTOPEN, SECONEDOPEN or OPENDOORPOST
										// saved through insertdata.
										final String card_num = new GetPhone().getCard_num(MainSPPActivity.this);
										final String bluetooth_name = new GetPhone().getBluetooth_name(MainSPPActivity.this);
										// run() is called directly rather than start(), so the
										// session is configured and onStart() returns before the
										// shake sound below begins.
										new Thread(new Runnable() {
											@Override
											public void run() {
												opendooraction.setBluetooth_name(bluetooth_name);
												opendooraction.setCard_num(card_num);
												opendooraction.setStopTime(8000);
												opendooraction.onStart();
											}
										}).run();
										// The shake sound plays only when an attempt actually
										// starts, not when the attempt is refused as expired or
										// already running.
										yaoyiyao.start();
									}
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}else{
						// With Bluetooth off, the open flow still runs unless close_bluetooth is
						// set. A failure to enable it surfaces later as the BLUETOOTH_NOENABLE
						// callback.
						if(!sp.getBoolean("close_bluetooth", false)){
							try {
								String  state = new GetPhone().getUse_time(MainSPPActivity.this);
								if(TextUtils.isEmpty(state)){
									try {
										String city = new GetPhone().getCity(MainSPPActivity.this);
										String area = new GetPhone().getArea(MainSPPActivity.this);
										String village = new GetPhone().getVillage(MainSPPActivity.this);
										String building = new GetPhone().getBuilding(MainSPPActivity.this);
										String unit = new GetPhone().getUnit(MainSPPActivity.this);
										JSONObject data = new JSONObject();
										data.put("city", city);
										data.put("area", area);
										data.put("village", village);
										data.put("building", building);
										data.put("unit", unit);
										data.put("key_id", uniquekey);
										data.put("phone", phone);
										VolleyNet.loadRequestAction(MainSPPActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
										opendoor = CustomProgress.show(MainSPPActivity.this, "正在开通中", false, null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else{
									
									Date nowDate = new Date();
									Date date = sdf.parse(state);
									if(nowDate.after(date)){
										Toast.makeText(MainSPPActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
									}else{
										if(!flag){
											flag= true;
											if(openProgress!=null){
												openProgress.show();
											}else{
												openProgress = CustomProgress.show(MainSPPActivity.this, "正在开门", false, null);
											}
											
											final String card_num = new GetPhone().getCard_num(MainSPPActivity.this);
											final String bluetooth_name = new GetPhone().getBluetooth_name(MainSPPActivity.this);
											new Thread(new Runnable() {
												@Override
												public void run() {
													opendooraction.setBluetooth_name(bluetooth_name);
													opendooraction.setCard_num(card_num);
													opendooraction.setStopTime(8000);
													opendooraction.onStart();
												}
											}).run();
											yaoyiyao.start();
										}
									}
								}
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}else{
							//蓝牙未开启
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "蓝牙未开启", false, null); 
							// The warning closes 500 ms after it is shown. This path never touches
							// flag, because no session was started.
							TimerTask task = new TimerTask(){
							 @Override  
								public void run() {  
									if(customWarnProgress!=null)
									customWarnProgress.dismiss();
								}  
							}; 
							Timer timer = new Timer();
						     timer.schedule(task, 500);
						}
					}
				}
			}
		});
		
		// Toggles the address popup. Opening it reloads the rows from the database first, so the
		// list reflects any address added elsewhere.
		ll_select_addr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					if(!popAddr.isShowing()){
						showVillage();
						// Shown at the top of the window, 128 px down from the top edge, with the
						// rest of the screen dimmed to half brightness.
						popAddr.showAtLocation(v, Gravity.TOP, 0, 128);
						iv_addr.setBackgroundResource(R.mipmap.addr_select_top);
						BackgroundDark.setBackgroundViewDark(0.5f, MainSPPActivity.this);
					}else{
						popAddr.dismiss();
						BackgroundDark.setBackgroundViewDark(1f, MainSPPActivity.this);
					}
			}
		
		});
		
		// Runs however the popup closes, including outside touches and the sliding-menu button, so
		// the arrow icon and brightness are always restored.
		popAddr.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				iv_addr.setBackgroundResource(R.mipmap.addr_select);
				BackgroundDark.setBackgroundViewDark(1f, MainSPPActivity.this);
			}
		});
		
		// Selecting a row makes that address current for the user, then refreshes the title from
		// the database.
		popListview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// showVillage stores id as a string; JSONObject.getInt converts numeric
					// strings. A non-numeric id throws, is caught below, and leaves the popup
					// open.
					updateVillage(addrData.getJSONObject(position).getInt("id"));
					tv_addr.setText(new GetPhone().getVillages(MainSPPActivity.this));
					popAddr.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Static hook called after an address is chosen elsewhere. It goes through handler so the
		// refresh runs in SELECT_ADDR on the thread that created handler.
		SelectAddrActivity.setAddrSelectListener(new AddrSelectListener() {
			@Override
			public void addrSelectListener() {
				handler.sendEmptyMessage(SELECT_ADDR);
			}
		});
		
		// Re-activation from the popup: the same request body as a first activation, but tagged
		// SECONEDOPEN, so the reply only saves data and does not open the door.
		secondOpen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String city = new GetPhone().getCity(MainSPPActivity.this);
					String area = new GetPhone().getArea(MainSPPActivity.this);
					String village = new GetPhone().getVillage(MainSPPActivity.this);
					String building = new GetPhone().getBuilding(MainSPPActivity.this);
					String unit = new GetPhone().getUnit(MainSPPActivity.this);
					JSONObject data = new JSONObject();
					data.put("city", city);
					data.put("area", area);
					data.put("village", village);
					data.put("building", building);
					data.put("unit", unit);
					data.put("key_id", uniquekey);
					data.put("phone", phone);
					VolleyNet.loadRequestAction(MainSPPActivity.this, handler, data, Action.OPENDOOR, Action.SECONEDOPEN);
					pop.dismiss();
					opendoor = CustomProgress.show(MainSPPActivity.this, "正在开通中", false, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// Closes the re-activation popup; its dismiss listener restores the screen brightness.
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		// Same decision tree as the shake handler, but the close_shake preference is not checked
		// and no sound is played.
		iv_key.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or disabled adapter falls through to the close_bluetooth check, exactly
				// as in the shake handler.
				if(adapter!=null&&adapter.isEnabled()){
					try {
						String  state = new GetPhone().getUse_time(MainSPPActivity.this);
						if(TextUtils.isEmpty(state)){
							try {
								String city = new GetPhone().getCity(MainSPPActivity.this);
								String area = new GetPhone().getArea(MainSPPActivity.this);
								String village = new GetPhone().getVillage(MainSPPActivity.this);
								String building = new GetPhone().getBuilding(MainSPPActivity.this);
								String unit = new GetPhone().getUnit(MainSPPActivity.this);
								JSONObject data = new JSONObject();
								data.put("city", city);
								data.put("area", area);
								data.put("village", village);
								data.put("building", building);
								data.put("unit", unit);
								data.put("key_id", uniquekey);
								data.put("phone", phone);
								VolleyNet.loadRequestAction(MainSPPActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
								opendoor = CustomProgress.show(MainSPPActivity.this, "正在开通中", false, null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else{
							Date nowDate = new Date();
							Date date = sdf.parse(state);
							if(nowDate.after(date)){
								Toast.makeText(MainSPPActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
							}else{
								// Shares flag with the shake handler, so a tap during a
								// shake-started attempt is ignored.
								if(!flag){
									flag= true;
									if(openProgress!=null){
										openProgress.show();
									}else{
										openProgress = CustomProgress.show(MainSPPActivity.this, "正在开门", false, null);
									}
									
									final String card_num = new GetPhone().getCard_num(MainSPPActivity.this);
									final String bluetooth_name = new GetPhone().getBluetooth_name(MainSPPActivity.this);
									new Thread(new Runnable() {
										@Override
										public void run() {
											opendooraction.setBluetooth_name(bluetooth_name);
											opendooraction.setCard_num(card_num);
											opendooraction.setStopTime(8000);
											opendooraction.onStart();
										}
									}).run();
								}
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}else{
					// With the preference off, the flow continues without Bluetooth being enabled
					// first, exactly as the shake path does.
					if(!sp.getBoolean("close_bluetooth", false)){
						try {
							String  state = new GetPhone().getUse_time(MainSPPActivity.this);
							if(TextUtils.isEmpty(state)){
								try {
									String city = new GetPhone().getCity(MainSPPActivity.this);
									String area = new GetPhone().getArea(MainSPPActivity.this);
									String village = new GetPhone().getVillage(MainSPPActivity.this);
									String building = new GetPhone().getBuilding(MainSPPActivity.this);
									String unit = new GetPhone().getUnit(MainSPPActivity.this);
									JSONObject data = new JSONObject();
									data.put("city", city);
									data.put("area", area);
									data.put("village", village);
									data.put("building", building);
									data.put("unit", unit);
									data.put("key_id", uniquekey);
									data.put("phone", phone);
									VolleyNet.loadRequestAction(MainSPPActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
									opendoor = CustomProgress.show(MainSPPActivity.this, "正在开通中", false, null);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}else{
								
								Date nowDate = new Date();
								Date date = sdf.parse(state);
								if(nowDate.after(date)){
									Toast.makeText(MainSPPActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
								}else{
									if(!flag){
										flag= true;
										if(openProgress!=null){
											openProgress.show();
										}else{
											openProgress = CustomProgress.show(MainSPPActivity.this, "正在开门", false, null);
										}
										
										final String card_num = new GetPhone().getCard_num(MainSPPActivity.this);
										final String bluetooth_name = new GetPhone().getBluetooth_name(MainSPPActivity.this);
										new Thread(new Runnable() {
											@Override
											public void run() {
												opendooraction.setBluetooth_name(bluetooth_name);
												opendooraction.setCard_num(card_num);
												opendooraction.setStopTime(8000);
												opendooraction.onStart();
											}
										}).run();
									}
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}else{
						//蓝牙未开启
						final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "蓝牙未开启", false, null); 
						TimerTask task = new TimerTask(){
						 @Override  
							public void run() {  
								if(customWarnProgress!=null)
								customWarnProgress.dismiss();
							}  
						}; 
						Timer timer = new Timer();
					     timer.schedule(task, 500);
					}
				}
			}
		});
		
		// Confirming the exit dialog finishes this screen and returns to LoginActivity.
		ensure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitpop.dismiss();
				finish();
				startActivity(new Intent().setClass(MainSPPActivity.this, LoginActivity.class));
			}
		});
		
		tv_calcel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitpop.dismiss();
			}
		});
		
		// The session reports back only through these callbacks, and each one posts a message code
		// to handler, which does the dialog and flag handling.
		opendooraction = new TraditionOpenDoor(MainSPPActivity.this);
		opendooraction.setTraditionListener(new TraditionListener() {
			
			@Override
			public void NoLink() {
				handler.sendEmptyMessage(NOLINK);
			}
			
			@Override
			public void NoFind() {
				handler.sendEmptyMessage(NOFIND_BLUETOOTH);
			}
			
			// Success path, in order: optional door sound (close_opendoor_audio preference),
			// upload of the open record (reply is POSTRECORD), an OPENDOORPOST request to refresh
			// the stored card data, then ONFINISH for the UI.
			@Override
			public void Finish() {
				//每次开门成功后，判断是否需要播放开门的声音
				if(!sp.getBoolean("close_opendoor_audio", false)){
					kaimen.start();
				}
				//开门成功后，上传开门记录
				postRecord();
				// If building this request fails, the exception is printed and ONFINISH is still
				// sent, so flag is still reset.
				try {
					String city = new GetPhone().getCity(MainSPPActivity.this);
					String area = new GetPhone().getArea(MainSPPActivity.this);
					String village = new GetPhone().getVillage(MainSPPActivity.this);
					String building = new GetPhone().getBuilding(MainSPPActivity.this);
					String unit = new GetPhone().getUnit(MainSPPActivity.this);
					JSONObject data = new JSONObject();
					data.put("city", city);
					data.put("area", area);
					data.put("village", village);
					data.put("building", building);
					data.put("unit", unit);
					data.put("key_id", uniquekey);
					data.put("phone", phone);
					VolleyNet.loadRequestAction(MainSPPActivity.this, handler, data, Action.OPENDOOR, Action.OPENDOORPOST);
				} catch (Exception e) {
					e.printStackTrace();
				}
					// Sent last, so the success dialog and the flag reset follow both requests
					// being issued.
					handler.sendEmptyMessage(ONFINISH);
			}
			
			@Override
			public void BluetoothNameSizeNotTheSame() {
				handler.sendEmptyMessage(BLUETOOTHNAME_SIZE_NOT_THE_SAME);
			}

			@Override
			public void Card_numSizeNotTheSame() {
				handler.sendEmptyMessage(CARD_NUM_SIZE_NOT_THE_SAME);
			}

			@Override
			public void BluetoothNoEnable() {
				handler.sendEmptyMessage(BLUETOOTH_NOENABLE);
			}
		});
		
		// Static hook used after the profile screen saves; it rereads the stored name into the
		// side menu.
		UpdateImgNameActivity.setUpdateNameListener(new UpdateNameListener() {
			@Override
			public void updateName() {
				et_name.setText(new GetPhone().getName(MainSPPActivity.this));
			}
		});
		
		// Called by DownloadService when the avatar file is written. The path is stored with falg
		// 1, so later launches decode the local file in judgeUserImgExist instead of asking the
		// server.
		DownloadService.setDownLoadImgListener(new DownLoadImgListener() {
			@Override
			public void downLoadFinish(String path) {
				Log.i("tag", ">>>>>>>"+path + Thread.currentThread().getName());
				// Stored before decoding, so a file that fails to decode is still recorded as
				// present.
				insertlocal(path);
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				bitmap = GetRoundBitmapUtil.GetRoundedCornerBitmap(bitmap);
				iv_user_img.setImageBitmap(bitmap);
			}
		});
		
		// After an avatar upload, the new image URL is requested (USERIMGURL); its reply starts
		// the download whose finish callback is registered above.
		Xutilnet.setPostImgListener(new PostImgListener() {
			@Override
			public void postImgFinish() {
				JSONObject data = new JSONObject();
				try {
					data.put("phone", phone);
				} catch (Exception e) {
					e.printStackTrace();
				}
				VolleyNet.loadRequest(MainSPPActivity.this, handler, data, Action.USERIMGURL);
			}
		});
		
	}
	/**
	 * Loads preferences, sounds, device identity and views, builds the grid, the handler and the
	 * popups (via setView). It must run before anything reads handler, gvAdapter or popAddr.
	 */
	@SuppressLint("SimpleDateFormat")
	private void init() {
		// Null on devices without Bluetooth; every caller checks for null before calling
		// isEnabled().
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Holds the user toggles close_shake, close_bluetooth and close_opendoor_audio, each
		// treated as false when absent.
		sp = getSharedPreferences("qingniu1", Context.MODE_PRIVATE);
		yaoyiyao = new MediaPlayer();
		yaoyiyao = MediaPlayer.create(this, R.raw.yaoyiyao);
		kaimen  = new MediaPlayer();
		kaimen = MediaPlayer.create(this, R.raw.kaimen);
		tv_calcel = (TextView) exitview.findViewById(R.id.tv_cancel);
		ensure = (TextView) exitview.findViewById(R.id.tv_ensure);
		secondOpen = (TextView) popview.findViewById(R.id.second_open);
		cancel = (TextView) popview.findViewById(R.id.cancels);
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		iv_key = (ImageView) findViewById(R.id.iv_key);
		TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		// Sent as key_id in every activation request.
		uniquekey = TelephonyMgr.getDeviceId();
		phone = new GetPhone().getPhone(this);
		iv_addr = (ImageView) findViewById(R.id.iv_addr);
		tv_addr = (TextView) findViewById(R.id.tv_addr);
		ll_select_addr = (LinearLayout) findViewById(R.id.ll_select_addr);
		iv_sliding = (ImageView) findViewById(R.id.iv_sliding);
		popListview = (ListView) popAddrView.findViewById(R.id.lv_village_list);
		iv_run = (ImageView) findViewById(R.id.run);
		iv_run1 = (ImageView) findViewById(R.id.run1);
		iv_run2 = (ImageView) findViewById(R.id.run2);
		
		// The three animated images use a linear interpolator, so they move at constant speed
		// rather than easing in and out.
		Animation animationa = AnimationUtils.loadAnimation(MainSPPActivity.this, R.anim.image_key);
		animationa.setInterpolator(new LinearInterpolator());
		Animation animationa1 = AnimationUtils.loadAnimation(MainSPPActivity.this, R.anim.image_key1);
		animationa1.setInterpolator(new LinearInterpolator());
		Animation animationa2 = AnimationUtils.loadAnimation(MainSPPActivity.this, R.anim.image_key2);
		animationa2.setInterpolator(new LinearInterpolator());
		
		iv_run.startAnimation(animationa);
		iv_run1.startAnimation(animationa1);
		iv_run2.startAnimation(animationa2);
		
		// Labels and icons are parallel arrays; index i in each is grid cell i, and the item click
		// handler below relies on this order.
		stringtext = new String[]{"公告","报修","号码通","代收快递","物品租借","论坛","生活缴费","访客","更多"};
		drawableimg = new int[]{R.mipmap.mainactivity_gonggao,R.mipmap.mainactivity_baoxiu,R.mipmap.mainactivity_haomatong,
								R.mipmap.mainactivity_kuaidi,R.mipmap.mainactivity_wupinzujie,R.mipmap.mainactivity_linlibangzu,
								R.mipmap.mainactivity_shenghoujiaofei,R.mipmap.mainactivity_fangke,R.mipmap.mainactivity_more};
		gv_self = (GridView) findViewById(R.id.gv_self);
		// The adapter also holds the badge counts that getNotice and the NoticeActivity hook set.
		gvAdapter = new GridViewAdapter(drawableimg,stringtext, this ,gv_self);
		gv_self.setAdapter(gvAdapter);
		gv_self.setSelector(R.drawable.select_gridview);//选中样式
		
		// Created during onCreate, so handleMessage runs on the main thread, and every callback
		// and server reply changes the UI through it. Any exception in a branch, such as a
		// ClassCastException on msg.obj or a missing JSON key, is caught and printed at the end.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					// Door opened: the progress dialog is swapped for the success dialog, which is
					// reused if already built.
					if(msg.what==ONFINISH){
									if(openProgress!=null){
										openProgress.dismiss();
									}
									if(customWarnProgressSuccess!=null){
										customWarnProgressSuccess.show();
									}else{
										 customWarnProgressSuccess = CustomProgressOpenSeccess.show(MainSPPActivity.this, "开门成功", false, null);
									}
									// 500 ms later the dialog closes and flag resets, so a new
									// attempt is possible about half a second after a result.
									TimerTask task = new TimerTask(){  
										 @Override  
											public void run() {  
												if(customWarnProgressSuccess!=null){
													customWarnProgressSuccess.dismiss();
													// flag is reset only inside the null check; the
													// dialog was just assigned above, so in practice it
													// is non-null here.
													flag = false;
												}
											}  
										}; 
										Timer timer = new Timer();
										timer.schedule(task, 500); 
									
					}else if(msg.what==NOLINK){
									// Connection failed: same 500 ms warning-then-reset pattern as
									// the other failure codes.
									if(openProgress!=null){
										openProgress.dismiss();
									}
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "设备连接失败", false, null); 
									TimerTask task = new TimerTask(){  
										 @Override  
											public void run() {  
												if(customWarnProgress!=null){
													customWarnProgress.dismiss();
													flag = false;
												}
											}  
										}; 
										Timer timer = new Timer();
										timer.schedule(task, 500); 
									
					}else if(msg.what==NOFIND_BLUETOOTH){
									// Device not found: warning, then flag reset after 500 ms.
									if(openProgress!=null){
										openProgress.dismiss();
									}
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "未发现设备,请重试", false, null); 
									TimerTask task = new TimerTask(){  
										 @Override  
											public void run() {  
												if(customWarnProgress!=null){
													customWarnProgress.dismiss();
													flag = false;
												}
											}  
										}; 
										Timer timer = new Timer();
										timer.schedule(task, 500); 
					}else if(msg.what==CARD_NUM_SIZE_NOT_THE_SAME){
						// Card-number mismatch reported by the session; the warning shows a fixed
						// code text.
						if(openProgress!=null){
							openProgress.dismiss();
						}
						final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "errer401", false, null); 
						TimerTask task = new TimerTask(){  
							 @Override  
								public void run() {  
									if(customWarnProgress!=null)
									{
										customWarnProgress.dismiss();
										flag = false;
									}
								}  
							}; 
							Timer timer = new Timer();
							timer.schedule(task, 500); 
					}else if(msg.what==BLUETOOTHNAME_SIZE_NOT_THE_SAME){
						// Bluetooth-name mismatch reported by the session; the warning shows a
						// fixed code text.
						if(openProgress!=null){
							openProgress.dismiss();
						}
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "errer400", false, null); 
							TimerTask task = new TimerTask(){  
								 @Override  
								public void run() {  
									if(customWarnProgress!=null)
									{
										customWarnProgress.dismiss();
										flag = false;
									}
									}  
								}; 
							Timer timer = new Timer();
							timer.schedule(task, 500); 
					}else if(msg.what==BLUETOOTH_NOENABLE){
						// The session could not enable Bluetooth; the warning asks the user to
						// check app permissions.
						if(openProgress!=null){
							openProgress.dismiss();
						}
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "蓝牙启动失败，检查程序权限", false, null); 
							TimerTask task = new TimerTask(){  
								 @Override  
								public void run() {  
									if(customWarnProgress!=null)
									{
										customWarnProgress.dismiss();
										flag = false;
									}
									}  
								}; 	
							Timer timer = new Timer();
							timer.schedule(task, 500); 
					} else if(msg.what==SELECT_ADDR){
							// After an address change elsewhere, the title, the cached phone and
							// the menu name are reread from the database.
							tv_addr.setText(new GetPhone().getVillages(MainSPPActivity.this));
							phone = new GetPhone().getPhone(MainSPPActivity.this);
							et_name.setText(new GetPhone().getName(MainSPPActivity.this));
					}else if(msg.what==Action.SECONEDOPEN){
								// Reply to re-activation. result 0 means bound to another phone, 1
								// means activated, -1 means the period is over, and
								// Action.NETERRER means a network failure; other values only close
								// the progress dialog.
								if(opendoor!=null){
								opendoor.dismiss();
								}
								JSONObject data = (JSONObject) msg.obj;
								// Clearing use_time makes the next shake or tap send a FIRSTOPEN
								// request again rather than try the door.
								if(data.getInt("result")==0){
									updateusetime();
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "已绑定其它手机，联系物业重新开通", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
								}else if(data.getInt("result")==1){
									// Saves card number, Bluetooth name and use_time for the
									// current address and marks it status 1.
									insertdata(data.getJSONObject("data"));
									final CustomProgressText customWarnProgress = CustomProgressText.show(MainSPPActivity.this, "开通成功", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
								}else if(data.getInt("result")==-1){
									// Stamps use_time with the current time, so the next local
									// check finds now after that time and refuses with the expiry
									// message.
									updateusetimes();
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "门禁期限已过，联系物业重新开通", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
								}else if(data.getInt("result")==Action.NETERRER){
									// Network error: only a warning is shown; the stored address
									// row is left as it was.
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "网络连接出错", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
								}
					}else if(msg.what==Action.OPENDOORPOST){
								// Reply to the post-open refresh sent from Finish. result 1
								// silently refreshes the stored card data; 0 and -1 apply the same
								// clear or stamp as the re-activation reply.
								if(opendoor!=null){
								opendoor.dismiss();
								}
								JSONObject data = (JSONObject) msg.obj;
								System.out.println(">>>>>>>>"+data);
								// Printed reply is for debugging; the dialog then shows for 800
								// ms.
								if(data.getInt("result")==0){
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "已绑定其它手机，联系物业重新开通", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
								    updateusetime();
								}else if(data.getInt("result")==1){
									insertdata(data.getJSONObject("data"));
								}else if(data.getInt("result")==-1){
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "门禁期限已过，联系物业重新开通", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
									updateusetimes();
								}
					}else if(msg.what==Action.FIRSTOPEN){
								// Reply to a first activation. Unlike SECONEDOPEN, success here
								// goes straight on to opening the door.
								if(opendoor!=null){
								opendoor.dismiss();
								}
								JSONObject data = (JSONObject) msg.obj;
								if(data.getInt("result")==0){
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "已绑定其它手机，联系物业重新开通", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
									updateusetime();
								}else if(data.getInt("result")==1){
									//开通后进行开门,保存开门数据
									insertdata(data.getJSONObject("data"));
									// Opens only if no attempt is running; the progress dialog is
									// created fresh, not reused.
									if(!flag){
										flag= true;
										openProgress = CustomProgress.show(MainSPPActivity.this, "正在开门", false, null);
										final String card_num = new GetPhone().getCard_num(MainSPPActivity.this);
										final String bluetooth_name = new GetPhone().getBluetooth_name(MainSPPActivity.this);
										new Thread(new Runnable() {
											@Override
											public void run() {
												opendooraction.setBluetooth_name(bluetooth_name);
												opendooraction.setCard_num(card_num);
												opendooraction.setStopTime(8000);
												opendooraction.onStart();
											}
										}).run();
								}
								}else if(data.getInt("result")==-1){
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "门禁期限已过，联系物业重新开通", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
									updateusetimes();
								}else if(data.getInt("result")==Action.NETERRER){
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainSPPActivity.this, "网络连接出错", false, null);
									TimerTask task = new TimerTask(){  
										 @Override  
										public void run() {  
											if(customWarnProgress!=null)
											customWarnProgress.dismiss();
										}  
									}; 
									Timer timer = new Timer();
								    timer.schedule(task, 800);
								}
					}else if(Action.USERIMGURL==msg.what){
						//返回的是图片地址，下载图片后再展示
						try {
							// The reply carries the image URL as the first element of data. It is
							// stored in user.img before result is checked, so it is saved even
							// when result is not 1.
							JSONObject imgdata = (JSONObject) msg.obj;
							String url = imgdata.getJSONArray("data").getString(0);
							//存放地址
							insertimg(url);
							if(1==imgdata.getInt("result")){
								Intent in = new Intent(MainSPPActivity.this, DownloadService.class);
								// The target is the SD path plus the URL's last segment, including
								// the slash: a URL ending in "/face.png" gives path + "/face.png".
								// A URL without "/" makes substring(-1) throw, which is caught by
								// the outer catch.
								String target = new SDCardUtil(MainSPPActivity.this).getPath()+url.substring(url.lastIndexOf("/"));
								File file =new File(target);      
								// Any older file at the target is removed before the service is
								// started to download the image again.
								if (file.exists() && file.isFile()){ 
						            file.delete();
						        }
								in.putExtra("url", url);
								in.putExtra("target", target);
								MainSPPActivity.this.startService(in);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if(msg.what==Action.POSTRECORD){
						// Reply to postRecord. result 1 stores the local open record with falg 1;
						// any other result, or a reply without result, stores it without falg.
						JSONObject obj = (JSONObject) msg.obj;
							try {
								if(obj.getInt("result")==1){
											addOpenRecorded();
								}else{
											addOpenRecord();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		};
		
		// Positions follow the order of stringtext. Cells 0, 1, 2, 5 and 7 open screens, and cells
		// 3, 4, 6 and 8 only flash an 800 ms notice.
		gv_self.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if(position==0){
							startActivity(new Intent().setClass(MainSPPActivity.this, NoticeActivity.class));
					}else if(position==1){
							startActivity(new Intent().setClass(MainSPPActivity.this, RepairListActivity.class));
					}
					else if(position==2){
							startActivity(new Intent(MainSPPActivity.this, CommunicationActivity.class));
					}
					else if(position==3){
							final CustomProgressText text = CustomProgressText.show(MainSPPActivity.this, "尚未开通", false, null);
							TimerTask task = new TimerTask(){  
								 @Override  
								public void run() {  
									if(text!=null)
									text.dismiss();
								}  
							}; 
							Timer timer = new Timer();
						    timer.schedule(task, 800);
					}
					else if(position==4){
							final CustomProgressText text = CustomProgressText.show(MainSPPActivity.this, "尚未开通", false, null);
							TimerTask task = new TimerTask(){  
								 @Override  
								public void run() {  
									if(text!=null)
									text.dismiss();
								}  
							}; 
							Timer timer = new Timer();
						    timer.schedule(task, 800);
					}
					else if(position==5){
							startActivity(new Intent(MainSPPActivity.this, NeighborListActivity.class));
					}
					else if(position==6){
							final CustomProgressText text = CustomProgressText.show(MainSPPActivity.this, "尚未开通", false, null);
							TimerTask task = new TimerTask(){  
								 @Override  
								public void run() {  
									if(text!=null)
									text.dismiss();
								}  
							}; 
							Timer timer = new Timer();
						    timer.schedule(task, 800);
					}
					else if(position==7){
							startActivity(new Intent().setClass(MainSPPActivity.this, VisiterActivity.class));
					}
					else if(position==8){
							final CustomProgressText text = CustomProgressText.show(MainSPPActivity.this, "敬请期待更多内容", false, null);
							TimerTask task = new TimerTask(){  
								 @Override  
								public void run() {  
									if(text!=null)
									text.dismiss();
								}  
							}; 
							Timer timer = new Timer();
						    timer.schedule(task, 800);
					}
			}
		});
		
		// Must follow the handler and grid setup, and must run before setlistener, because
		// setlistener attaches listeners to popAddr.
		setView();
		
	}
	
	/**
	 * Builds the address, re-activation and exit popups sized from the screen width, and fills the
	 * address title.
	 */
	private void setView() {
		popAdapter = new PopAddrAdapter(this);
		popListview.setAdapter(popAdapter);
		
		// Screen metrics drive the popup widths: on a 1080 px wide screen the address popup is
		// 1080*8/9 = 960 px and the other two are 1080*2/3 = 720 px.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		//设置主页显示的地址
		tv_addr.setText(new GetPhone().getVillages(MainSPPActivity.this));
		
		popAddr = new PopupWindow(this);
		// Integer arithmetic multiplies before dividing, so little width is lost to truncation.
		popAddr.setWidth(dm.widthPixels*8/9);
		popAddr.setTouchable(true);
		popAddr.setFocusable(true);
		popAddr.setOutsideTouchable(true);
		popAddr.setHeight(LayoutParams.WRAP_CONTENT);
		popAddr.setBackgroundDrawable(getResources().getDrawable(R.drawable.addr_pop_null));
		popAddr.setContentView(popAddrView);
		
		// Re-activation confirmation popup; its dismiss listener restores the brightness that
		// ll_click_open lowered to 0.4.
		pop = new PopupWindow(this);
		pop.setWidth(dm.widthPixels*2/3);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.openpopshape));
		pop.setContentView(popview);
		pop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				 BackgroundDark.setBackgroundViewDark(1f, MainSPPActivity.this);
			}
		});
		
		// Exit confirmation popup; ensure finishes the screen and returns to login, tv_calcel only
		// closes it.
		exitpop = new PopupWindow(this);
		exitpop.setWidth(dm.widthPixels*2/3);
		exitpop.setHeight(LayoutParams.WRAP_CONTENT);
		exitpop.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_exit));
		exitpop.setFocusable(true);
		exitpop.setOutsideTouchable(true);
		exitpop.setContentView(exitview);
		exitpop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				 BackgroundDark.setBackgroundViewDark(1f, MainSPPActivity.this);
			}
		});
		
	}
	
	/**
	 * Builds the side menu, binds its rows and loads the avatar. It needs popAddr and handler, so
	 * it runs after init.
	 */
	private void setSlidingView() {
		 menu = new SlidingMenu(this);
		 menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		 menu.setFadeEnabled(false);
		 menu.setBehindScrollScale(0.25f);
		 menu.setFadeDegree(0.25f);
		 menu.setBackgroundResource(R.mipmap.mainactivity_sliding);
		 menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The menu grows from 0.75 scale when closed to 1.0 when fully open; at
				// percentOpen 0.5 the scale is 0.875.
				float scale = (float)(percentOpen*0.25 + 0.75);
				canvas.scale(scale, scale, -canvas.getWidth()/2, canvas.getHeight()/2);
			}
		 });
		 menu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// The content shrinks from 1.0 to 0.75 as the menu opens; at percentOpen 0.5 it is
				// 0.875, pivoting on its left edge at mid-height.
				float scale = (float) (1-percentOpen*0.25);
				canvas.scale(scale, scale, 0, canvas.getHeight()/2);
			}
		});
		 menu.setMenu(slidingView);
		 // SLIDING_CONTENT attaches the menu to the content view only, so the window title area
		 // does not slide.
		 menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		 iv_sliding.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.showMenu();
				// Closes the address popup if it is open, so it does not float over the opened
				// menu.
				popAddr.dismiss();
			}
		});
		 
		 // et_name is read by the name and address-change callbacks, so it must be bound before
		 // they can fire.
		 et_name = (TextView) slidingView.findViewById(R.id.et_update_username);
		 iv_user_img = (ImageView) slidingView.findViewById(R.id.iv_user_img);
		 fl_update = (FrameLayout) slidingView.findViewById(R.id.fl_update_img);
		 ll_select_village = (LinearLayout) slidingView.findViewById(R.id.ll_please_village);
		 ll_click_open = (LinearLayout) slidingView.findViewById(R.id.ll_click_open);
		 ll_openRecord = (LinearLayout) slidingView.findViewById(R.id.ll_openrecord);
		 ll_parking = (LinearLayout) slidingView.findViewById(R.id.ll_parking);
		 ll_clear_cache = (LinearLayout) slidingView.findViewById(R.id.ll_clear_cache);
		 ll_about_us = (LinearLayout) slidingView.findViewById(R.id.ll_about_us);
		 ll_exit = (LinearLayout) slidingView.findViewById(R.id.ll_my_exit);
		 et_name.setText(new GetPhone().getName(this));
		ll_select_village.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainSPPActivity.this, SelectAddrActivity.class));
			}
		});
		
		// Opens the re-activation popup centred and dims the screen to 0.4.
		ll_click_open.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 pop.showAtLocation(v, Gravity.CENTER, 0, 0);
				 BackgroundDark.setBackgroundViewDark(0.4f, MainSPPActivity.this);
			}
		});
		
		ll_openRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainSPPActivity.this, OpenRecordPostActivity.class));
			}
		});
		
		ll_parking.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(MainSPPActivity.this, "尚未开通", Toast.LENGTH_SHORT).show();
			}
		});
		
		ll_clear_cache.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Log.i("tag", ">>>>>>>>.dianjile");
			}
		});
		
		ll_about_us.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainSPPActivity.this,AboutusActivity.class));
			}
		});
		
		// Dims the screen before showing the exit confirmation; the popup's dismiss listener
		// brightens it again.
		ll_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BackgroundDark.setBackgroundViewDark(0.4f, MainSPPActivity.this);
				exitpop.showAtLocation(v, Gravity.CENTER, 0, 0);
			}
		});
		
		fl_update.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainSPPActivity.this, UpdateImgNameSPPActivity.class));
			}
		});
		
		// Runs last, once iv_user_img is bound, because it may set the bitmap synchronously.
		judgeUserImgExist();
	}
	
	//popADDR展示住户信息所选的地址
	private void showVillage() {
		
		// Reads every row of addr into JSON, one object per row with id and location fields, in
		// cursor order, which fixes the list positions.
		JSONArray popData = new JSONArray();
		// Each helper here opens its own DbHelper on "qingniu" and closes it before returning.
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		String sql = "select * from addr";
		Cursor cursor = dbwrite.rawQuery(sql, null);
		try {
			// A failure mid-loop keeps the rows read so far; the partial list is still shown.
			while(cursor.moveToNext()){
				JSONObject data = new JSONObject();
				data.put("id", cursor.getString(cursor.getColumnIndex("id")));
				data.put("city", cursor.getString(cursor.getColumnIndex("city")));
				data.put("area", cursor.getString(cursor.getColumnIndex("area")));
				data.put("village", cursor.getString(cursor.getColumnIndex("village")));
				data.put("building", cursor.getString(cursor.getColumnIndex("building")));
				data.put("unit", cursor.getString(cursor.getColumnIndex("unit")));
				data.put("bluetooth_name", cursor.getString(cursor.getColumnIndex("bluetooth_name")));
				popData.put(data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i("tag", popData.toString());
		// The adapter and addrData receive the same array, so a clicked position maps back to the
		// right row id.
		popAdapter.setData(popData);
		popAdapter.notifyDataSetChanged();
		addrData = popData;
		
		if(dbwrite!=null)
			dbwrite.close();
		if(dbHelper!=null)
			dbHelper.close();
	
	}

	//选择地址后更新地址
	private void updateVillage(int addr_id) {
		// Points the user's addr_id at the chosen address; every GetPhone address lookup then
		// follows this row.
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			
			cv.put("addr_id", addr_id);
			// The row is matched by the phone from GetUser; if no user row matches, nothing
			// changes.
			String[] whereArgs = {new GetUser().getPhone(this)};
			dbwrite.update("user", cv, "phone=?", whereArgs);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(dbwrite!=null)
			dbwrite.close();
		if(dbHelper!=null)
			dbHelper.close();
		
	}
	
	
	
	//清空门禁使用期限
	private void updateusetime() {
		// Blanks use_time for the current address, which sends the next shake or tap down the
		// first-activation path.
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		try {
			cv.put("use_time", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// addr_id is turned into text for the whereArgs match on id.
		String[] whereArgs = {new GetPhone().getAddr_id(this)+""};
		dbwrite.update("addr",cv,"id=?",whereArgs);
		
		if(dbwrite!=null)
			dbwrite.close();
		if(dbHelper!=null)
			dbHelper.close();
	}
	
	
	 
	
	//更新不可用
	private void updateusetimes() {
				// Writes the current time as use_time for the current address, so any later check
				// finds the access expired.
				DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
				SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// Same layout as sdf, so the shake and key handlers can parse this value back.
					cv.put("use_time", df.format(new Date()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				String[] whereArgs = {new GetPhone().getAddr_id(this)+""};
				dbwrite.update("addr",cv,"id=?",whereArgs);
				
				if(dbwrite!=null)
					dbwrite.close();
				if(dbHelper!=null)
					dbHelper.close();
	}

/**
 * Sets the user's falg to 0, which makes judgeUserImgExist ask the server for the avatar URL
 * again.
 */
private void updateflag() {
	DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
	SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
	ContentValues cv = new ContentValues();
	
	cv.put("falg", 0);
	String[] phones = {phone};
	dbwrite.update("user",cv,"phone=?",phones);
	
	if(dbwrite!=null)
		dbwrite.close();
	if(dbHelper!=null)
		dbHelper.close();
}

	//保存开门数据
	private void insertdata(JSONObject data){
		// Stores activation data from a server reply on the current address row. A missing key
		// stops filling at that point, and the update still runs with the fields set so far.
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		
		try {
			// status 1 is set first, so even a reply without card fields marks the address as
			// activated.
			cv.put("status", 1);
			cv.put("bluetooth_name", data.getString("bluetooth_name"));
			cv.put("card_num",data.getString("card_num"));
			cv.put("use_time", data.getString("use_time"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Keyed by the user's current addr_id, so the data lands on whichever address is selected
		// when the reply arrives.
		String[] whereArgs = {new GetPhone().getAddr_id(this)+""};
		dbwrite.update("addr",cv,"id=?",whereArgs);
		
		if(dbwrite!=null)
			dbwrite.close();
		if(dbHelper!=null)
			dbHelper.close();
	}
	//保存图片地址
	private void insertimg(String img){
		// Saves the server image URL on the user row matched by phone.
		DbHelper dbHelper = new DbHelper(this,"qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("img", img);
		String[] phones = {phone};
		db.update("user", cv , "phone=?", phones);
		
		if(db!=null)
			db.close();
		if(dbHelper!=null)
			dbHelper.close();
	}
	
	/**
	 * Decides where the avatar comes from: falg 0 asks the server for its URL, any other value
	 * decodes the saved local_img file. No user row for this phone means no avatar is loaded.
	 */
	private void judgeUserImgExist() {
		DbHelper dbHelper = new DbHelper(this,"qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select * from user where phone=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(phone)});
		// Only the first matching user row is read.
		if (cursor.moveToNext()) {
			// falg 0 is the state before any download has finished; insertlocal sets it to 1.
			if(cursor.getInt(cursor.getColumnIndex("falg"))==0){
				//本地没存
				JSONObject data = new JSONObject();
				try {
					data.put("phone", phone);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//获取图片地址
				VolleyNet.loadRequest(MainSPPActivity.this, handler, data, Action.USERIMGURL);
			}else{
				//本地有存
				Bitmap bitmap = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex("local_img")));
				bitmap = GetRoundBitmapUtil.GetRoundedCornerBitmap(bitmap);
				iv_user_img.setImageBitmap(bitmap);
			}
		}
		
		
		if(db!=null)
			db.close();
		if(dbHelper!=null)
			dbHelper.close();
	}
	

	/**
	 * Records the downloaded file path and sets falg 1, so the next judgeUserImgExist decodes the
	 * file instead of asking the server.
	 */
	private void insertlocal(String img){
		DbHelper dbHelper = new DbHelper(this,"qingniu", null, DbHelper.version);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("local_img", img);
		cv.put("falg", 1);
		String[] phones = {phone};
		db.update("user", cv , "phone=?", phones);
		
		if(db!=null)
			db.close();
		if(dbHelper!=null)
			dbHelper.close();
		
	}
	
	
	/*开门记录存入本地数据库*/
	private void addOpenRecord() {
		// Inserts a local open record without falg, used when the upload reply is not result 1.
		DbHelper dbHelper = new DbHelper(this,"qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("phone", phone);
			cv.put("city", new GetPhone().getCity(this));
			cv.put("village", new GetPhone().getVillage(this));
			cv.put("area", new GetPhone().getArea(this));
			cv.put("building", new GetPhone().getBuilding(this));
			cv.put("unit", new GetPhone().getUnit(this));
			cv.put("time", sdf.format(new Date()));
			// The formatted time is read by position: characters 0-4 give the year and 5-7 give
			// the month, so "07" is stored as 7.
			cv.put("year", Integer.parseInt(sdf.format(new Date()).substring(0, 4)));
			cv.put("month", Integer.parseInt(sdf.format(new Date()).substring(5, 7)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbwrite.insert("openrecord", null, cv);
		if(dbwrite!=null)
			dbwrite.close();
		if(dbHelper!=null)
			dbHelper.close();
	}	
	/*门禁存数据库*/
	private void addOpenRecorded() {
		// Same record as addOpenRecord but with falg 1, used when the upload reply is result 1.
		DbHelper dbHelper = new DbHelper(this,"qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("phone", phone);
			cv.put("city", new GetPhone().getCity(this));
			cv.put("village", new GetPhone().getVillage(this));
			cv.put("area", new GetPhone().getArea(this));
			cv.put("building", new GetPhone().getBuilding(this));
			cv.put("unit", new GetPhone().getUnit(this));
			cv.put("time", sdf.format(new Date()));
			cv.put("year", Integer.parseInt(sdf.format(new Date()).substring(0, 4)));
			cv.put("month", Integer.parseInt(sdf.format(new Date()).substring(5, 7)));
			// This is the only difference from addOpenRecord.
			cv.put("falg", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		dbwrite.insert("openrecord", null, cv);
		if(dbwrite!=null)
			dbwrite.close();
		if(dbHelper!=null)
			dbHelper.close();
	}
	
	//上传开门记录
	private void postRecord() {
			// Sends one open record (phone, current time, door address) wrapped in a data array.
			// The reply arrives as POSTRECORD and decides which local record variant is stored.
			try {
				JSONObject data = new JSONObject();
				JSONObject jsonObject = new JSONObject();
				JSONArray array = new JSONArray();
				data.put("phone", phone);
				data.put("time", sdf.format(new Date()));
				data.put("door", new GetPhone().getAddr(this));
				// The server expects a list, so even a single record goes inside an array.
				array.put(data);
				jsonObject.put("data", array);
				VolleyNet.loadRequest(MainSPPActivity.this, handler, jsonObject, Action.POSTRECORD);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Back presses go through the two-press exit; all other keys use the default handling.
	 */
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event)
	  {
	    // This local shadows the field of the same name, so key handling never changes the
	    // door-attempt flag.
	    boolean flag = true;
	    // Held-key repeats are ignored, so only distinct presses count toward the two-press exit.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
	    	exitBy2Click();
	    } else {
	      flag = super.onKeyDown(keyCode, event);
	    }
	    return flag;
	  }
	
	/**
	 * The first press sets isExit and shows a hint, and a timer clears it after 2000 ms. A second
	 * press within that window closes every registered activity.
	 */
	private void exitBy2Click() {  
		 Timer tExit = null;  
		 if (isExit == false) {  
		  isExit = true; // 准备退出  
		  Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();  
		  tExit = new Timer();  
		  tExit.schedule(new TimerTask() {  
		   @Override  
		   public void run() {  
		    isExit = false; // 取消退出  
		   }  
		  }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务  
		 } else {  
			 // MyApp.exit() acts on the activities registered through addActivity, including this
			 // one from onCreate.
			 MyApp.getInstance().exit();
		 }  
		}
	
	//新消息
	private int repairNum=0,neighborNum=0;
	
	/**
	 * Each push callback from MyReceiver triggers a badge recount from the database; the
	 * NoticeActivity hook zeroes only the notice badge.
	 */
	private void setNew() {
		
		// These are static setters, so each call replaces the previous callback, and the newest
		// instance of this screen receives the pushes.
		MyReceiver.setRepairMessage(new MyReceiver.RepairMessage() {
			@Override
			public void Receiver() {
				getNotice();
			}
		});
		
		MyReceiver.setNeighborMessage(new MyReceiver.NeighborMessage() {
			@Override
			public void Receiver() {
				getNotice();
			}
		});
		
		MyReceiver.setMyMessageListener(new MyReceiver.MyMessage() {
			@Override
			public void Receiver(JSONObject data) {
				getNotice();
			}
		});
		
		// Called from NoticeActivity, presumably after notices are viewed; it clears the notice
		// badge without touching the database.
		NoticeActivity.setNotice(new Notice() {
			@Override
			public void notices() {
				gvAdapter.setNotice(0);
				gvAdapter.notifyDataSetChanged();
			}
		});
		
		MyReceiver.setWuyeNeighborMessage(new MyReceiver.WuyeNeighborMessage() {
			@Override
			public void Receiver() {
				getNotice();
			}
		});
		
		MyReceiver.setWuyeRepairMessage(new MyReceiver.WuyeRepairMessage() {
			@Override
			public void Receiver() {
				getNotice();
			}
		});
		
	}
	
	/**
	 * Recounts unread rows and pushes the three counts into the grid badges. Each count is the
	 * number of matching rows found by stepping through the cursor.
	 */
	private void getNotice() {
		int notice = 0,repair=0,neighbor=0;
		DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase dbwrite = dbHelper.getReadableDatabase();
		// Unread notices have state 0. Repair rows with falg 0 count as repairs and with falg 1
		// count as neighbor posts.
		String sqlnotice = "select no from notice where state = 0";
		String sqlrepair = "select no from repair where state = 0 and falg =0";
		String sqlneighbor = "select no from repair where state = 0 and falg =1";
		
		Cursor cursor = dbwrite.rawQuery(sqlnotice, null);
		while(cursor.moveToNext()){
			notice++;
		}
		
		Cursor cursorrepair = dbwrite.rawQuery(sqlrepair, null);
		while(cursorrepair.moveToNext()){
			repair++;
		}
		
		Cursor cursorneighbor = dbwrite.rawQuery(sqlneighbor, null);
		while(cursorneighbor.moveToNext()){
			neighbor++;
		}
		// Also kept in fields next to the adapter values.
		repairNum = repair;
		neighborNum = neighbor;
		// The three counts go to the grid adapter, which is then refreshed.
		gvAdapter.setNotice(notice);
		gvAdapter.setRepair(repair);
		gvAdapter.setNeighbor(neighbor);
		gvAdapter.notifyDataSetChanged();
		
		if(dbwrite!=null)
			dbwrite.close();
		if(dbHelper!=null)
			dbHelper.close();
	} 

	/**
	 * Pending push notifications are cleared whenever the screen starts, pauses or is destroyed.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		JPushInterface.clearAllNotifications(MainSPPActivity.this);
	}
	
	/**
	 * Coming back from another screen recounts badges, since items may have been read or added
	 * meanwhile.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		getNotice();
		JPushInterface.clearAllNotifications(MainSPPActivity.this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.clearAllNotifications(MainSPPActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		JPushInterface.clearAllNotifications(MainSPPActivity.this);
	}
	

}
