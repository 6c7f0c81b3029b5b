/*
 * Runs the main screen of a door-access app. A key tap or a phone shake first checks the locally
 * stored access period for the selected address, then opens the door with BLEOpenDoorL or
 * TraditionOpenDoor, showing progress and results in short-lived dialogs. Door callbacks,
 * VolleyNet replies and notices from other screens all arrive as messages on the one Handler built
 * in init, which updates the UI and the local SQLite tables user, addr, openrecord, notice and
 * repair. The volatile flag lets one opening attempt run at a time: every open path sets it, and
 * the handler's result timers clear it. onCreate must inflate the popup layouts before init, and
 * init must create the handler, grid adapter and popups before setSlidingView, setlistener and
 * getNotice use them.
 */
package com.velvovex.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.velvovex.base.BLEListener;
import com.example.door.BLEOpenDoorL;
import com.example.door.TraditionListener;
import com.example.door.TraditionOpenDoor;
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
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomProgressGongGao;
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
 * 主页面
 */
public class MainLActivity extends Activity{

    /**
     * Root view of main_activity, inflated by hand in onCreate and passed to setContentView, so
     * the findViewById calls in init resolve against it.
     */
    private View mainView;
    /**
     * Message codes the door-opening listeners post to handler. handleMessage tells outcomes apart
     * only by these values, so each must differ from the others, from SELECT_ADDR and from the
     * Action codes the same handler dispatches on.
     */
    private static int NOFIND_BLUETOOTH = 101;
    private static int ONFINISH = 102;
    private static int BLUETOOTHNAME_SIZE_NOT_THE_SAME = 103;
    private static int CARD_NUM_SIZE_NOT_THE_SAME = 104;
    private static int BLUETOOTH_NOENABLE = 105;
    private static int NOLINK = 106;
    private static int LINKFAIL = 107;

    /**
     * Static, so the double-back-to-exit window is shared by every instance of this screen.
     * exitBy2Click sets it, and a Timer clears it after 2000 ms.
     */
    private static Boolean isExit = false;

    private ImageView iv_key;//蓝牙开门

    /**
     * Default adapter taken in init. On hardware without Bluetooth getDefaultAdapter returns null,
     * which is why every open path tests for null before calling isEnabled.
     */
    private BluetoothAdapter adapter;
    /**
     * The two door-opening engines. For taps and shakes the close_ble preference picks one per
     * attempt; the first-open reply path always uses bleOpenDoor.
     */
    private TraditionOpenDoor opendooraction;
    private BLEOpenDoorL bleOpenDoor;
    /**
     * One handler on the UI thread, created in init. Every listener and network reply in this
     * class reports back through it, so init must run before any code that passes it on or sends
     * it a message.
     */
    private Handler handler;

    /**
     * Preferences file qingniu1, read for the switches close_shake, close_ble, close_bluetooth and
     * close_opendoor_audio. Each defaults to false when the key is absent.
     */
    private SharedPreferences sp;

    /**
     * Dialogs created on first need and re-shown on later attempts, so repeated openings reuse one
     * object instead of building a new one each time.
     */
    private CustomProgressOpenSeccess customWarnProgressSuccess = null;
    private CustomProgress openProgress = null;
    /**
     * Progress dialog shown while an enable request is in flight. The handler dismisses it when
     * the FIRSTOPEN, SECONEDOPEN or OPENDOORPOST reply arrives.
     */
    private CustomProgress opendoor;

    /**
     * pop holds the enable-again dialog built from popview, and exitpop holds the leave-to-login
     * confirmation built from exitview. setView builds both, and the sliding menu shows them.
     */
    private PopupWindow pop;
    private PopupWindow exitpop;
    private View popview;
    private View exitview;
    private TextView ensure;
    private TextView cancel;
    private TextView secondOpen;
    private TextView tv_calcel;

    /**
     * Shared pattern yyyy-MM-dd HH:mm:ss. It parses the stored use_time expiry and formats record
     * times. addOpenRecord relies on characters 0–3 holding the year and 5–6 the month.
     */
    private SimpleDateFormat sdf;

    private TextView et_name;
    private ImageView iv_user_img;
    /**
     * Phone of the current account. It is loaded in init and reloaded on SELECT_ADDR, keys every
     * update of the user table, and is sent with each server request.
     */
    private String phone;



    private ListView popListview;
    private View popAddrView;
    private ImageView iv_addr;
    private TextView tv_addr;
    private LinearLayout ll_select_addr;
    private ImageView iv_sliding;
    /**
     * Posted when SelectAddrActivity reports a new selection. The handler then reloads the address
     * label, the phone and the user name.
     */
    private static int SELECT_ADDR = 100;


    /**
     * showVillage replaces it wholesale each time the address popup opens. List positions index
     * straight into it, so it must hold the same array that popAdapter shows.
     */
    private JSONArray addrData = new JSONArray();//打开popupwindow时，列出的所有的地址
    private PopAddrAdapter popAdapter;
    private PopupWindow popAddr;

    /**
     * Three images that carry the looping animations started in init.
     */
    private ImageView iv_run;
    private ImageView iv_run1;
    private ImageView iv_run2;


//侧滑
    private SlidingMenu menu;
    /**
     * Menu layout handed to SlidingMenu in setSlidingView. The user name, the avatar and the menu
     * entries are looked up inside it, not in mainView.
     */
    private View slidingView;

//侧滑界面
    private LinearLayout ll_select_village;
    private LinearLayout ll_click_open;
    private LinearLayout ll_openRecord;
    private LinearLayout ll_parking;
    private LinearLayout ll_clear_cache;
    private LinearLayout ll_about_us;
    private LinearLayout ll_exit;
    private FrameLayout fl_update;

//侧滑结束


//网格界面

    private GridView gv_self;
    private GridViewAdapter gvAdapter;
    /**
     * Parallel arrays for the feature grid: stringtext[i] pairs with drawableimg[i]. The grid
     * click handler relies on this order, from position 0 to position 8.
     */
    private String[] stringtext;
    private int[] drawableimg;

    /**
     * Unread counts written by getNotice. When above zero they send grid items 1 and 5 to the
     * reply screens instead of the list screens.
     */
    private int repairNum = 0;
    private int neighborNum = 0;
    /**
     * Notice popup built in setView. Its dismiss listener restores full window brightness.
     */
    private PopupWindow gonggao;
    private View gonggaoView;



//网格界面

    private String uniquekey = "velvovex";
    /**
     * Guards against overlapping attempts. Each open path does nothing while it is true and sets
     * it before starting an engine. The handler's Timer tasks clear it 500 ms after a door result.
     * It is volatile because those tasks run on Timer threads, not on the UI thread.
     */
    private volatile boolean flag = false;


    /**
     * Request codes for the two runtime permission requests. onRequestPermissionsResult matches
     * PHONESTATE to read the device id and then asks for location.
     */
    private static int PHONESTATE = 108;
    private static int LOCATION = 109;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every layout is inflated before init, because init and setView look up views inside
        // exitview, popview and popAddrView and set them as popup contents.
        mainView = LayoutInflater.from(this).inflate(R.layout.main_activity, null);
        setContentView(mainView);
        slidingView = LayoutInflater.from(this).inflate(R.layout.sliding_menu, null);
        popAddrView = LayoutInflater.from(this).inflate(R.layout.pop_addr, null);
        popview = LayoutInflater.from(this).inflate(R.layout.opendoor, null);
        exitview = LayoutInflater.from(this).inflate(R.layout.exit, null);
        gonggaoView = LayoutInflater.from(this).inflate(R.layout.gonggao, null);


        // Order matters here. init creates handler, gvAdapter, iv_sliding and the popups.
        // setSlidingView needs iv_sliding and handler. setlistener attaches listeners to popAddr
        // and popListview. getNotice writes to gvAdapter.
        init();
        setSlidingView();
        setlistener();
        setNew();
        getNotice();
        // Registers this activity with MyApp's instance; exitBy2Click later calls that instance's
        // exit.
        MyApp.getInstance().addActivity(this);

