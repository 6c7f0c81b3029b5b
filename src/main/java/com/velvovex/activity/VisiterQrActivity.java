/*
 * Displays a visitor QR pass and lets the user share it as an image. In onCreate, init runs before
 * onclick. init reads the pass data saved in the "qingniu" preferences, lists the stored lift and
 * floor entries, builds the QR content through LiftUtil.createLong, and draws it both on screen
 * and onto a background image kept for sharing. init then asks the server for the codes this phone
 * may use, and VisiterQrHandler compares that reply with codes cut from the stored QR halves. If
 * any code is not permitted, the stored pass data is reset and the page closes.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.domain.QRAddr;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.BitmapTwo;
import com.velvovex.util.LiftUtil;
import com.velvovex.util.LogUtil;
import com.velvovex.util.QRCode;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * The fields are filled by init from preferences and the layout. The click listeners and the
 * response handler read them later.
 */
public class VisiterQrActivity extends Activity {

	private TextView tv_date,tv_time,tv_addr,tv_floor;
	private LinearLayout ll_floor;
	private ImageView iv_back,iv_qr,iv_zhuan,iv_xiugai;
	private PopupWindow popHour;
	private SharedPreferences sp;
	int num = 15;
	
	private DatePickerDialog datePicker;	
	private TimePickerDialog timePicker;	
	private int year, month,day;	
	private Bitmap bitmap;
	/**
	 * startTime and endTime default to an empty string when nothing was stored.
	 */
	private String endTime="",startTime="",dateTime=null,dateHour=null,weixinDateTime=null;//时间戳
	private String pushTime;
	private int index = -1;
	public final int REQUEST = 2;
	public final int REQUESTFLOOR = 3;

	private DatePickerDialog.OnDateSetListener datePickerListener;	
	private TimePickerDialog.OnTimeSetListener timePickerListener;	
	private Button bt_code;
	private View view;
	private ArrayList<QRAddr> datas = new ArrayList<QRAddr>();
	private String qrLiftFloor = null;
	private String qrstrStart;
	private String qrstrEnd;
	DisplayMetrics dm;
	private String qrlist;
	private String qrlift;
	private CustomProgress progress;

	private CustomProgress dialog;

	private String type="1";
	private View qrview;
	private String controlEnd="";
	
	private Handler handler;

	private UMShareListener umShareListener;
	JSONObject data = new JSONObject();

