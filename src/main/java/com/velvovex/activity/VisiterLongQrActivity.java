/*
 * Shows a long-lived visitor QR code built from values saved in the "qingniu" preferences, and
 * keeps redrawing it with fresh timestamps. init reads the saved type and starts a single-thread
 * scheduler whose task only posts a message. The main-thread handler then redraws through gegnxin1
 * (type 1), gegnxin2 (type 3) or updated (type 2, which alternates two payloads every 225 ms). The
 * fields qrstrStart, qrstrEnd, qrlist and qrlift are reloaded from preferences on each redraw and
 * are shared with the handler's permission check. That check compares the control ids inside the
 * saved code with those returned for the user's phone and clears the saved code when one is
 * missing; onStop shuts the schedulers down and onRestart recreates them.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.domain.QRAddr;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.LiftUtil;
import com.velvovex.util.LogUtil;
import com.velvovex.util.QRCode;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;
import com.umeng.socialize.UMShareListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class VisiterLongQrActivity extends Activity {
      private TextView tv_addr_view,tv_addr,tv_gengxin,tv_floor,tv_date;
      private ImageView iv_back,iv_xiugai,iv_qr,iv_zhuan;
      private LinearLayout ll_floor,ll_gengxin;
      private Bitmap bitmap;
      private int year, month, day;  
      private DatePickerDialog.OnDateSetListener datePickerListener;//日期的监听
      private TimePickerDialog timePicker;
      private TimePickerDialog.OnTimeSetListener timePickerListener;
      private DatePickerDialog datePicker;
      private PopupWindow popHour;
      /**
       * Saved code parts and lists read from preferences; each holds the sentinel "qrStr" when the
       * key was never written or was cleared after a failed permission check.
       */
      private String qrstrStart,qrstrEnd,qrstrEnd1,qrlist,qrlift,type;
      private Runnable runnable;
      private Runnable runnable1;
      private Calendar now;
      private String time = null;
      private String dateTime = null;
      private String dateHour = null;
      private String weixinDateTime = null;
      private ScheduledThreadPoolExecutor schedule;
      private ScheduledThreadPoolExecutor schedule1;
      private int index = -1;
      private SharedPreferences sp;
      private Handler handler;
      private SimpleDateFormat df;
      private View view, qrview;
      private Button bt_code;
      private CustomProgress progress;
      public final int REQUEST = 2;
	  public final int REQUESTFLOOR = 3;
      private UMShareListener umShareListener;
      private ArrayList<QRAddr> datas = new ArrayList<QRAddr>();
      private String qrLiftFloor = null;
	  JSONObject data = new JSONObject();
      /**
       * what codes posted to the handler: REFRESH redraws by type, REFRESH1 draws one frame of the
       * alternating type-2 code, and the literal 1002 re-enables the manual update button.
       */
      private int REFRESH = 1001;
      private int REFRESH1 = 1003;
      DisplayMetrics dm;
      private CustomProgress dialog;
      private String qrLongControlEnd;
      private String pushTime;
      /**
       * Counts type-2 frames; odd values draw the saved payload and even values the rewritten one,
       * so consecutive 225 ms ticks alternate between them.
       */
      private int frame = 1;
      private Calendar startDate;
      @Override
      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          StatusBarUtil.barNot(this);
          setContentView(R.layout.activity_qr_long_visiter);
          init();
          onclick();
      }
      /**
       * Wires the touch handlers; it must run after init, because it uses the views that init
       * looks up.
       */
      public void onclick(){
    	  tv_addr.setOnClickListener(new View.OnClickListener() {
			
    		 @Override
			public void onClick(View v) {
				// Tapping the address line toggles the scrolling list of lifts and addresses;
				// INVISIBLE keeps the view's layout space.
				if(tv_addr_view.isShown()){
					tv_addr_view.setVisibility(View.INVISIBLE);
				}else{
					tv_addr_view.setVisibility(View.VISIBLE);
				}
			}
    		});
    	  iv_back.setOnClickListener(new View.OnClickListener() {
 			
     		 @Override
 			public void onClick(View v) {
 				finish();
 			}
     		});
    	  iv_xiugai.setOnClickListener(new View.OnClickListener() {
  			
      		 @Override
  			public void onClick(View v) {
      			startActivity(new Intent().setClass(VisiterLongQrActivity.this, VisiterLongQrNewActivity.class));
  			}
      		});
    	  ll_gengxin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A manual refresh redraws at once for types 1 and 3 only; for type 2 the button
				// is hidden.
				if(type.equals("1")){
        			    gegnxin1();
				}else if(type.equals("3")){
					gegnxin2();
				}
				// The button stays disabled for 3 s; the timer runs on its own thread, so it posts
				// 1002 and the handler restores the label and clickability on the main thread.
				tv_gengxin.setText("已更新");
				ll_gengxin.setClickable(false);
				Timer time = new Timer();
				TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						handler.sendEmptyMessage(1002);
					}
				};
				time.schedule(task,3000);
				
			}
		});
      }
      public void init(){
    	  Window window = this.getWindow();
          WindowManager.LayoutParams lp = window.getAttributes();  
          // Sets this window's brightness to 90% of maximum; the setting applies only to this
          // window.
          lp.screenBrightness = 0.9f; 
          window.setAttributes(lp);
    	  sp = this.getSharedPreferences("qingniu", MODE_PRIVATE);  
          // The type selects the drawing mode: "1" and "3" redraw every five minutes, "2"
          // alternates frames, and any other value starts no scheduler.
          type = sp.getString("type", "1");
          LogUtil.log(type);
          iv_back = (ImageView) findViewById(R.id.iv_back);
          iv_qr = (ImageView) findViewById(R.id.iv_qr);
          tv_gengxin = (TextView) findViewById(R.id.tv_gengxin);
          iv_xiugai = (ImageView) findViewById(R.id.iv_xiugai);
          tv_addr_view = (TextView) findViewById(R.id.tv_addr_view);
          tv_addr = (TextView) findViewById(R.id.tv_addr);
          ll_gengxin = (LinearLayout) findViewById(R.id.ll_gengxin);
          // Fixed end segment used only by the even type-2 frames, in place of the saved end.
          qrstrEnd1 = "020000010000000000000020";
          tv_addr_view.setMovementMethod(ScrollingMovementMethod.getInstance());
          dm = new DisplayMetrics();
          // Both runnables run on scheduler threads and only post a message, so all view work
          // happens on the main thread in the handler.
          runnable = new Runnable() {
  			@Override
  			  public void run() {
  				handler.sendEmptyMessage(REFRESH);
  			  }
  			};
  		  runnable1 = new Runnable() {		
  			@Override
  			  public void run() {
  				LogUtil.log("1233333");
  				try {
	  				handler.sendEmptyMessage(REFRESH1);
  				}catch (Exception e){
  					e.printStackTrace();
  				}

  			
  			  }
  			};
          // Created in onCreate, so it handles messages on the main thread; it dispatches on what
          // to the scheduled redraws, the button reset and the phone lookup reply.
          handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
				LogUtil.log(msg.what+":::::L");
			    LogUtil.log(msg.what+":::::L");
				if(msg.what == REFRESH) {
					if(type.equals("1")){
	        			    gegnxin1();
					}else if(type.equals("3")){
						gegnxin2();
					}
				} else if (msg.what == 1002) {
					tv_gengxin.setText("每五分钟更新");
					ll_gengxin.setClickable(true);
				} else if (msg.what == REFRESH1) {
					LogUtil.log("123");
					updated();
				}else if (msg.what == Action.VILLAGENEW ){
					// Reply to the phone lookup sent at the end of init.
					JSONObject objects = (JSONObject) msg.obj;
					if (objects.getInt("result")==1){
						// 收集用户当前有权限的控制器，二维码中出现不在其中的控制器时清除保存的长期码
						ArrayList<String> userControl = new ArrayList<String>();
						// Collects every distinct qr_control and lift_id the user holds, skipping
						// "000000", which marks an empty slot.
						JSONArray dataUser = objects.getJSONArray("data");
						for (int i =0;i<dataUser.length();i++){
							if (!"000000".equals(dataUser.getJSONObject(i).getString("qr_control"))) {
								if (!userControl.contains(dataUser.getJSONObject(i).getString("qr_control"))) {
									userControl.add(dataUser.getJSONObject(i).getString("qr_control"));
								}
							}
							if (!"000000".equals(dataUser.getJSONObject(i).getString("lift_id"))) {
							if (!userControl.contains(dataUser.getJSONObject(i).getString("lift_id"))) {
									userControl.add(dataUser.getJSONObject(i).getString("lift_id"));
								}
							}
						}
						// Drops the first 16 and last 8 characters of the start string; the ids
						// sit at offsets 0, 10, 20 and 30 of what remains, each six characters
						// long, so the remainder must be at least 36 characters or substring
						// throws and the surrounding catch ends the check.
						String start = qrstrStart.substring(16,qrstrStart.length()-8);
						// The fifth id is the six characters that follow the first 8 of the end
						// string.
						String end = qrstrEnd.substring(8,qrstrEnd.length()-2);
						ArrayList<String> controlList = new ArrayList<String>();
						if (!controlList.contains(start.substring(0,6))){
							controlList.add(start.substring(0,6));
						}
						if (!controlList.contains(start.substring(10,16))){
							controlList.add(start.substring(10,16));
						}
						if (!controlList.contains(start.substring(20,26))){
							controlList.add(start.substring(20,26));
						}
						if (!controlList.contains(start.substring(30,36))){
							controlList.add(start.substring(30,36));
						}
						if (!controlList.contains(end.substring(0,6))){
							controlList.add(end.substring(0,6));
						}
						// Any non-empty id the user does not hold shows the warning, one dialog
						// per missing id; the warning stays 1.5 s before the screen closes.
						for (int i =0;i<controlList.size();i++){
							if (!controlList.get(i).equals("000000")) {
								if (!userControl.contains(controlList.get(i))) {
									final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterLongQrActivity.this, "无权限", true, null);
									TimerTask task = new TimerTask() {
										@Override
										public void run() {
											if (customWarnProgress != null) {
												// Writing the sentinel to all four keys makes the
												// next init or redraw see no saved code, so it opens
												// the create screen or finishes.
												sp.edit().putString("qrLongStart", "qrStr").commit();
												sp.edit().putString("qrLongEnd", "qrStr").commit();
												sp.edit().putString("addrLongList", "qrStr").commit();
												sp.edit().putString("liftLongList", "qrStr").commit();
												customWarnProgress.dismiss();
												finish();
											}
										}
									};
									Timer timer = new Timer();
									timer.schedule(task, 1500);
								}
							}
						}

					}else if (Action.NETERRER == ((JSONObject) msg.obj).getInt("result")) {
						// A network failure only shows a notice for 0.8 s; the saved code and the
						// scheduler keep running.
						final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterLongQrActivity.this, "网络连接失败", true, null);
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								if (customWarnProgress != null) {
									customWarnProgress.dismiss();
								}
							}
						};
						Timer timer = new Timer();
						timer.schedule(task, 800);
					}
				  }
				}catch (Exception e){

				}
			  }
          	
          };
          this.getWindowManager().getDefaultDisplay().getMetrics(dm); 
          qrlist = sp.getString("addrLongList", "qrStr");
          qrlift = sp.getString("liftLongList", "qrStr");
          // Both lists at the sentinel means no code is saved: the create screen opens and no
          // scheduler is started here.
          if(qrlift.equals("qrStr") && qrlist.equals("qrStr")){
        	  startActivity(new Intent().setClass(this, VisiterLongQrNewActivity.class));
          }else{
        	  if(type.equals("2")){
        		  ll_gengxin.setVisibility(View.INVISIBLE);
        		  schedule1 = new ScheduledThreadPoolExecutor(1);
        		  // An initial delay of 0 also posts a render right away, so together with the
        		  // direct call below the first frame is drawn twice and frame advances twice.
        		  schedule1.scheduleAtFixedRate(runnable1, 0, 225, TimeUnit.MILLISECONDS);
        		  updated();
        	  }else if(type.equals("1")){
        		  ll_gengxin.setVisibility(View.VISIBLE);
        		  schedule = new ScheduledThreadPoolExecutor(1);
      			 // With an initial delay of 0 the scheduler posts REFRESH at once, so together
      			 // with the direct call the code is drawn twice at start and then every five
      			 // minutes.
      			 schedule.scheduleAtFixedRate(runnable, 0, 5, TimeUnit.MINUTES);
      			gegnxin1();
        	  }else if(type.equals("3")){
        		  ll_gengxin.setVisibility(View.VISIBLE);
        		  schedule = new ScheduledThreadPoolExecutor(1);
        		  schedule.scheduleAtFixedRate(runnable, 0, 5, TimeUnit.MINUTES);
        		  gegnxin2();
        	  }
        	  
          }
          try {
    			JSONObject data = new JSONObject();
    			data.put("phone", UserUtil.getPhones(this));
    			// The phone number is posted with Action.VILLAGENEW as the request code, the same
    			// what value that the handler's permission branch matches.
    			VolleyNet.loadRequest(this, handler, data, Action.VILLAGENEW);

    		} catch (Exception e) {
    			e.printStackTrace();
    		}

      }
	public void updated(){
		// The first call (frame == 1) always takes this branch, which sets qrstrStart before any even
		// call slices it.
		if(this.frame % 2 == 1) {
			// Reloading from preferences on every odd frame also undoes the rewrite that the
			// previous even frame made to qrstrStart.
			qrstrStart = sp.getString("qrLongStart", "qrStr");
			qrstrEnd = sp.getString("qrLongEnd", "qrStr");
			qrlist = sp.getString("addrLongList", "qrStr");
			qrlift = sp.getString("liftLongList", "qrStr");
			if (qrlift.equals("qrStr") && qrlist.equals("qrStr")) {
				finish();
			} else {
				now = Calendar.getInstance();
				// The expiry is five minutes from now, formatted so that the slices below can pick
				// its fields by position.
				now.add(Calendar.MINUTE, 5);
				df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time = df.format(now.getTime());
				try {
					JSONArray array = new JSONArray(qrlift);
					// index is shared by both loops, so only the first item overall has no leading
					// newline: lifts [A] and addresses [B, C] give A, B and C on three lines. If
					// either stored value is not a JSON array, parsing throws and the text view
					// keeps its previous content.
					String liftList = "";
					int index = 0;
					for (int i = 0; i < array.length(); i++) {
						if (index == 0) {
							liftList = array.getString(i);
						} else {
							liftList = liftList + "\n" + array.getString(i);
						}
						index++;
					}
					JSONArray array1 = new JSONArray(qrlist);
					for (int i = 0; i < array1.length(); i++) {
						if (index == 0) {
							liftList = array1.getString(i);
						} else {
							liftList = liftList + "\n" + array1.getString(i);
						}
						index++;
					}
					tv_addr_view.setText(liftList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Characters 2-4, 5-7, 8-10, 11-13 and 14-16 of yyyy-MM-dd HH:mm:ss are the year
				// without century, month, day, hour and minute, so the time argument is a
				// 10-character yyMMddHHmm string; the bitmap is square, with the image view's
				// layout width as its side.
				Bitmap bitmap = QRCode.createQRImage(LiftUtil.createLong(qrstrStart, time.substring(2, 4) + time.substring(5, 7) + time.substring(8, 10)
						+ time.substring(11, 13) + time.substring(14, 16), qrstrEnd),
						iv_qr.getLayoutParams().width, iv_qr.getLayoutParams().width);
				iv_qr.setImageBitmap(bitmap);
			}
		}else{
			// Keeps characters 16 to 56 of the current start and wraps them in fixed 16- and
			// 8-character ends, giving a 64-character string; the start must be at least 56
			// characters long.
			qrstrStart = "FFFFFFFFAAAAAAAA"+qrstrStart.substring(16,56)+"88888888";
			now = Calendar.getInstance();
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Unlike the odd frame, this time is the current minute, not five minutes ahead.
			time = df.format(now.getTime());
			Bitmap bitmap = QRCode.createQRImage(LiftUtil.createLong(qrstrStart, time.substring(2, 4) + time.substring(5, 7) + time.substring(8, 10)
					+ time.substring(11, 13) + time.substring(14, 16), qrstrEnd1),
					iv_qr.getLayoutParams().width, iv_qr.getLayoutParams().width);
			iv_qr.setImageBitmap(bitmap);
		}
		frame++;
	}
      /**
       * Type-1 redraw, the same as an odd updated frame: it reloads the saved parts and uses an
       * expiry five minutes ahead with the saved end; it finishes when neither list is saved.
       */
      public void gegnxin1(){	
    	  qrstrStart = sp.getString("qrLongStart", "qrStr");
          qrstrEnd = sp.getString("qrLongEnd", "qrStr");
          qrlist = sp.getString("addrLongList", "qrStr");
          qrlift = sp.getString("liftLongList", "qrStr");
          if(qrlift.equals("qrStr") && qrlist.equals("qrStr")){
        	  finish();
          }else{
              now = Calendar.getInstance();
              now.add(Calendar.MINUTE, 5);
              df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              time = df.format(now.getTime());
              try {
  				JSONArray array = new JSONArray(qrlift);
  				String liftList = "";
  				int index = 0;
  				for(int i = 0 ; i < array.length() ; i ++){
  					if(index == 0){
  						liftList = array.getString(i);
  					}else{
  						liftList = liftList+"\n"+array.getString(i);
  					}
  					index ++;
  				}
  				JSONArray array1 = new JSONArray(qrlist);
  				for(int i = 0 ; i < array1.length();i++){
  					if(index == 0){
  						liftList = array1.getString(i);
  					}else{
  						liftList = liftList+"\n"+array1.getString(i);
  					}
  					index ++;
  				}
  				tv_addr_view.setText(liftList);
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
              Bitmap bitmap = QRCode.createQRImage(LiftUtil.createLong(qrstrStart, time.substring(2, 4) + time.substring(5, 7) + time.substring(8, 10)
                  + time.substring(11, 13) + time.substring(14, 16), qrstrEnd),
                  iv_qr.getLayoutParams().width, iv_qr.getLayoutParams().width);
             iv_qr.setImageBitmap(bitmap);
          }
      }
      /**
       * Type-3 redraw: the end argument also carries a start time five minutes back and a control
       * tail, so the code spans ten minutes around now.
       */
      public void gegnxin2(){	
    	  qrstrStart = sp.getString("qrLongStart", "qrStr");
          qrstrEnd = sp.getString("qrLongEnd", "qrStr");
          qrlist = sp.getString("addrLongList", "qrStr");
          qrlift = sp.getString("liftLongList", "qrStr");
          qrLongControlEnd = sp.getString("qrLongControlEnd", "qrStr");
          // Unlike gegnxin1, the screen closes only when the control tail is also unset.
          if(qrlift.equals("qrStr") && qrlist.equals("qrStr")&&qrLongControlEnd.equals("qrStr")){
        	  finish();
          }else{
              now = Calendar.getInstance();
              now.add(Calendar.MINUTE, 5);
              df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              time = df.format(now.getTime());
              startDate = Calendar.getInstance();
              startDate.add(Calendar.MINUTE, -5);
              df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              String startTime = df.format(startDate.getTime());
              try {
  				JSONArray array = new JSONArray(qrlift);
  				String liftList = "";
  				int index = 0;
  				for(int i = 0 ; i < array.length() ; i ++){
  					if(index == 0){
  						liftList = array.getString(i);
  					}else{
  						liftList = liftList+"\n"+array.getString(i);
  					}
  					index ++;
  				}
  				JSONArray array1 = new JSONArray(qrlist);
  				for(int i = 0 ; i < array1.length();i++){
  					if(index == 0){
  						liftList = array1.getString(i);
  					}else{
  						liftList = liftList+"\n"+array1.getString(i);
  					}
  					index ++;
  				}
  				tv_addr_view.setText(liftList);
  			} catch (Exception e) {
  				e.printStackTrace();
  			}
              // The end argument is the saved end, then the start time as yyMMddHHmm, then
              // qrLongControlEnd; the start argument carries the expiry.
              Bitmap bitmap = QRCode.createQRImage(LiftUtil.createLong(qrstrStart, time.substring(2, 4) + time.substring(5, 7) + time.substring(8, 10)
                  + time.substring(11, 13) + time.substring(14, 16), qrstrEnd+startTime.substring(2, 4) + startTime.substring(5, 7) + startTime.substring(8, 10)
                          + startTime.substring(11, 13) + startTime.substring(14, 16)+qrLongControlEnd),
                  iv_qr.getLayoutParams().width, iv_qr.getLayoutParams().width);
             iv_qr.setImageBitmap(bitmap);
          }
      }
      @Override
 	protected void onStop() {
 		super.onStop();
 		if(schedule != null) {
 			// The executors are recreated in onRestart, when the stopped activity comes back.
 			schedule.shutdown();
 		}
		if(schedule1 != null) {
			schedule1.shutdown();
		}
 		
 	}
     @Override
	protected void onRestart() {
		super.onRestart();
		type = sp.getString("type", "1");
		  LogUtil.log(type);
		if(type.equals("2")){
			  ll_gengxin.setVisibility(View.INVISIBLE);
			  schedule1 = new ScheduledThreadPoolExecutor(1);
			  schedule1.scheduleAtFixedRate(runnable1, 0, 225, TimeUnit.MILLISECONDS);
			  updated();
		 }else if(type.equals("1")){
			  ll_gengxin.setVisibility(View.VISIBLE);
			  schedule = new ScheduledThreadPoolExecutor(1);
			 schedule.scheduleAtFixedRate(runnable, 0, 5, TimeUnit.MINUTES);
			gegnxin1();
		 }else if(type.equals("3")){
			  ll_gengxin.setVisibility(View.VISIBLE);
			  schedule = new ScheduledThreadPoolExecutor(1);
			  schedule.scheduleAtFixedRate(runnable, 0, 5, TimeUnit.MINUTES);
			  gegnxin2();
		 }
	}
}