        // One request at a time: while init's phone-state request is open, location is asked for
        // after its answer, in onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT>22 && PackageManager.PERMISSION_GRANTED==getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, getPackageName())){//6.0以上动态获取 定位权限
            // Runs only on API 23 and above, where permissions are granted at run time. When phone
            // state is already granted no PHONESTATE request is open, so location can be asked for
            // straight away.
            permissionsCheck(Manifest.permission.ACCESS_COARSE_LOCATION,LOCATION);
        }
    }

    /**
     * Checks one permission. If it is missing, shows a notice dialog and requests it under the
     * given code; if it is granted, does nothing. The answer comes back through
     * onRequestPermissionsResult.
     */
    public void permissionsCheck(String permissions,int PermissionsCode){
        final PackageManager pm = this.getPackageManager();

        boolean permission = (PackageManager.PERMISSION_GRANTED ==//判断检查普通权限
                pm.checkPermission(permissions, this.getPackageName()));

        if(!permission){//没有权限，申请
            CustomProgressGongGao.show(this,"尊敬的用户，鉴于安卓6.0的新特性，使用蓝牙功能硬性要求定位权限,如果程序未获得定位权限将无法搜索到设备",true,null);
            ActivityCompat.requestPermissions(this,new String[]{permissions}, PermissionsCode);

        }


    }