	/**
	 * Only these two platforms are offered in the share panel opened by the forward button.
	 */
	final SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]
			  {
		                SHARE_MEDIA.WEIXIN,
		                SHARE_MEDIA.QQ
		               
		};

	/**
	 * onclick must run after init, because init assigns the views that onclick attaches listeners
	 * to.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		setContentView(R.layout.activity_qr_visiter);
		init();
		onclick();
	}

	/**
	 * Both the back arrow and the modify icon only close this activity, so the previous screen
	 * handles any change.
	 */
	public  void onclick(){
		
		/**
		 * 返回按钮
		 * **/
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/**返回按钮**/
		iv_xiugai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/**
		 * 转发
		 * */
		iv_zhuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Shares the composite image built at the end of init, not the plain on-screen QR
				// bitmap.
				UMImage image = new UMImage(VisiterQrActivity.this, bitmap);
				
				  new ShareAction(VisiterQrActivity.this).setDisplayList(displaylist).withMedia(image)
						  .setListenerList( umShareListener)
						  .open();
				
			}
		});
		
		}
		

	/**
	 * Everything is done synchronously on the UI thread except the permission request. Its answer
	 * arrives later through VisiterQrHandler.
	 */
	public void init() {
		// Sets the window brightness to 90% while this page is shown.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.screenBrightness = 0.9f;
		getWindow().setAttributes(layoutParams);
		sp = this.getSharedPreferences("qingniu", this.MODE_PRIVATE);
		
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_qr = (ImageView) findViewById(R.id.iv_qr);
		iv_zhuan = (ImageView) findViewById(R.id.iv_zhuanfa);
		iv_xiugai = (ImageView) findViewById(R.id.iv_xiugai);
		tv_addr = (TextView) findViewById(R.id.tv_addr);
		tv_addr.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv_time = (TextView) findViewById(R.id.tv_end_time);
		// Each preference falls back to the marker "qrStr" when missing. The handler writes the
		// same marker back to revoke a pass.
		qrstrStart = sp.getString("qrStart","qrStr");
		qrstrEnd = sp.getString("qrEnd","qrStr");
		LogUtil.log(qrstrStart);
		LogUtil.log(qrstrEnd);
		qrlist = sp.getString("addrList", "qrStr");
		qrlift = sp.getString("liftList", "qrStr");
		
		startTime = sp.getString("startTime","");
		endTime = sp.getString("endTime","");
		
		// viType selects the time format: "3" means a start-to-end window, and any other value
		// means an end time only.
		type = sp.getString("viType","1");
		controlEnd = sp.getString("viQrLongControlEnd","");
		num = sp.getInt("num",15);

		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		/**分享结果提示**/
		umShareListener = new UMShareListener() {
			@Override
			public void onResult(SHARE_MEDIA platform) {
				Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>1");
				Toast.makeText(VisiterQrActivity.this, platform + " 分享成功",Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(SHARE_MEDIA platform, Throwable t) {
				Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>2");
				Toast.makeText(VisiterQrActivity.this, platform + " 分享失败", Toast.LENGTH_SHORT).show();

			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>3");
				Toast.makeText(VisiterQrActivity.this, platform + " 分享取消", Toast.LENGTH_SHORT).show();

			}
		};

		// Any parse failure, such as the "qrStr" marker not being a JSON array, leaves tv_addr
		// unchanged and init carries on.
		try {
			JSONArray liftAryayJson = new JSONArray(qrlift);
			String addrText = "";
			// count is shared by both loops, so a newline goes only between entries, lifts first. For
			// example, lifts ["A","B"] and floors ["C"] give "A\nB\nC".
			int count=0;
			for(int i=0;i<liftAryayJson.length();i++){
				
				if (count!=0	) {
					addrText+="\n"+liftAryayJson.getString(i);
						
				}else {
					addrText=liftAryayJson.getString(i);
				}
				count++;
			}
			
			/**
			 * 封装楼层
			 * */
			JSONArray addrAryayJson = new JSONArray(qrlist);
			for(int i=0;i<addrAryayJson.length();i++){
				if (count!=0) {
					addrText=addrText+"\n"+addrAryayJson.getString(i);
				}else {
					addrText=addrAryayJson.getString(i);
				}
				count++;
			}
			
			tv_addr.setText(addrText);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The string encoded into the QR image. Both branches below build it from the stored
		// halves plus compacted times.
		String qrLongControl=null;

		
		// Every substring here needs the time string to have at least 16 characters. These calls
		// sit outside any try block, so a shorter value makes init throw.
		if (type.equals("3")) {
			
			tv_time.setText(startTime+"--"+endTime);
			
			// Each time is compacted by keeping characters 2–3, 5–6, 8–9, 11–12 and 14–15, which
			// skips the separators at 4, 7, 10 and 13 and yields 10 characters. The compacted
			// start time and controlEnd are appended after qrstrEnd.
			qrLongControl =LiftUtil.createLong(qrstrStart, 
                    endTime.substring(2,4)+
                    endTime.substring(5,7)+
                    endTime.substring(8,10)+
                    endTime.substring(11,13)+
                    endTime.substring(14,16),
                    qrstrEnd+
                    		startTime.substring(2,4)+
                    		startTime.substring(5,7)+
                    		startTime.substring(8,10)+
                    		startTime.substring(11,13)+
                    		startTime.substring(14,16)+
                    controlEnd);
		} else {
			// For non-window passes, only the compacted end time goes between the two stored
			// halves.
			tv_time.setText(endTime);
			
			qrLongControl = LiftUtil.createLong(qrstrStart,
					endTime.substring(2,4)+
					endTime.substring(5,7)+
					endTime.substring(8,10)+
					endTime.substring(11,13)+
					endTime.substring(14,16),qrstrEnd);
		}
		
		// The background image is decoded twice: once as the drawing base and once (bitmapOrigin)
		// only to read its size.
		Bitmap background = BitmapFactory.decodeResource(this.getResources(), R.mipmap.qr_start);

		// The on-screen code is square because the ImageView's layout width is used for both
		// sides.
		Bitmap code = QRCode.createQRImage(qrLongControl, iv_qr.getLayoutParams().width, iv_qr.getLayoutParams().width);
		iv_qr.setImageBitmap(code);
		
		/**底图**/
		Bitmap bitmapOrigin = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
		// The shared QR is sized to 5/6 of the background width.
		Bitmap ima = QRCode.createQRImage(qrLongControl, bitmapOrigin.getWidth()*5/6, bitmapOrigin.getWidth()*5/6);

		// Centers the QR on the background. The x offset of width/12 is half of the leftover 1/6.
		// For example, a 600×800 background gives a 500 px QR at x=50, y=(800-500)/2=150.
		bitmap = BitmapTwo.mixtureBitmap(background, ima,
				bitmapOrigin.getWidth()/12, (bitmapOrigin.getHeight()-(bitmapOrigin.getWidth()*5/6))/2
				,dm.widthPixels,dm.heightPixels);

		// The handler is created on the UI thread, so the network reply is handled there.
		handler = new VisiterQrHandler();
		try {
			// The request body contains only the user's phone. Failures while building or sending
			// it are printed and then ignored.
			data.put("phone", UserUtil.getPhones(this));
			VolleyNet.loadRequest(this, handler, data, Action.VILLAGENEW);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks the QR permission result; when an address in the code is not
	 * permitted, clears the stored QR data and closes the page.
	 */
	class VisiterQrHandler extends Handler {

	  @Override
	  public void handleMessage(Message msg) {
	    super.handleMessage(msg);
	    // Any exception while reading the reply, including a substring out of range, is swallowed
	    // silently.
	    try {
	        if (msg.what == Action.VILLAGENEW){
	          JSONObject j = (JSONObject) msg.obj;
	          // A result of 1 means success. Otherwise only the NETERRER value gets a message.
	          int result = j.getInt("result");
	            if(result==1){
	              // Collects each distinct qr_control and lift_id value from the reply, skipping
	              // "000000". For example, rows {qr_control:X, lift_id:000000} and {qr_control:X,
	              // lift_id:Y} give [X, Y].
	              ArrayList<String> admins = new ArrayList<String>();
	              JSONArray data = j.getJSONArray("data");
	              for(int i=0;i<data.length();i++){
	                  if (!"000000".equals(data.getJSONObject(i).getString("qr_control"))&& !admins.contains(data.getJSONObject(i).getString("qr_control"))) {
	                      admins.add(data.getJSONObject(i).getString("qr_control"));
	                  }
	                  if (!"000000".equals(data.getJSONObject(i).getString("lift_id"))&& !admins.contains(data.getJSONObject(i).getString("lift_id"))) {
	                      admins.add(data.getJSONObject(i).getString("lift_id"));
	                  }
	              }
	              
	              
	            // This drops the first 16 and last 8 characters of the start half. The remainder
	            // must be at least 36 characters long for the slices below.
	            String liftAdd = qrstrStart.substring(16,qrstrStart.length()-8);
	            // Only the first 6-character code of the stored end half is checked, after dropping 8
	            // leading and 2 trailing characters.
	            String floAdd = qrstrEnd.substring(8,qrstrEnd.length()-2);
	              LogUtil.log(liftAdd);
	              LogUtil.log(floAdd);
	              // Takes 6-character codes at offsets 0, 10, 20 and 30 of liftAdd, plus the first
	              // of floAdd, without duplicates.
	              ArrayList<String> typeAddr = new ArrayList<String>();
	              if (!typeAddr.contains(liftAdd.substring(0,6))){
	                  typeAddr.add(liftAdd.substring(0,6));
	              }
	              if (!typeAddr.contains(liftAdd.substring(10,16))){
	                  typeAddr.add(liftAdd.substring(10,16));
	              }
	              if (!typeAddr.contains(liftAdd.substring(20,26))){
	                  typeAddr.add(liftAdd.substring(20,26));
	              }
	              if (!typeAddr.contains(liftAdd.substring(30,36))){
	                  typeAddr.add(liftAdd.substring(30,36));
	              }
	              if (!typeAddr.contains(floAdd.substring(0,6))){
	                  typeAddr.add(floAdd.substring(0,6));
	              }
	              // A code passes if it is "000000" or if the server returned it. Each failing
	              // code shows its own warning and schedules its own timer.
	              for(int i=0;i<typeAddr.size();i++){
	                  if (!typeAddr.get(i).equals("000000") && !admins.contains( typeAddr.get(i))) {
	                      // The warning stays up for 1500 ms. Then the stored QR halves and lists
	                      // are reset to the "qrStr" marker and the page closes. The next visit to
	                      // this page therefore shows no address list.
	                      final CustomWarnProgress progress = CustomWarnProgress.show(VisiterQrActivity.this, "无权限",true,null);
	                      Timer timer = new Timer();
	                      timer.schedule(new TimerTask(){
	                          public void run() {
	                              if (progress != null) {

	                            	  sp.edit().putString("qrStart","qrStr").commit();
	                            	  sp.edit().putString("qrEnd","qrStr").commit();
	                                	
	                            	  sp.edit().putString("addrList","qrStr").commit();
	                            	  sp.edit().putString("liftList","qrStr").commit();
	                                  progress.dismiss();
	                                  VisiterQrActivity.this.finish();
	                              }
	                          }
	                      }, 1500);
	                  }
	              }

	            }else if(Action.NETERRER==((JSONObject)msg.obj).getInt("result")){
	              // A network failure only shows a notice for 800 ms. The QR stays on screen
	              // because no permission check was made.
	              final CustomWarnProgress progress = CustomWarnProgress.show(VisiterQrActivity.this, "网络连接失败", true, null);
	              Timer timer = new Timer();
	              timer.schedule(new TimerTask() {
	                  public void run() {
	                      if (progress != null) {
	                          progress.dismiss();
	                      }
	                  }
	              }, 800);
	            }
	        }
	    }catch (Exception e){ }
	  }
	}


}
