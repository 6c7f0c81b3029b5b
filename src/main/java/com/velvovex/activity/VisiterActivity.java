/*
 * Lets the user create a time-limited visitor pass for one of their saved addresses, either as a
 * QR code shown in a popup or as a WeChat link sent through the Umeng share SDK. onCreate inflates
 * both popup views, then init wires the views, pickers and network Handler, listener attaches the
 * click handlers, setpop builds the address popup, and showVillage fills it from the local "addr"
 * table. The chosen list position (index), the date strings from the date picker and pushTime from
 * the time picker are shared state. Both generate buttons check them in the same order before
 * doing any work.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velvovex.adapter.PopAddrAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.BackgroundDark;
import com.velvovex.util.BitmapTwo;
import com.velvovex.util.QRCode;
import com.velvovex.util.QRCodeProtocol;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class VisiterActivity extends Activity {
    private ImageView iv_back,iv_qr_code,iv_qr,iv_backpop,iv_zhuan;
    private TextView tv_date,tv_addr,tv_time;
    private ListView popListview;
    private View popAddrView;    // 弹出的对话框的视图
    private PopAddrAdapter popAdapter;  //适配器
    private PopupWindow popHour,popAddr;  //弹出的对话框  时间   地址
    private View qrview ;
    /**
     * Seeded from the current calendar in init so the date picker opens on today. month is
     * zero-based, as Calendar returns it.
     */
    private int year,month,day;
    private TimePickerDialog.OnTimeSetListener timePickerListener;
    private DatePickerDialog.OnDateSetListener datePickerListener;
    private TimePickerDialog timePicker;
    private DatePickerDialog datePicker;
    private Button bt_code,bt_link;
    /**
     * Display form of the chosen date, set only by the date callback and written to tv_date.
     */
    private String time = null;
    /**
     * "HH:mm" end time, zero-padded by the time callback. It stays null until a time is picked,
     * and both buttons refuse to proceed while it is null.
     */
    private String pushTime;
    /**
     * Compact date digits used to build the QR payload; dateTime.substring(2) drops the first two
     * year digits.
     */
    private String dateTime = null;
    private String dateHour = null;
    /**
     * "yyyy-MM-dd " with a trailing space, so that appending pushTime and ":00" yields the
     * end_time value sent to the server. A null value means no date has been picked yet.
     */
    private String weixinDateTime = null;
    private String phone ;
    private JSONArray addrData = new JSONArray();
    /**
     * Position of the chosen row in both the address popup list and addrData, which share one
     * array. -1 means no address has been picked.
     */
    private int index = -1;
    /**
     * Larger QR composite kept for sharing as an image. It is assigned in the same click that
     * shows the QR popup, so it is already set once iv_zhuan, which lives in that popup, can be
     * tapped.
     */
    private Bitmap bitmap;
    private CustomProgress dialog;
    private Handler handler;
    /**
     * Thumbnail attached to the WeChat link share in the Handler.
     */
    UMImage image = new UMImage(this, "http://keys.example:8080/KeyLess/data/admin/key.png");
    /**
     * WeChat OAuth authorize URL ending in "state=". The server's returned data is appended as the
     * state value, followed by "#wechat_redirect".
     */
    String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_APP_ID&redirect_uri=http%3a%2f%2fkeys.example%2fdemo%2fhtm%2ftemplink.html&response_type=code&scope=snsapi_base&state=";
    DisplayMetrics dm;
    /**
     * Targets offered when sharing the QR image; linkDisplaylist below limits the link share to
     * WeChat only.
     */
    final SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.QQ

    };
    final SHARE_MEDIA[] linkDisplaylist = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN

    };
    /**
     * Both popup views are inflated before init, because init looks up child views inside qrview
     * and popAddrView. setpop must run before showVillage, since showVillage fills the adapter
     * that setpop creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(VisiterActivity.this);
        setContentView(R.layout.activity_visiter);
        qrview = LayoutInflater.from(VisiterActivity.this).inflate(R.layout.qr_code, null);
        popAddrView = LayoutInflater.from(VisiterActivity.this).inflate(R.layout.pop_addr1,null);

        init();
        listener() ;
        setpop();
        showVillage();
    }
    private UMShareListener umShareListener ;
    private void init() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Raises this window's brightness to 0.9 of maximum; it does not change the system
        // setting.
        params.screenBrightness = 0.9f;
        window.setAttributes(params);
        phone = UserUtil.getPhones(this);

        dm = new DisplayMetrics() ;
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        iv_back = (ImageView)findViewById(R.id.iv_back);
        tv_date = (TextView)findViewById(R.id.tv_date);
        tv_time = (TextView)findViewById(R.id.tv_time);
        bt_code = (Button)findViewById(R.id.bt_code) ;
        bt_link = (Button)findViewById(R.id.bt_link) ;
        tv_addr = (TextView)findViewById(R.id.tv_addr);
        iv_qr_code = (ImageView)findViewById(R.id.iv_phone) ;
        iv_qr = (ImageView)qrview.findViewById(R.id.iv_qr);
        iv_backpop = (ImageView)qrview.findViewById(R.id.iv_backpop) ;
        iv_zhuan = (ImageView)qrview.findViewById(R.id.iv_zhuan) ;
        popListview = (ListView) popAddrView.findViewById(R.id.lv_village_list);
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        cal.setTime(new Date());
        // Receives the reply to the link request made by bt_link. msg.obj is expected to be a
        // JSONObject with an int "result". A result of 1 opens the share panel, Action.NETERRER
        // shows a network-failure notice, and any other value shows a generation-failed toast.
        // Every branch dismisses the "generating" progress dialog.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                JSONObject object = (JSONObject)msg.obj;
                System.out.println(">>>>>>"+object);
                try {
                    if(msg.what==Action.WEIXINLINK){
                        if(1==object.getInt("result")){
                            if(dialog!=null){
                                dialog.dismiss();
                            }
                            ShareAction share = new ShareAction(VisiterActivity.this);
                            // The final link is url + data + "#wechat_redirect". The share
                            // listener referenced here is assigned in listener(), which runs
                            // during onCreate, before any reply can arrive.
                            share.setDisplayList(linkDisplaylist).withText("您的好友给您分享了一条访客开门链接").withTargetUrl(url+object.getString("data")+"#wechat_redirect").withTitle("青牛开门").withMedia(image).setListenerList(umShareListener).open();
                        }else if(Action.NETERRER==((JSONObject)msg.obj).getInt("result")){
                            // The warning closes itself 800 ms later on a Timer thread. The
                            // progress dialog is dismissed right away.
                            final CustomWarnProgress customProgress=CustomWarnProgress.show(VisiterActivity.this, "网络连接失败", true, null);
                            TimerTask timerTask = new TimerTask() {

                                @Override

                                public void run() {

                                    if( customProgress != null) {

                                        customProgress.dismiss();

                                    }

                                }

                            };
                            Timer timer = new Timer();

                            timer.schedule(timerTask, 800);
                            if(dialog!=null){
                                dialog.dismiss();
                            }
                        }else{
                            if(dialog!=null){
                                dialog.dismiss();
                            }
                            Toast.makeText(VisiterActivity.this,"生成失败",Toast.LENGTH_SHORT).show();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };
        this.year = cal.get(Calendar.YEAR);
        this.month = cal.get(Calendar.MONTH);
        this.day = cal.get(Calendar.DAY_OF_MONTH);
        // Zero-pads both hour and minute to two digits in the 24-hour picker's values. For
        // example, hour 9 and minute 5 give "09:05", and 14 and 30 give "14:30".
        timePickerListener = new TimePickerDialog.OnTimeSetListener() {
            //时间回调
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                if(i<10){
                    if(i1<10){
                        pushTime = "0" + i + ":0" + i1;
                    }else{
                        pushTime = "0" + i + ":" + i1;
                    }
                }else{
                    if(i1<10){
                        pushTime = i + ":0" + i1;
                    }else{
                        pushTime = i + ":" + i1;
                    }
                }
                tv_time.setText(pushTime);
            }
        };
        // Builds three forms of the picked date, padding the one-based month and the day below 10.
        // For month index 2 and day 7 in year Y: weixinDateTime "Y-03-07 ", the display text "Y 年
        // 03 月 07 日", and dateTime "Y0307".
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker calendarView,int year, int month,
                                  int dayOfMonth) {
                if((month+1)<10){
                    if(dayOfMonth<10){
                        weixinDateTime = year+"-0"+(month+1)+"-0"+dayOfMonth+" " ;
                        time = year + " 年 0" + (month + 1) + " 月 0" + dayOfMonth + " 日";
                        dateTime  = year+"0"+(month+1)+"0"+dayOfMonth ;
                    }else{
                        weixinDateTime = year+"-0"+(month+1)+"-"+dayOfMonth+" " ;
                        time = year+" 年 0"+(month+1)+" 月 "+dayOfMonth+" 日" ;
                        dateTime  = year+"0"+(month+1)+dayOfMonth ;
                    }

                }else{
                    if(dayOfMonth<10){
                        weixinDateTime = year+"-"+(month+1)+"-0"+dayOfMonth+" " ;
                        time = year+" 年 "+(month+1)+" 月 0"+dayOfMonth+"日" ;
                        dateTime  = ""+year+(month+1)+"0"+dayOfMonth ;
                    }else{
                        weixinDateTime = year+"-"+(month+1)+"-"+dayOfMonth+" " ;
                        time = year+" 年 "+(month+1)+" 月 "+dayOfMonth+"日" ;
                        dateTime  = ""+year+(month+1)+dayOfMonth ;
                    }
                }
                tv_date.setText(time);

            }
        };
        // Time picker starts at 00:00 in 24-hour mode. The date picker starts on today from the
        // fields set above.
        timePicker = new TimePickerDialog(this, timePickerListener, 0, 0, true);
        datePicker = new DatePickerDialog(this, datePickerListener, year, month, day);
        timePicker.setTitle("选择截止时间");
        datePicker.setCancelable(true);
        timePicker.setCancelable(true);
        popHour = new PopupWindow(this);
        popHour.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // The QR popup fills 24/25 of the screen height. It is shown offset by 1/25 of the height
        // when bt_code opens it.
        popHour.setHeight(dm.heightPixels*24/25);
        popHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.visiter_hour_shape));
        popHour.setFocusable(true);
        popHour.setAnimationStyle(R.style.Popup);
        popHour.setOutsideTouchable(true);
        popHour.setContentView(qrview);
    }

    /**
     * Attaches all click handlers. It must run after init, because the handlers use views and
     * popups that init creates.
     */
    private void listener(){
        iv_backpop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popHour.isShowing()){
                    popHour.dismiss();
                }
            }
        });
        iv_zhuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the larger composite held in bitmap, built when the QR popup was opened,
                // rather than the one on screen.
                UMImage image = new UMImage(VisiterActivity.this,bitmap);
                ShareAction share = new ShareAction(VisiterActivity.this);
                share.setDisplayList(displaylist).withMedia(image).setListenerList(umShareListener).open();
            }
        });
        // Shares one listener for the image share and the link share; each outcome shows a toast
        // naming the platform.
        umShareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>1");
                Toast.makeText(VisiterActivity.this, platform + " 分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>2");
                Toast.makeText(VisiterActivity.this,platform + " 分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>3");
                Toast.makeText(VisiterActivity.this,platform + " 分享取消", Toast.LENGTH_SHORT).show();
            }
        };
        bt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in this order: address, then date, then time. Each failure shows a
                // warning that a Timer closes after 500 ms. bt_link repeats the same checks with
                // the same messages.
                if(index == -1 ){
                    final CustomWarnProgress customProgress=CustomWarnProgress.show(VisiterActivity.this, "未选择开门地址", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override

                        public void run() {

                            if( customProgress != null) {

                                customProgress.dismiss();

                            }

                        }

                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask,500);
                }else if(weixinDateTime == null){
                    final CustomWarnProgress customProgress=CustomWarnProgress.show(VisiterActivity.this, "未选择截止日期", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override

                        public void run() {

                            if( customProgress != null) {

                                customProgress.dismiss();

                            }

                        }

                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask,500);
                }else if(pushTime == null){
                    final CustomWarnProgress customProgress=CustomWarnProgress.show(VisiterActivity.this, "未选择截止时间", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override

                        public void run() {

                            if( customProgress != null) {

                                customProgress.dismiss();

                            }

                        }

                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask,500);
                }else{
                    // A second tap while the popup is open only closes it; nothing is regenerated.
                    if (popHour.isShowing()) {
                        popHour.dismiss();
                    } else {
                        Bitmap background = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
                        // The payload is the phone plus the date digits without the first two year
                        // digits, plus the two-digit hour. For dateTime "Y0307" with a four-digit
                        // Y and pushTime "09:05", that is the last two year digits, "0307", then
                        // "09". The code side is 2/3 of the background width, offset by width/6
                        // and (height - side)/2, which puts the square in the middle. For a
                        // 600x900 background: side 400, left 100, top 250.
                        Bitmap code = BitmapTwo.mixtureBitmap(
                                BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),
                                QRCode.createQRImage(QRCodeProtocol.getCode(phone, dateTime.substring(2) + pushTime.substring(0, 2)), background.getWidth() * 2 / 3, background.getWidth() * 2 / 3),
                                background.getWidth() / 6, (background.getHeight() - background.getWidth() * 2 / 3) / 2, dm.widthPixels, dm.heightPixels);
                        iv_qr.setImageBitmap(code);
                        // Offset down by 1/25 of the screen height, which matches the 24/25 popup
                        // height set in init.
                        popHour.showAtLocation(v, Gravity.CENTER, 0, dm.heightPixels/25);

                         // Same payload on a larger square: side 5/6 of the width, left offset
                         // width/12. For 600x900: side 500, left 50, top 200.
                         bitmap = BitmapTwo.mixtureBitmap(
                                BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),
                                QRCode.createQRImage(QRCodeProtocol.getCode(phone, dateTime.substring(2) + pushTime.substring(0, 2)), background.getWidth() * 5 / 6, background.getWidth() * 5 / 6),
                                background.getWidth() / 12, (background.getHeight() - background.getWidth() * 5 / 6) / 2, dm.widthPixels, dm.heightPixels);
                    }
                }

            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisiterActivity.this.finish();
            }
        });
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });
        tv_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.show();
            }
        });

        popListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                try {
                    // The position indexes addrData directly, because the adapter and addrData are
                    // both fed the same array in showVillage.
                    index = position;
                    tv_addr.setText(addrData.getJSONObject(position).getString("village")+addrData.getJSONObject(position).getString("building")+addrData.getJSONObject(position).getString("unit"));
                    popAddr.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tv_addr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popAddr.showAtLocation(v, Gravity.CENTER, 0, 0);
                // Dims the activity to 0.5 while the address list is open. setpop's dismiss
                // listener restores it to 1.0.
                BackgroundDark.setBackgroundViewDark(0.5f, VisiterActivity.this) ;
            }
        });
        bt_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(index == -1 ){
                    final CustomWarnProgress customProgress=CustomWarnProgress.show(VisiterActivity.this, "未选择开门地址", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override

                        public void run() {

                            if( customProgress != null) {

                                customProgress.dismiss();

                            }

                        }

                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask,500);
                }else if(weixinDateTime == null){
                    final CustomWarnProgress customProgress=CustomWarnProgress.show(VisiterActivity.this, "未选择截止日期", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override

                        public void run() {

                            if( customProgress != null) {

                                customProgress.dismiss();

                            }

                        }

                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask,500);
                }else if(pushTime == null){
                    final CustomWarnProgress customProgress=CustomWarnProgress.show(VisiterActivity.this, "未选择截止时间", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override

                        public void run() {

                            if( customProgress != null) {

                                customProgress.dismiss();

                            }

                        }

                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask,500);
                }else{
                    // Request body: the chosen address fields plus the phone, with end_time as
                    // "yyyy-MM-dd HH:mm:00". For example, "Y-03-07 " + "09:05" + ":00" gives
                    // "Y-03-07 09:05:00".
                    JSONObject object = new JSONObject();
                    try {
                        object.put("city",addrData.getJSONObject(index).getString("city"));
                        object.put("area",addrData.getJSONObject(index).getString("area"));
                        object.put("village",addrData.getJSONObject(index).getString("village"));
                        object.put("building",addrData.getJSONObject(index).getString("building"));
                        object.put("unit",addrData.getJSONObject(index).getString("unit"));
                        object.put("phone",phone);
                        object.put("end_time",weixinDateTime+pushTime+":00");
                        // The reply is posted to the handler with what = Action.WEIXINLINK. The
                        // progress dialog opened next is closed in every branch of that handler.
                        VolleyNet.loadRequest(VisiterActivity.this,handler,object,Action.WEIXINLINK);
                        dialog = CustomProgress.show(VisiterActivity.this,"正在生成中...",false,null);
                    }catch(Exception e){

                    }
                }
            }
        });
    }
    /**
     * Address popup is 8/9 of the screen width and as tall as its list. It is focusable and closes
     * on outside touches.
     */
    private void setpop() {
        popAdapter = new PopAddrAdapter(this);
        popListview.setAdapter(popAdapter);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        popAddr = new PopupWindow(this);
        popAddr.setWidth(dm.widthPixels*8/9);
        popAddr.setFocusable(true);
        popAddr.setTouchable(true);
        popAddr.setOutsideTouchable(true);
        popAddr.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popAddr.setBackgroundDrawable(getResources().getDrawable(R.drawable.addr_pop_null));
        popAddr.setContentView(popAddrView);
        // Resets the dim from tv_addr's click however the popup closes, whether by row pick or
        // outside touch.
        popAddr.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BackgroundDark.setBackgroundViewDark(1.0f, VisiterActivity.this);
            }
        });
    }


    /**
     * Copies each row of the local "addr" table into a JSON object and pushes the array to both
     * the popup adapter and addrData. If a column lookup fails partway, the rows read so far are
     * still used. An empty table leaves index at -1, so both buttons keep refusing.
     */
    private void showVillage(){
        JSONArray arr = new JSONArray();
        DbHelper dbHelper = new DbHelper(VisiterActivity.this,"qingniu",null,DbHelper.version);

        SQLiteDatabase db = dbHelper.getWritableDatabase() ;
        // Reads every column with select *, but only the named columns are copied, each keyed by
        // its column name.
        Cursor cursor=db.rawQuery("select * from addr",null);
        JSONObject ob = null;
        try {
            while(cursor.moveToNext()){
                ob = new JSONObject() ;

                ob.put("id",cursor.getString(cursor.getColumnIndex("id")));
                ob.put("city",cursor.getString(cursor.getColumnIndex("city")));
                ob.put("area",cursor.getString(cursor.getColumnIndex("area")));
                ob.put("village",cursor.getString(cursor.getColumnIndex("village")));
                ob.put("building",cursor.getString(cursor.getColumnIndex("building")));
                ob.put("unit",cursor.getString(cursor.getColumnIndex("unit")));
                // The table's "bluetooth_name" column, kept under the same key.
                ob.put("bluetooth_name",cursor.getString(cursor.getColumnIndex("bluetooth_name")));
                arr.put(ob);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        popAdapter.setData(arr);
        popAdapter.notifyDataSetChanged();
        addrData = arr ;

        // The cursor is closed after the data is handed over. The database and the helper are
        // closed last.
        cursor.close();
        if(db!=null){
            db.close();
        }
        if(dbHelper!=null){
            dbHelper.close();
        }
    }

    /**
     * Forwards activity results to the Umeng share API so that its callbacks reach the share
     * listener after returning from the target app.
     */
    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