//摇一摇开门


    private void setlistener(){



        // Wires every user and callback listener; it must run after init, which created popAddr,
        // popListview, the dialog views and handler. The shake handler and the key tap share one
        // decision path: no stored use_time sends a first-open request, an expired use_time shows
        // a toast, and otherwise an opening attempt starts.
        ShakeListener shakeListener = new ShakeListener(MainLActivity.this);
        shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {



                // close_shake turns shake opening off; when the key is absent, a shake opens the
                // door.
                if(!sp.getBoolean("close_shake",false)){




                    // With Bluetooth on, go straight to the access check. A null adapter or a
                    // disabled one falls to the else branch below.
                    if(adapter!=null&&adapter.isEnabled()) {
                        try {
                            GetPhone getPhone = new GetPhone();
                            // use_time of the selected address. It is empty if the phone was never
                            // enabled there, or if a reply of 0 to SECONEDOPEN, OPENDOORPOST or
                            // FIRSTOPEN has cleared it through updateusetime.
                            String state = getPhone.getUse_time(MainLActivity.this);
                            if (TextUtils.isEmpty(state)) {//time为空则没有权限
                                // uniquekey still holds its initial value when no device id was
                                // read, either because phone-state permission was refused or
                                // because getDeviceId returned null. In that case no enable
                                // request is sent.
                                if(uniquekey.equals("velvovex")){
                                    Toast.makeText(MainLActivity.this,"获取手机状态权限失败，无法绑定手机",Toast.LENGTH_SHORT).show();
                                }else{
                                    try {
                                        GetPhone getphone = new GetPhone();
                                        String city = getphone.getCity(MainLActivity.this);
                                        String area = getphone.getArea(MainLActivity.this);
                                        String village = getphone.getVillage(MainLActivity.this);
                                        String building = getphone.getBuilding(MainLActivity.this);
                                        String unit = getphone.getUnit(MainLActivity.this);
                                        JSONObject data = new JSONObject();
                                        data.put("city", city);
                                        data.put("area", area);
                                        data.put("village", village);
                                        data.put("building", building);
                                        data.put("unit", unit);
                                        data.put("key_id", uniquekey);
                                        data.put("phone", phone);
                                        // Asks the server to enable this phone for the address. On
                                        // result 1 the FIRSTOPEN reply stores the returned keys
                                        // and starts a BLE opening attempt at once.
                                        VolleyNet.loadRequestAction(MainLActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
                                        opendoor = CustomProgress.show(MainLActivity.this, "正在开通中", false, null);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Date nowDate = new Date();
                                // Text not in yyyy-MM-dd HH:mm:ss throws ParseException. The catch
                                // below prints it, and the shake does nothing more; flag stays
                                // unset.
                                Date date = sdf.parse(state);
                                // The stored time marks the end of access. For example, after a
                                // reply of -1, updateusetimes stores the current time, so on the
                                // next shake now lies after it and this toast appears.
                                if (nowDate.after(date)) {//门禁权限过期

                                    Toast.makeText(MainLActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
                                } else {

                                    // Another attempt is still running, so this shake is ignored.
                                    if (flag) {

                                    } else {
                                        // Set before the engine starts, so a second shake or tap
                                        // that arrives before the result is dropped.
                                        flag = true;
                                        if (openProgress != null) {
                                            openProgress.show();
                                        } else {
                                            openProgress = CustomProgress.show(MainLActivity.this, "正在开门", false, null);
                                        }
                                        // Card number and device name are read here and captured
                                        // as finals for the Runnable.
                                        final String card_num = getPhone.getCard_num(MainLActivity.this);
                                        final String bluetooth_name = getPhone.getBluetooth_name(MainLActivity.this);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // close_ble picks the engine. Absent or false uses
                                                // BLEOpenDoorL, true uses TraditionOpenDoor. Both
                                                // get 6000 as stop time and report through the
                                                // listeners registered later in this method.
                                                if (!sp.getBoolean("close_ble",false)) {
                                                    bleOpenDoor.setBluetooth_name(bluetooth_name);
                                                    bleOpenDoor.setCard_num(card_num);
                                                    bleOpenDoor.setStopTime(6000);
                                                    bleOpenDoor.onStart();
                                                } else {
                                                    opendooraction.setBluetooth_name(bluetooth_name);
                                                    opendooraction.setCard_num(card_num);
                                                    opendooraction.setStopTime(6000);
                                                    opendooraction.onStart();
                                                }
                                            }
                                        }).run();
                                        // Shake sound. It plays only on the shake path, never on a
                                        // key tap, and whatever close_opendoor_audio is set to.
                                        yaoyiyao.start();
                                    }
                                }

                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }else{//没有开启蓝牙状态
                        // With Bluetooth off, close_bluetooth decides. False repeats the access
                        // check and attempt from the branch above; true only shows a warning.
                        if(!sp.getBoolean("close_bluetooth",false)){

                            try {
                                GetPhone getPhone = new GetPhone();
                                String state = getPhone.getUse_time(MainLActivity.this);
                                if (TextUtils.isEmpty(state)) {//time为空则没有权限
                                    if(uniquekey.equals("velvovex")){
                                        Toast.makeText(MainLActivity.this,"获取手机状态权限失败，无法绑定手机",Toast.LENGTH_SHORT).show();
                                    }else{
                                        try {
                                            GetPhone getphone = new GetPhone();
                                            String city = getphone.getCity(MainLActivity.this);
                                            String area = getphone.getArea(MainLActivity.this);
                                            String village = getphone.getVillage(MainLActivity.this);
                                            String building = getphone.getBuilding(MainLActivity.this);
                                            String unit = getphone.getUnit(MainLActivity.this);
                                            JSONObject data = new JSONObject();
                                            data.put("city", city);
                                            data.put("area", area);
                                            data.put("village", village);
                                            data.put("building", building);
                                            data.put("unit", unit);
                                            data.put("key_id", uniquekey);
                                            data.put("phone", phone);
                                            VolleyNet.loadRequestAction(MainLActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
                                            opendoor = CustomProgress.show(MainLActivity.this, "正在开通中", false, null);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    Date nowDate = new Date();
                                    Date date = sdf.parse(state);
                                    if (nowDate.after(date)) {//门禁权限过期

                                        Toast.makeText(MainLActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
                                    } else {

                                        if (flag) {

                                        } else {
                                            flag = true;
                                            if (openProgress != null) {
                                                openProgress.show();
                                            } else {
                                                openProgress = CustomProgress.show(MainLActivity.this, "正在开门", false, null);
                                            }
                                            final String card_num = getPhone.getCard_num(MainLActivity.this);
                                            final String bluetooth_name = getPhone.getBluetooth_name(MainLActivity.this);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!sp.getBoolean("close_ble",false)) {
                                                        bleOpenDoor.setBluetooth_name(bluetooth_name);
                                                        bleOpenDoor.setCard_num(card_num);
                                                        bleOpenDoor.setStopTime(6000);
                                                        bleOpenDoor.onStart();
                                                    } else {
                                                        opendooraction.setBluetooth_name(bluetooth_name);
                                                        opendooraction.setCard_num(card_num);
                                                        opendooraction.setStopTime(6000);
                                                        opendooraction.onStart();
                                                    }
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
                            // A Timer dismisses the warning after 500 ms. flag is left alone,
                            // since no attempt was started.
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this,"蓝牙未开启",false,null);
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    if(customWarnProgress!=null){
                                        customWarnProgress.dismiss();
                                    }
                                }
                            };
                            new Timer().schedule(task,500);
                        }

                    }
                }


            }
        });


//地区选择监听
        ll_select_addr.setOnClickListener(new View.OnClickListener() {
            // Toggles the address popup. Opening it reloads the list and dims the window; a second
            // tap closes it.
            @Override
            public void onClick(View v) {


                // showVillage runs before the popup is shown, so the list reflects the addr table
                // as it is now.
                if(!popAddr.isShowing()){
                    showVillage();//把数据填充到popupwindow
                    // Anchored to the top of the window and offset 128 px downward.
                    popAddr.showAtLocation(v,Gravity.TOP,0,128);//顶部偏移128
                    iv_addr.setBackgroundResource(R.mipmap.addr_select_top);

                    // Dims the content behind to half brightness. The dismiss listener below
                    // restores 1f.
                    BackgroundDark.setBackgroundViewDark(0.5f,
                            MainLActivity.this);
                }else{
                    popAddr.dismiss();
                    BackgroundDark.setBackgroundViewDark(1f,
                            MainLActivity.this);
                }


            }
        });
        // Fires on every way of closing the popup: the toggle, an item pick, an outside touch and
        // the sliding-menu button. Icon and brightness are reset in this one place.
        popAddr.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {//address的图标改变
                iv_addr.setBackgroundResource(R.mipmap.addr_select);
                BackgroundDark.setBackgroundViewDark(1f,
                        MainLActivity.this);
            }
        });
        popListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position indexes addrData, which showVillage filled with the same array it
                    // gave popAdapter. id was stored as a string, and getInt converts numeric
                    // strings.
                    final JSONObject object = addrData.getJSONObject(position);
                    int addr_id = object.getInt("id");

                    //更新地址（即id值）
                    updateVillage(addr_id);

                    // After updateVillage changes the stored address id, the label is read back
                    // from storage, not taken from the clicked row.
                    String name = new GetPhone().getVillages(MainLActivity.this);
                    tv_addr.setText(name);
                    popAddr.dismiss();

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });


        // Static hook called by SelectAddrActivity. Posting through handler moves the refresh into
        // the SELECT_ADDR branch of handleMessage.
        SelectAddrActivity.setAddrSelectListener(new AddrSelectListener() {
            @Override
            public void addrSelectListener() {
                handler.sendEmptyMessage(SELECT_ADDR);
            }
        });


//        再次开通


        secondOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Same device-id guard as the open paths: without an id, no enable request is
                // made.
                if (uniquekey.equals("velvovex")) {
                    Toast.makeText(MainLActivity.this, "获取手机状态权限失败，无法绑定手机", Toast.LENGTH_SHORT).show();
                } else {

                    try {
                        GetPhone getphone = new GetPhone();
                        String city = getphone.getCity(MainLActivity.this);
                        String area = getphone.getArea(MainLActivity.this);
                        String village = getphone.getVillage(MainLActivity.this);
                        String building = getphone.getBuilding(MainLActivity.this);
                        String unit = getphone.getUnit(MainLActivity.this);
                        JSONObject data = new JSONObject();
                        data.put("city", city);
                        data.put("area", area);
                        data.put("village", village);
                        data.put("building", building);
                        data.put("unit", unit);
                        data.put("key_id", uniquekey);
                        data.put("phone", phone);
                        // Differs from the first-open request only in its action code. Its reply
                        // stores the keys on success but starts no opening attempt.
                        VolleyNet.loadRequestAction(MainLActivity.this, handler, data, Action.OPENDOOR, Action.SECONEDOPEN);
                        //关闭开通弹窗
                        pop.dismiss();
                        // The progress dialog stays up until the SECONEDOPEN reply reaches the
                        // handler.
                        opendoor = CustomProgress.show(MainLActivity.this, "正在开通中", false, null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });

//        蓝牙开门
        iv_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Key tap follows the shake flow step for step, without the close_shake check and
                // the shake sound.
                if(adapter!=null&&adapter.isEnabled()) {
                    try {
                        GetPhone getPhone = new GetPhone();
                        String state = getPhone.getUse_time(MainLActivity.this);
                        // Empty use_time on a tap sends the same first-open request as on a shake,
                        // so the handler's FIRSTOPEN branch serves both.
                        if (TextUtils.isEmpty(state)) {//time为空则没有权限
                            if(uniquekey.equals("velvovex")){
                                Toast.makeText(MainLActivity.this,"获取手机状态权限失败，无法绑定手机",Toast.LENGTH_SHORT).show();
                            }else{
                                try {
                                    GetPhone getphone = new GetPhone();
                                    String city = getphone.getCity(MainLActivity.this);
                                    String area = getphone.getArea(MainLActivity.this);
                                    String village = getphone.getVillage(MainLActivity.this);
                                    String building = getphone.getBuilding(MainLActivity.this);
                                    String unit = getphone.getUnit(MainLActivity.this);
                                    JSONObject data = new JSONObject();
                                    data.put("city", city);
                                    data.put("area", area);
                                    data.put("village", village);
                                    data.put("building", building);
                                    data.put("unit", unit);
                                    data.put("key_id", uniquekey);
                                    data.put("phone", phone);
                                    VolleyNet.loadRequestAction(MainLActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
                                    opendoor = CustomProgress.show(MainLActivity.this, "正在开通中", false, null);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Date nowDate = new Date();
                            Date date = sdf.parse(state);
                            // Same expiry rule as the shake path: the current time past the stored
                            // end means access has run out.
                            if (nowDate.after(date)) {//门禁权限过期

                                Toast.makeText(MainLActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
                            } else {

                                // Tap ignored while flag shows an attempt in progress.
                                if (flag) {

                                } else {
                                    flag=true;
                                    if(openProgress!=null){
                                        openProgress.show();
                                    }else {
                                        openProgress = CustomProgress.show(MainLActivity.this, "正在开门", false, null);
                                    }
                                    final String card_num = getPhone.getCard_num(MainLActivity.this);
                                    final String bluetooth_name = getPhone.getBluetooth_name(MainLActivity.this);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!sp.getBoolean("close_ble",false)) {
                                                bleOpenDoor.setBluetooth_name(bluetooth_name);
                                                bleOpenDoor.setCard_num(card_num);
                                                bleOpenDoor.setStopTime(6000);
                                                bleOpenDoor.onStart();
                                            } else {
                                                opendooraction.setBluetooth_name(bluetooth_name);
                                                opendooraction.setCard_num(card_num);
                                                opendooraction.setStopTime(6000);
                                                opendooraction.onStart();
                                            }
                                        }
                                    }).run();
                                }
                            }

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }else{//未开启蓝牙状态
                    // Bluetooth off on a tap: close_bluetooth false goes through the full check
                    // anyway, true shows the 500 ms warning.
                    if(!sp.getBoolean("close_bluetooth",false)){
                        try {
                            GetPhone getPhone = new GetPhone();
                            String state = getPhone.getUse_time(MainLActivity.this);
                            if (TextUtils.isEmpty(state)) {//time为空则没有权限
                                if(uniquekey.equals("velvovex")){
                                    Toast.makeText(MainLActivity.this,"获取手机状态权限失败，无法绑定手机",Toast.LENGTH_SHORT).show();
                                }else{
                                    try {
                                        GetPhone getphone = new GetPhone();
                                        String city = getphone.getCity(MainLActivity.this);
                                        String area = getphone.getArea(MainLActivity.this);
                                        String village = getphone.getVillage(MainLActivity.this);
                                        String building = getphone.getBuilding(MainLActivity.this);
                                        String unit = getphone.getUnit(MainLActivity.this);
                                        JSONObject data = new JSONObject();
                                        data.put("city", city);
                                        data.put("area", area);
                                        data.put("village", village);
                                        data.put("building", building);
                                        data.put("unit", unit);
                                        data.put("key_id", uniquekey);
                                        data.put("phone", phone);
                                        VolleyNet.loadRequestAction(MainLActivity.this, handler, data, Action.OPENDOOR, Action.FIRSTOPEN);
                                        opendoor = CustomProgress.show(MainLActivity.this, "正在开通中", false, null);
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Date nowDate = new Date();
                                Date date = sdf.parse(state);
                                if (nowDate.after(date)) {//门禁权限过期

                                    Toast.makeText(MainLActivity.this, "门禁权限过期", Toast.LENGTH_LONG).show();
                                } else {

                                    if (flag) {

                                    } else {
                                        flag=true;
                                        if(openProgress!=null){
                                            openProgress.show();
                                        }else {
                                            openProgress = CustomProgress.show(MainLActivity.this, "正在开门", false, null);
                                        }
                                        final String card_num = getPhone.getCard_num(MainLActivity.this);
                                        final String bluetooth_name = getPhone.getBluetooth_name(MainLActivity.this);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!sp.getBoolean("close_ble",false)) {
                                                    bleOpenDoor.setBluetooth_name(bluetooth_name);
                                                    bleOpenDoor.setCard_num(card_num);
                                                    bleOpenDoor.setStopTime(6000);
                                                    bleOpenDoor.onStart();
                                                } else {
                                                    opendooraction.setBluetooth_name(bluetooth_name);
                                                    opendooraction.setCard_num(card_num);
                                                    opendooraction.setStopTime(6000);
                                                    opendooraction.onStart();
                                                }
                                            }
                                        }).run();
                                    }
                                }

                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }else{
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this,"蓝牙未开启",false,null);
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                if(customWarnProgress!=null){
                                    customWarnProgress.dismiss();
                                }
                            }
                        };
                        new Timer().schedule(task,500);
                    }

                }


            }
        });


        // Confirms leaving. The popup is dismissed, so its listener restores brightness; then this
        // screen finishes and LoginActivity opens.
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitpop.dismiss();
                finish();

                startActivity(new Intent().setClass(MainLActivity.this,LoginActivity.class));
            }
        });

        tv_calcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitpop.dismiss();
            }
        });

        // The engines are created after the click listeners, but still within onCreate, so both
        // exist before any tap, shake or network reply can use them.
        opendooraction = new TraditionOpenDoor(this);
        // TraditionOpenDoor reports each outcome by callback. Every callback except Finish just
        // forwards a message code to handler, which dismisses the progress dialog, shows the
        // matching warning and clears flag 500 ms later.
        opendooraction.setTraditionListener(new TraditionListener() {
            @Override
            public void NoLink() {
                handler.sendEmptyMessage(NOLINK);
            }

            @Override
            public void NoFind() {
                handler.sendEmptyMessage(NOFIND_BLUETOOTH);
            }

            @Override
            public void Finish() {


                // Door-open sound, unless close_opendoor_audio is set.
                if(!sp.getBoolean("close_opendoor_audio",false)){
                    kaimen.start();
                }


                // Records the opening. postRecord uploads it, and the POSTRECORD reply decides
                // whether the local openrecord row is marked as uploaded.
                postRecord();
                try {

                    GetPhone getphone = new GetPhone();
              String city = getphone.getCity(MainLActivity.this);
              String area = getphone.getArea(MainLActivity.this);
              String village = getphone.getVillage(MainLActivity.this);
              String building = getphone.getBuilding(MainLActivity.this);
              String unit = getphone.getUnit(MainLActivity.this);
              JSONObject data = new JSONObject();
              data.put("city", city);
              data.put("area", area);
              data.put("village", village);
              data.put("building", building);
              data.put("unit", unit);
              data.put("key_id", uniquekey);
              data.put("phone", phone);
              // OPENDOORPOST checks the binding again after each successful opening. A reply of 0
              // or -1 clears or expires the stored use_time and so blocks the next attempt.
              VolleyNet.loadRequestAction(MainLActivity.this, handler, data, Action.OPENDOOR, Action.OPENDOORPOST);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Sent last, so the success dialog follows the upload and the binding check being
                // issued.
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


        //            低功耗蓝牙区分部分
        bleOpenDoor = new BLEOpenDoorL(this);
        // BLE engine callbacks mirror the TraditionOpenDoor ones, plus LinkFail, which the handler
        // treats the same way as NoLink.
        bleOpenDoor.setBleListener(new BLEListener() {
            @Override
            public void NofindBluetooth() {
                handler.sendEmptyMessage(NOFIND_BLUETOOTH);
            }

            @Override
            public void Onfinish() {



                // Same audio switch as the TraditionOpenDoor Finish path.
                if(!sp.getBoolean("close_opendoor_audio",false)){
                    kaimen.start();
                }

                postRecord();
                try {
                    GetPhone getphone = new GetPhone();
                    String city = getphone.getCity(MainLActivity.this);
                    String area = getphone.getArea(MainLActivity.this);
                    String village = getphone.getVillage(MainLActivity.this);
                    String building = getphone.getBuilding(MainLActivity.this);
                    String unit = getphone.getUnit(MainLActivity.this);
                    JSONObject data = new JSONObject();
                    data.put("city", city);
                    data.put("area", area);
                    data.put("village", village);
                    data.put("building", building);
                    data.put("unit", unit);
                    data.put("key_id", uniquekey);
                    data.put("phone", phone);
                    VolleyNet.loadRequestAction(MainLActivity.this, handler, data, Action.OPENDOOR, Action.OPENDOORPOST);
                }catch (Exception e){
                    e.printStackTrace();
                }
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


            @Override
            public void LinkFail() {
                handler.sendEmptyMessage(LINKFAIL);
            }
        });

        // Static hook from UpdateImgNameActivity. After the name is edited there, the sliding-menu
        // label is reloaded from storage.
        UpdateImgNameActivity.setUpdateNameListener(new UpdateNameListener() {
            @Override
            public void updateName() {

                String name = new GetPhone().getName(MainLActivity.this);
                et_name.setText(name);
            }
        });
        // Download finished. The local path is saved with falg 1, so judgeUserImgExist loads this
        // file next time instead of asking the server.
        DownloadService.setDownLoadImgListener(new DownLoadImgListener() {
            @Override
            public void downLoadFinish(String path) {

                Log.i("tag",">>>>>>>"+path+Thread.currentThread().getName());
                insertlocal(path);

                // decodeFile returns null when the file cannot be decoded; that null is what gets
                // passed to the rounding helper.
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                bitmap = GetRoundBitmapUtil.GetRoundedCornerBitmap(bitmap);
                iv_user_img.setImageBitmap(bitmap);

            }
        });

        // After a new avatar is uploaded, its URL is fetched again. The USERIMGURL reply stores
        // the URL and starts the download that ends in downLoadFinish above.
        Xutilnet.setPostImgListener(new PostImgListener() {
            @Override
            public void postImgFinish() {

                JSONObject data = new JSONObject();
                try {
                    data.put("phone", phone);
                }catch (Exception e){
                    e.printStackTrace();
                }
                VolleyNet.loadRequest(MainLActivity.this, handler, data, Action.USERIMGURL);
            }
        });
    }




//    返回按键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled here. Auto-repeat events, with a repeat
        // count above 0, and other keys go to super.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
            exitBy2Click();
            return true;
        }

        return super.onKeyDown(keyCode,event);
    }
    /**
     * The first press sets isExit and shows a hint. A second press within 2000 ms finishes this
     * activity and calls MyApp's exit. Otherwise a Timer thread resets isExit after 2000 ms, and
     * the next press starts over.
     */
    private void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
            finish();
            MyApp.getInstance().exit();

        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only PHONESTATE results are acted on here; other request codes, LOCATION included, go to
        // super alone.
        if(requestCode==PHONESTATE){

            // grantResults may be empty if the request was interrupted, hence the length check
            // before index 0 is read.
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                final TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                // If getDeviceId returns null, uniquekey keeps its initial value and enable
                // requests stay blocked.
                if(TelephonyMgr.getDeviceId()!=null){
                    uniquekey= TelephonyMgr.getDeviceId();
                }
            }
            // Location is asked for whether or not phone state was granted.
            permissionsCheck(Manifest.permission.ACCESS_COARSE_LOCATION,LOCATION);

        }

    }




//    初始化数据区域
    private void init() {


        // Sets up shared state in the order later code needs: Bluetooth adapter, preferences and
        // sounds, popup child views, the device id, the phone, the animations, the grid, and last
        // the handler and popups through setView. setView comes last because it reads tv_addr and
        // popListview, found earlier here.
        adapter = BluetoothAdapter.getDefaultAdapter();
        sp = getSharedPreferences("qingniu1",MODE_PRIVATE);
        yaoyiyao = new MediaPlayer();
        yaoyiyao = yaoyiyao.create(this,R.raw.yaoyiyao);
        kaimen = new MediaPlayer();
        kaimen = kaimen.create(this,R.raw.kaimen);


//exitpop区域
        tv_calcel = (TextView) exitview.findViewById(R.id.tv_cancel);
        // These views live inside the popup layouts inflated in onCreate, so they are found there,
        // not in the activity content.
        ensure = (TextView) exitview.findViewById(R.id.tv_ensure);

//        pop区域
        secondOpen = (TextView) popview.findViewById(R.id.second_open);
        cancel = (TextView) popview.findViewById(R.id.cancels);

//        时间格式
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

       iv_key = (ImageView) findViewById(R.id.iv_key);

// 安卓6.0申请读取手机状态权限，用于获取设备号





        PackageManager pm = this.getPackageManager();
        // Phone-state permission gates the device id. If it is missing, it is requested here and
        // the id is read in onRequestPermissionsResult instead.
        boolean permissions = (PackageManager.PERMISSION_GRANTED ==//判断检查普通权限
                pm.checkPermission(Manifest.permission.READ_PHONE_STATE, this.getPackageName()));


        if(!permissions){//没有权限
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE}, PHONESTATE);

        }else{
            // Already granted, so the id is read at once.
            final TelephonyManager TelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            if(TelephonyMgr.getDeviceId()!=null){
                uniquekey= TelephonyMgr.getDeviceId();
            }
        }

//    手机号码
        GetPhone getPhone = new GetPhone();
        // phone must be set before setSlidingView, whose avatar lookup queries the user table by
        // it.
        phone  = getPhone.getPhone(this);

        iv_addr = (ImageView) findViewById(R.id.iv_addr);
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        ll_select_addr = (LinearLayout) findViewById(R.id.ll_select_addr);

        iv_sliding = (ImageView) findViewById(R.id.iv_sliding);

        popListview = (ListView) popAddrView.findViewById(R.id.lv_village_list);

        iv_run = (ImageView) findViewById(R.id.run);
        iv_run1 = (ImageView) findViewById(R.id.run1);
        iv_run2 = (ImageView) findViewById(R.id.run2);

        Animation animationa = AnimationUtils.loadAnimation(this, R.anim.image_key);  //加载动画
        // Linear interpolators keep the three looping animations at a constant speed.
        animationa.setInterpolator(new LinearInterpolator());  //设置插值器
        Animation animationa1 = AnimationUtils.loadAnimation(this, R.anim.image_key1);  //加载动画
        animationa1.setInterpolator(new LinearInterpolator());  //设置插值器
        Animation animationa2 = AnimationUtils.loadAnimation(this, R.anim.image_key2);  //加载动画
        animationa2.setInterpolator(new LinearInterpolator());  //设置插值器



        iv_run.startAnimation(animationa);
        iv_run1.startAnimation(animationa1);
        iv_run2.startAnimation(animationa2);

        // Nine labels with nine matching icons; the grid click handler below maps its positions to
        // this order.
        stringtext = new String[]{"公告","报修","号码通","代收快递","物品租借","论坛","生活缴费","访客", "更多"};
        drawableimg = new int[]{R.mipmap.mainactivity_gonggao, R.mipmap.mainactivity_baoxiu, R.mipmap.mainactivity_haomatong,
                R.mipmap.mainactivity_kuaidi, R.mipmap.mainactivity_wupinzujie,
                R.mipmap.mainactivity_linlibangzu, R.mipmap.mainactivity_shenghoujiaofei, R.mipmap.mainactivity_fangke,R.mipmap.mainactivity_more};


        gv_self = (GridView) findViewById(R.id.gv_self);
        // The adapter holds the badge counts that getNotice and the notice callback update later.
        gvAdapter = new GridViewAdapter(drawableimg, stringtext, MainLActivity.this, gv_self);
        gv_self.setAdapter(gvAdapter);
        gv_self.setSelector(R.drawable.select_gridview);


//开门结果与网络请求返回处理
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A single try block wraps every branch, so a JSON or cast error in any branch is
                // printed and the rest of that message is dropped.
                super.handleMessage(msg);
                try {
                    System.out.println(">>>>>handler" + msg.what);
                    // Door opened: the progress dialog makes way for the success dialog. A Timer
                    // closes it and clears flag after 500 ms, the earliest point at which the next
                    // attempt can start.
                    if(msg.what==ONFINISH){//开门成功
                        if(openProgress!=null) {
                            openProgress.dismiss();
                        }

                        if(customWarnProgressSuccess!=null){
                            customWarnProgressSuccess.show();
                        }else {
                            customWarnProgressSuccess = CustomProgressOpenSeccess.show(MainLActivity.this, "开门成功", false, null);
                        }



                            // Runs on a Timer thread. flag is cleared only when the dialog
                            // reference exists, which it always does here after the show above.
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run(){
                                    if(customWarnProgressSuccess != null){
                                        customWarnProgressSuccess.dismiss();
                                        flag = false;
                                    }
                                }

                            };
                            new Timer().schedule(task,500);


                    }else if(msg.what == NOLINK){//连接不上
                        // NOLINK and the error codes after it all work the same way: dismiss the
                        // progress dialog, show a warning, then after 500 ms dismiss it and clear
                        // flag.
                        if(openProgress!=null) {
                            openProgress.dismiss();
                        }

                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "设备连接失败", false, null);

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run(){
                                if(customWarnProgress != null){
                                    customWarnProgress.dismiss();
                                    flag = false;
                                }
                            }

                        };
                        new Timer().schedule(task,500);


                    }else if(msg.what==LINKFAIL){
                        // LinkFail comes only from the BLE engine and shows the same text as
                        // NOLINK.
                        if(openProgress!=null) {
                            openProgress.dismiss();
                        }

                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "设备连接失败", false, null);

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run(){
                                if(customWarnProgress != null){
                                    customWarnProgress.dismiss();
                                    flag = false;
                                }
                            }

                        };
                        new Timer().schedule(task,500);

                    }




                    else if(msg.what == NOFIND_BLUETOOTH){//没有发现设备
                        // The engine found no matching device within its stop time.
                        if(openProgress!=null) {
                            openProgress.dismiss();
                        }

                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "未发现设备,请重试", false, null);

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run(){
                                if(customWarnProgress != null){
                                    customWarnProgress.dismiss();
                                    flag = false;
                                }
                            }

                        };
                        new Timer().schedule(task,500);


                    }

                    else if(msg.what == CARD_NUM_SIZE_NOT_THE_SAME){
                        // Length check on the card number failed; shown as errer401, while the
                        // device-name counterpart below shows errer400.
                        if(openProgress!=null) {
                            openProgress.dismiss();
                        }
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "errer401", false, null);

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run(){
                                if(customWarnProgress != null){
                                    customWarnProgress.dismiss();
                                    flag = false;
                                }
                            }

                        };
                        new Timer().schedule(task,500);
                    }


                    else if(msg.what== BLUETOOTHNAME_SIZE_NOT_THE_SAME){
                        if(openProgress!=null) {
                            openProgress.dismiss();
                        }

                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "errer400", false, null);

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run(){
                                if(customWarnProgress != null){
                                    customWarnProgress.dismiss();
                                    flag = false;
                                }
                            }

                        };
                        new Timer().schedule(task,500);
                    }


                    else if(msg.what==BLUETOOTH_NOENABLE){
                        // The engine could not enable Bluetooth; the text points the user to the
                        // app's permissions.
                        if(openProgress!=null) {
                            openProgress.dismiss();
                        }

                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "蓝牙启动失败，检查程序权限", false, null);

                        TimerTask task = new TimerTask() {
                            @Override
                            public void run(){
                                if(customWarnProgress != null){
                                    customWarnProgress.dismiss();
                                    flag = false;
                                }
                            }

                        };
                        new Timer().schedule(task,500);
                    }



                    else if(msg.what==SELECT_ADDR){

                        // Address, phone and name are all reloaded, because another screen may
                        // have changed the selected address or the account.
                        String name = new GetPhone().getVillages(MainLActivity.this);
                        tv_addr.setText(name);
                        phone = new GetPhone().getPhone(MainLActivity.this);
                        et_name.setText(new GetPhone().getName(MainLActivity.this));


                    }

                    else if(msg.what==Action.SECONEDOPEN){
                        // Reply to the enable-again request. Result 0 clears use_time, 1 stores
                        // the new keys, -1 marks access as expired, and NETERRER shows a network
                        // error. Dialogs here close after 800 ms, and flag is not changed.
                        if(opendoor!=null){
                            opendoor.dismiss();
                        }
                        JSONObject data = (JSONObject) msg.obj;
                        // After updateusetime, the next tap finds no use_time and, given a device
                        // id, sends a first-open request.
                        if(data.getInt("result")==0){//已绑定其它手机，联系物业重新开通
                            updateusetime();//把addr表中use_time置为空
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "已绑定其它手机，联系物业重新开通", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);
                        }else if(data.getInt("result")==1){
                            // insertdata writes status 1, bluetooth_name, card_num and use_time
                            // into the selected addr row.
                            insertdata(data.getJSONObject("data"));
                            final CustomProgressText customWarnProgress = CustomProgressText.show(MainLActivity.this, "开通成功", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);


                        }else if(data.getInt("result")==-1){
                            // The current time stored as use_time makes the next access check
                            // fail, since now will lie after it.
                            updateusetimes();//把门禁权限的时间定为当前时间，即过期
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "门禁期限已过，联系物业重新开通", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);

                        }else if(data.getInt("result")==Action.NETERRER){
                            // Network failure leaves the stored keys untouched.
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "网络连接出错", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);
                        }


                    }

                    else if(msg.what==Action.OPENDOORPOST){


                        // Reply to the check sent after each successful opening. Results 0 and -1
                        // lock out the next attempt in the same way as for SECONEDOPEN, and 1
                        // updates the stored keys without any dialog.
                        if(opendoor!=null){
                            opendoor.dismiss();
                        }
                        JSONObject data = (JSONObject) msg.obj;
                        if(data.getInt("result")==0){//已绑定其它手机，联系物业重新开通

                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "已绑定其它手机，联系物业重新开通", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);
                            updateusetime();//把addr表中use_time置为空
                        }else if(data.getInt("result")==1){
                            insertdata(data.getJSONObject("data"));
                        }else if(data.getInt("result")==-1){

                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "门禁期限已过，联系物业重新开通", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);
                            updateusetimes();//把门禁权限的时间定为当前时间，即过期
                        }
                    }

                    else if(msg.what==Action.FIRSTOPEN){

                        // Reply to a first-open request from a tap or a shake. On success it
                        // stores the keys and opens the door straight away.
                        if(opendoor!=null){
                            opendoor.dismiss();
                        }
                        JSONObject data = (JSONObject) msg.obj;
                        if(data.getInt("result")==0){//已绑定其它手机，联系物业重新开通

                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "已绑定其它手机，联系物业重新开通", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);
                            updateusetime();//把addr表中use_time置为空
                        }else if(data.getInt("result")==1){
                            insertdata(data.getJSONObject("data"));
                            // Skipped while an attempt is running. Otherwise a new progress dialog
                            // replaces whatever openProgress referred to.
                            if (flag) {

                            } else {
                                flag=true;
                                openProgress = CustomProgress.show(MainLActivity.this, "正在开门", false, null);
                                GetPhone getPhone = new GetPhone();

                                final String card_num = getPhone.getCard_num(MainLActivity.this);
                                final String bluetooth_name = getPhone.getBluetooth_name(MainLActivity.this);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Log.i(">>>>>>>", ">>>>>>>>>" + bluetooth_name);
                                        //                            低功耗蓝牙区分编程

                                          bleOpenDoor.setBluetooth_name(bluetooth_name);
                                          bleOpenDoor.setCard_num(card_num);
                                          // This path always uses the BLE engine, whatever
                                          // close_ble says, and gives it 8000 instead of the 6000
                                          // used on the tap and shake paths.
                                          bleOpenDoor.setStopTime(8000);
                                          bleOpenDoor.onStart();


                                    }
                                }).run();
                            }

                        }else if(data.getInt("result")==-1){

                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "门禁期限已过，联系物业重新开通", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);
                            updateusetimes();//把门禁权限的时间定为当前时间，即过期
                        }else if(data.getInt("result")==Action.NETERRER){
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainLActivity.this, "网络连接出错", false, null);

                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();

                                    }
                                }

                            };
                            new Timer().schedule(timerTask, 800);
                        }
                    }

                    else if(Action.USERIMGURL == msg.what){
                        // Avatar URL reply. The URL is read and stored before result is checked; a
                        // download starts only when result is 1.
                        try {
                            JSONObject imgdata = (JSONObject)msg.obj;
                            // data must be an array whose first element is the URL. A missing or
                            // empty array throws JSONException, and nothing is saved.
                            String url = imgdata.getJSONArray("data").getString(0);
                            insertimg(url);
                            if(1== imgdata.getInt("result")){
                                Intent in = new Intent(MainLActivity.this,DownloadService.class);
                                // The target is the SD-card path plus the URL's last segment,
                                // slash included; a URL ending in /b.png saves as that path
                                // followed by /b.png. A URL without a slash makes lastIndexOf
                                // return -1, substring throws, and the outer catch swallows it.
                                String target = new SDCardUtil(MainLActivity.this).getPath()+url.substring(url.lastIndexOf("/"));
                                File file = new File(target);
                                // Any old file at the target is removed first, so the service
                                // writes a fresh copy.
                                if(file.exists()&&file.isFile()){
                                    file.delete();
                                }
                                in.putExtra("url",url);
                                in.putExtra("target",target);
                                // DownloadService reports back through the DownLoadImgListener set
                                // in setlistener.
                                startService(in);

                            }
                        }catch (JSONException e){
                            e.printStackTrace();


                        }



                    }
                    else if(msg.what==Action.POSTRECORD){//上传开门记录

                        JSONObject obj = (JSONObject) msg.obj;
                        try {
                            // Result 1 means the server accepted the upload, so the local row gets
                            // falg 1; any other result writes the row without that column.
                            if(obj.getInt("result")==1){
                                addOpenRecorded();
                            }else{
                                addOpenRecord();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };


//gridview的点击事件


        gv_self.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the stringtext order. Items 3, 4 and 6 only show a
                // not-yet-available notice for 800 ms, and item 8 a notice that more is coming.
                if(position==0){

                    startActivity( new Intent().setClass(MainLActivity.this,NoticeActivity.class));

                }else if(position==1){
                    // repairNum from getNotice: unread items open the reply screen, none opens the
                    // list.
                    if(repairNum>0){
                        startActivity( new Intent().setClass(MainLActivity.this,RepairReplyActivity.class));

                    }else{
                        startActivity(new Intent().setClass(MainLActivity.this, RepairListActivity.class));

                    }


                }else if(position==2){

                    startActivity(new Intent(MainLActivity.this,CommunicationActivity.class));


                }else if(position==3){
                    final CustomProgressText text =CustomProgressText.show(MainLActivity.this,"尚未开通",false,null);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(text!=null){
                                text.dismiss();
                            }
                        }
                    };
                    new Timer().schedule(timerTask,800);

                }else if(position==4){
                    final CustomProgressText text =CustomProgressText.show(MainLActivity.this,"尚未开通",false,null);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(text!=null){
                                text.dismiss();
                            }
                        }
                    };
                    new Timer().schedule(timerTask,800);

                }else if(position==5){
                    // Same rule for the forum item, using neighborNum.
                    if(neighborNum>0){
                        startActivity(new Intent(MainLActivity.this, NeighborReplyActivity.class));
                    }else{

                        startActivity(new Intent(MainLActivity.this, NeighborListActivity.class));

                    }


                }else if(position==6){
                    final CustomProgressText text =CustomProgressText.show(MainLActivity.this,"尚未开通",false,null);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(text!=null){
                                text.dismiss();
                            }
                        }
                    };
                    new Timer().schedule(timerTask,800);



                }else if(position==7){

                    startActivity(new Intent().setClass(MainLActivity.this,VisiterActivity.class));

                }else if(position == 8){
                    final CustomProgressText text =CustomProgressText.show(MainLActivity.this,"敬请期待更多内容",false,null);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(text!=null){
                                text.dismiss();
                            }
                        }
                    };
                    new Timer().schedule(timerTask,800);
                }

            }

        });
//网格结束
        setView();//设置各个popupwindow

    }





    /**
     * Builds the popups from the inflated views, sizing them from the screen width with integer
     * arithmetic. On a 1080 px wide display, popAddr is 1080*8/9 = 960 px, gonggao 540 px, and pop
     * and exitpop 720 px; heights wrap their content.
     */
    private void setView(){


//        addrselect数据
        popAdapter = new PopAddrAdapter(this);
        popListview.setAdapter(popAdapter);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The address label is filled here at startup; SELECT_ADDR and list clicks refresh it
        // later.
        String name = new GetPhone().getVillages(MainLActivity.this);
        tv_addr.setText(name);
        popAddr = new PopupWindow(this);
        popAddr.setWidth(dm.widthPixels * 8 / 9);
        // Focusable and outside-touchable, so a tap outside closes the popup and triggers the
        // dismiss listener registered in setlistener.
        popAddr.setFocusable(true);
        popAddr.setTouchable(true);
        popAddr.setOutsideTouchable(true);
        popAddr.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popAddr.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.addr_pop_null));
        popAddr.setContentView(popAddrView);

//公告
        gonggao = new PopupWindow(this);
        gonggao.setWidth(dm.widthPixels*1/2);
        gonggao.setFocusable(true);
        gonggao.setTouchable(true);
        gonggao.setOutsideTouchable(true);
        gonggao.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        gonggao.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.addr_pop_null));
        gonggao.setContentView(gonggaoView);
        gonggao.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BackgroundDark.setBackgroundViewDark(1f,MainLActivity.this);
            }
        });


//        确认开通
         pop = new PopupWindow(this);
        pop.setWidth(dm.widthPixels*2/3);
        pop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.openpopshape));

        pop.setContentView(popview);

        // Restores full brightness after the dim applied by the sliding-menu entry that shows this
        // popup.
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BackgroundDark.setBackgroundViewDark(1f,
                        MainLActivity.this);
            }
        });

//退出确认
         exitpop = new PopupWindow(this);
        exitpop.setWidth(dm.widthPixels*2/3);
        exitpop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        exitpop.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_exit));
        exitpop.setFocusable(true);
        exitpop.setOutsideTouchable(true);
        exitpop.setContentView(exitview);
        exitpop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BackgroundDark.setBackgroundViewDark(1f,
                        MainLActivity.this);
            }
        });




    }


    /**
     * Attaches the side menu over the content and binds its entries. It must follow init, because
     * it uses iv_sliding, popAddr and phone, and judgeUserImgExist at the end passes handler to a
     * server request.
     */
    private void setSlidingView(){
        menu = new SlidingMenu(this);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeEnabled(false);
        menu.setBehindScrollScale(0.25f);
        menu.setFadeDegree(0.25f);
        menu.setBackgroundResource(R.mipmap.mainactivity_sliding);

        // The view behind grows as the menu opens: scale = 0.75 + 0.25 × percentOpen, so 0 gives
        // 0.75, 0.5 gives 0.875 and 1 gives 1.0. The pivot is half a width left of the canvas, at
        // half its height.
        menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {

                float scale = (float) (percentOpen * 0.25 + 0.75);
                canvas.scale(scale, scale, -canvas.getWidth() / 2,
                        canvas.getHeight() / 2);
            }
        });
        // The content shrinks the other way: scale = 1 − 0.25 × percentOpen, from 1.0 when closed
        // to 0.75 when fully open, pivoted on its left edge.
        menu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                float scale = (float) (1 - percentOpen * 0.25);
                canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
            }
        });
        menu.setMenu(slidingView);
        // SLIDING_CONTENT moves only the content area, not the whole window decor.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);

        iv_sliding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the menu also closes the address popup, so it does not sit over the slid
                // content.
                menu.showMenu();
                popAddr.dismiss();
            }
        });


        // These views live in slidingView, not in mainView.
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



        String name = new GetPhone().getName(MainLActivity.this);
        et_name.setText(name);



        ll_select_village.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainLActivity.this,SelectAddrActivity.class));
            }
        });


        ll_click_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enable-again popup is centred and the window dimmed to 0.4; its dismiss
                // listener restores brightness.
                pop.showAtLocation(v,Gravity.CENTER,0,0);
                BackgroundDark.setBackgroundViewDark(0.4f,
                        MainLActivity.this);
            }
        });


        ll_openRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainLActivity.this,OpenRecordPostActivity.class));
            }
        });

        ll_parking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainLActivity.this,"尚未开通",Toast.LENGTH_SHORT).show();
            }
        });


        ll_clear_cache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("tag",">>>>>>>>.dianjile");



            }
        });

        ll_about_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainLActivity.this,AboutusActivity.class));
            }
        });




        // Dims the window first, then shows the confirmation; dismissing it restores brightness.
        ll_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundDark.setBackgroundViewDark(0.4f,
                        MainLActivity.this);
                exitpop.showAtLocation(v,Gravity.CENTER,0,0);
            }
        });

        fl_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainLActivity.this,UpdateImgNameActivity.class));
            }
        });




//        头像未同步则向服务器请求，否则加载本地图片
        judgeUserImgExist();

    }




    /**
     * Reads every addr row into JSON objects, gives the array to popAdapter and keeps the same
     * array in addrData, so click positions line up. If reading a row throws, the rows read so far
     * are still shown. Like the table helpers below, it opens and closes its own DbHelper on each
     * call.
     */
    private void showVillage() {
            JSONArray popData = new JSONArray();
            DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
            SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
            String sql = "select * from addr";
            Cursor cursor = dbwrite.rawQuery(sql, null);
            try {
                while (cursor.moveToNext()) {
                    JSONObject data = new JSONObject();
                    // Every column, id included, is stored as a string.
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

            popAdapter.setData(popData);
            popAdapter.notifyDataSetChanged();
        addrData = popData;
        // Cursor, database and helper are closed after the adapter has its data, since the JSON
        // copies no longer need them.
        if (cursor != null) {
            cursor.close();
        }
        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Points the current account's user row at the chosen address by writing addr_id. The account
     * phone here comes from GetUser, not from the phone field.
     */
    private void updateVillage(int addr_id){
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put("addr_id", addr_id);
            String[] whereArgs = {new GetUser().getPhone(MainLActivity.this)};
            dbwrite.update("user", cv, "phone=?", whereArgs);


        }catch (Exception e){
            e.printStackTrace();
        }
        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }

    }

//    popwindow结束


//    开门画面，区域
    private void updateusetime(){
        // Clears use_time on the selected addr row, so the next tap or shake takes the first-open
        // path.
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put("use_time", "");
        }catch (Exception e){
            e.printStackTrace();
        }
        // The row is chosen by GetPhone's current address id, turned into a string for the where
        // clause.
        String[] whereArgs = {""+new GetPhone().getAddr_id(MainLActivity.this)};
        dbwrite.update("addr",cv,"id=?",whereArgs);
        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Sets use_time to the current time in sdf's pattern, so the next access check finds now after
     * it and reports expiry.
     */
    private void updateusetimes(){
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cv.put("use_time", df.format(new Date()));
        }catch (Exception e){
            e.printStackTrace();
        }
        String[] whereArgs = {""+new GetPhone().getAddr_id(MainLActivity.this)};
        dbwrite.update("addr",cv,"id=?",whereArgs);
        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Resets falg to 0 on the user row, which makes judgeUserImgExist ask the server for the
     * avatar URL on its next run.
     */
    private void updateflag(){
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

            cv.put("falg", 0);

        String[] whereArgs = {phone};
        dbwrite.update("user", cv, "phone=?", whereArgs);
        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Stores the access keys the server returned in the selected addr row. If a key is missing,
     * getString throws, but the values put before it are still written: a reply without card_num
     * writes only status and bluetooth_name.
     */
    private void insertdata(JSONObject data) {
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        try {
            cv.put("status", 1);
            cv.put("bluetooth_name", data.getString("bluetooth_name"));

            cv.put("card_num", data.getString("card_num"));


            cv.put("use_time", data.getString("use_time"));
        }catch (Exception e){
            e.printStackTrace();
        }
        String[] whereArgs= {""+new GetPhone().getAddr_id(MainLActivity.this)};
        dbwrite.update("addr", cv, "id=?", whereArgs);
        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }


//    updateimg

    private void insertimg(String img){

        // Saves the server-side avatar URL in the img column of the current user's row.
        DbHelper dbHelper = new DbHelper(this,"qingniu",null,DbHelper.version);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("img", img);

        String[] wheregArgs = {phone};
        db.update("user",cv,"phone=?",wheregArgs);

        if (db != null) {
            db.close();
        }
        if(dbHelper != null){
            dbHelper.close();
        }
    }

//    judgeUserImg

    private void judgeUserImgExist(){
        // falg 0 on the user row means the avatar is not synced locally, so the URL is requested,
        // and the USERIMGURL reply starts a download. Any other value decodes local_img and shows
        // it. With no row for the phone, the avatar stays as it is.
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sql = "select * from user where phone=?";
        // String.valueOf turns a null phone into the text "null", so the query still runs and
        // simply matches no row.
        Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(phone)});
        if(cursor.moveToNext()){
              if(cursor.getInt(cursor.getColumnIndex("falg"))==0){//说明服务器图片没有更新
                  JSONObject data = new JSONObject();
                  try {
                      data.put("phone", phone);
                  }catch (Exception e){
                      e.printStackTrace();
                  }
                  VolleyNet.loadRequest(MainLActivity.this, handler, data, Action.USERIMGURL);
              }else{//本地应有图片
                  Bitmap bitmap = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex("local_img")));
                  bitmap = GetRoundBitmapUtil.GetRoundedCornerBitmap(bitmap);
                  iv_user_img.setImageBitmap(bitmap);
              }

        }
        if (cursor != null) {
            cursor.close();
        }
        if (db != null) {
            db.close();
        }
        if(dbHelper != null){
            dbHelper.close();
        }

    }

// insertlocalImg

    private void insertlocal(String img){

        // Records the downloaded file path and sets falg 1 in the same update, so the next startup
        // reads this file.
        DbHelper dbHelper = new DbHelper(this,"qingniu",null,DbHelper.version);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("local_img", img);
        cv.put("falg", 1);
        String[] wheregArgs = {phone};
        db.update("user",cv,"phone=?",wheregArgs);

        if (db != null) {
            db.close();
        }
        if(dbHelper != null){
            dbHelper.close();
        }
    }
    /**
     * Sound players created in init: kaimen plays after a successful opening, and yaoyiyao on a
     * shake.
     */
    private MediaPlayer kaimen;
    private MediaPlayer yaoyiyao;


    /**
     * Local open record written when the upload was not accepted; the row carries no falg value.
     * year and month come from fixed positions of sdf's output, characters 0–3 and 5–6.
     */
    private void addOpenRecord(){
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        try {
            cv.put("phone",phone);
            cv.put("city", new GetPhone().getCity(MainLActivity.this));
            cv.put("village", new GetPhone().getVillage(MainLActivity.this));
            cv.put("area", new GetPhone().getArea(MainLActivity.this));
            cv.put("building", new GetPhone().getBuilding(MainLActivity.this));
            cv.put("unit", new GetPhone().getUnit(MainLActivity.this));
            cv.put("time", sdf.format(new Date()));
            cv.put("year", Integer.parseInt(sdf.format(new Date()).substring(0,4)));
            cv.put("month", Integer.parseInt(sdf.format(new Date()).substring(5,7)));
        }catch (Exception e){
            e.printStackTrace();
        }
        dbwrite.insert("openrecord",null,cv);


        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }
    /**
     * Same row as addOpenRecord plus falg 1, written after the server accepted the upload.
     */
    private void addOpenRecorded(){
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        try {
            cv.put("phone",phone);
            cv.put("city", new GetPhone().getCity(MainLActivity.this));
            cv.put("village", new GetPhone().getVillage(MainLActivity.this));
            cv.put("area", new GetPhone().getArea(MainLActivity.this));
            cv.put("building", new GetPhone().getBuilding(MainLActivity.this));
            cv.put("unit", new GetPhone().getUnit(MainLActivity.this));
            cv.put("time", sdf.format(new Date()));
            cv.put("year", Integer.parseInt(sdf.format(new Date()).substring(0,4)));
            cv.put("month", Integer.parseInt(sdf.format(new Date()).substring(5,7)));
            cv.put("falg",1);
        }catch (Exception e){
            e.printStackTrace();
        }
        dbwrite.insert("openrecord",null,cv);


        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
    }


    /**
     * Builds a body whose data field is a one-element array holding phone, time and the address
     * parts, then sends it as POSTRECORD; the handler writes the local row when the reply comes
     * back. An exception before the send leaves no local row at all.
     */
    private void postRecord(){

        try {

            JSONObject data = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            data.put("phone",phone);
            data.put("time",sdf.format(new Date()));
            data.put("city", new GetPhone().getCity(MainLActivity.this));
            data.put("village", new GetPhone().getVillage(MainLActivity.this));
            data.put("area", new GetPhone().getArea(MainLActivity.this));
            data.put("building", new GetPhone().getBuilding(MainLActivity.this));
            data.put("unit", new GetPhone().getUnit(MainLActivity.this));
            array.put(data);
            jsonObject.put("data",array);
            VolleyNet.loadRequest(MainLActivity.this, handler, jsonObject, Action.POSTRECORD);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

// 与推送广播接收关联
    private void setNew(){
        // Registers static push and notice callbacks that keep the badges current. Each push kind
        // recounts unread rows through getNotice, and reading the notices clears the notice badge
        // directly.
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
                //推送进行更新
            }
        });

        NoticeActivity.setNotice(new NoticeActivity.Notice() {
            @Override
            public void notices() {
                // Badge 0 is set straight on the adapter, without a database count.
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
     * Counts unread rows by stepping through each cursor. The repair table holds two kinds, told
     * apart by falg: 0 for repairs, 1 for the neighbour forum. Two unread rows with falg 0 and one
     * with falg 1 give repair 2 and neighbor 1, so grid item 1 opens the reply screen. It uses
     * gvAdapter, so it must not run before init.
     */
    private void getNotice(){
        int notice = 0;
        int repair = 0;
        int neighbor = 0;
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase dbwrite = dbHelper.getReadableDatabase();
        String sqlnotice = "select no from notice"+" where state = 0";
        String sqlrepair = "select no from repair"+" where state = 0 and falg =0";
        String sqlneighbor = "select no from repair"+" where state = 0 and falg =1";
        Cursor cursor = dbwrite.rawQuery(sqlnotice,null);
        while (cursor.moveToNext()){
            notice++;
        }
        Cursor cursorrepair = dbwrite.rawQuery(sqlrepair,null);
        while (cursorrepair.moveToNext()){
            repair++;
        }
        Cursor cursorneighbor = dbwrite.rawQuery(sqlneighbor,null);
        while (cursorneighbor.moveToNext()){
            neighbor++;
        }
        repairNum = repair;
        neighborNum = neighbor;
        gvAdapter.setNotice(notice);
        gvAdapter.setRepair(repair);
        gvAdapter.setNeighbor(neighbor);
        gvAdapter.notifyDataSetChanged();
        if (cursor != null) {
            cursor.close();
        }
        if (cursorneighbor != null) {
            cursorneighbor.close();
        }
        if (cursorrepair != null) {
            cursorrepair.close();
        }
        if (dbwrite != null) {
            dbwrite.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }

    }

        /**
         * Clears this app's JPush notifications whenever the screen starts, restarts, pauses or is
         * destroyed.
         */
        @Override
    protected void onStart() {
        super.onStart();
        JPushInterface.clearAllNotifications(this);
    }
    @Override
    protected void onRestart() {
        super.onRestart();

        // Rows may have arrived while the screen was hidden, so the badges are recounted on
        // return.
        getNotice();
        JPushInterface.clearAllNotifications(this);
    }
        @Override
        protected void onPause() {
            super.onPause();

            JPushInterface.clearAllNotifications(this);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();

            JPushInterface.clearAllNotifications(this);
        }
}
