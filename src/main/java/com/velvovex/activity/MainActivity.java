/*
 * Runs the home screen of a door-access app: it keeps the user's selected door address, opens that
 * door over Bluetooth when the key is tapped or the phone is shaken, and shows notice badges, a
 * sliding side menu and several popups. Results of door attempts and of every VolleyNet request go
 * to one main-thread Handler built in init(). The two door classes report through listener
 * callbacks that post the 101–107 codes, and network replies arrive as messages whose obj the
 * handler casts to JSONObject. onCreate must call init() before setSlidingView() and
 * setlistener(), because init() creates sp, the handler and, through setView(), the popups those
 * methods use. The preference file and the SQLite database, both named qingniu, are shared state:
 * preference id holds the selected addrId, with "0" meaning none, and the volatile flag blocks a
 * second opening until a result arrives.
 */
package com.velvovex.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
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
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.base.BLEListener;
import com.example.door.BLEOpenDoor;
import com.example.door.TraditionListener;
import com.example.door.TraditionOpenDoor;
import com.velvovex.adapter.GridViewAdapter;
import com.velvovex.adapter.PopAddrAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.db.dao.UserAddrDao;
import com.velvovex.db.impl.UserAddrDaoImpl;
import com.velvovex.domain.UserAddr;
import com.velvovex.interfaces.AddrSelectListener;
import com.velvovex.interfaces.DownLoadImgListener;
import com.velvovex.interfaces.PostImgListener;
import com.velvovex.interfaces.UpdateNameListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.net.Xutilnet;
import com.velvovex.service.DownloadService;
import com.velvovex.service.MyReceiver;
import com.velvovex.slidingmenu.SlidingMenu;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.Action;
import com.velvovex.util.BackgroundDark;
import com.velvovex.util.GetRoundBitmapUtil;
import com.velvovex.util.LogUtil;
import com.velvovex.util.MyApp;
import com.velvovex.util.SDCardUtil;
import com.velvovex.util.ShakeListener;
import com.velvovex.util.UserAddrUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomProgressGongGao;
import com.velvovex.view.CustomProgressOpenSeccess;
import com.velvovex.view.CustomWarnProgress;
import com.zxing.activity.CaptureActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class MainActivity extends Activity{
    /**
     * Default Bluetooth adapter, fetched once in init(); it is null on a device without Bluetooth,
     * and open() treats null the same way as a switched-off adapter.
     */
    private BluetoothAdapter adapter;
    /**
     * Door-result codes posted by the door listeners. They share one Handler with SELECT_ADDR
     * (100) and the request codes 202, 1005, 10037, 10043, 10044 and 10049, so every value must stay
     * distinct from those.
     */
    private static int NOFIND_BLUETOOTH=101;
    private static int ONFINISH=102;
    private static int BLUETOOTHNAME_SIZE_NOT_THE_SAME=103;
    private static int CARD_NUM_SIZE_NOT_THE_SAME=104;
    private static int BLUETOOTH_NOENABLE=105;//蓝牙未开启
    private static int NOLINK =106;            //快速连接失败
    private static int LINKFAIL = 107;
    private CustomProgress opendoor;
    /**
     * Spinner shown while a door opening runs. It is created on the first attempt and reused
     * afterwards; each of the seven door-result branches in the handler dismisses it before
     * showing its own dialog.
     */
    private CustomProgress openProgress;
    private View    slidingView,
                    popAddrView,
                    popview,
                    exitview;
    private ImageView iv_sliding,iv_key,iv_addr,iv_user_img;
    private LinearLayout    ll_addr,
                            ll_select_addr;
    private TextView tv_addr;
    private PopupWindow popAddr,pop,exitpop;
    private PopAddrAdapter popAdapter;
    private ListView popListview;
    /**
     * Set when the instance is constructed, so it is this activity; anonymous listeners use it
     * wherever they need a Context.
     */
    private Context context=this;
    /**
     * Rows currently shown in the address popup, possibly narrowed by the search box. Item clicks
     * index into this array, so it has to match what popAdapter displays.
     */
    private JSONArray addrData=new JSONArray();
    /**
     * Unfiltered address rows built by showVillage(). The search filter reads from here and writes
     * its result only to addrData, so clearing the query brings every row back.
     */
    private JSONArray addrDataAll=new JSONArray();
    private EditText et_content;
    /**
     * Static, so the pending-exit state belongs to the class rather than to one screen; the first
     * back press sets it and a timer clears it 2000 ms later.
     */
    private static Boolean isExit = false;//退出程序的标记
    /**
     * True from the moment open() starts an attempt until a handler result branch clears it 500 ms
     * after showing the outcome. It is read on the main thread and written from Timer threads,
     * hence volatile. It is set true only in open() and reset only by the door-result timers, so
     * each failure code a listener can post needs a handler branch or opening stays blocked.
     */
    private volatile boolean flag=false;
    private BLEOpenDoor bleOpenDoor;
    private UserAddr userAddr;
    /**
     * Account phone number read from preferences in init(); it goes into every request body and
     * selects the user row in insertimg() and insertlocal().
     */
    private String phone;
    /**
     * Sound clips: yaoyiyao plays on each shake accepted by close_shake, kaimen on each successful
     * opening while close_opendoor_audio is true.
     */
    private MediaPlayer yaoyiyao=null,kaimen=null;
    private GridView gv_self;
    /**
     * Parallel to stringtext: index i holds the icon for label i, and the grid click handler's
     * position checks rely on the same order.
     */
    private int[] drawableimg;
    private String[] stringtext;
    private GridViewAdapter gvAdapter;

    private int repairNum=0;
    private int neighborNum=0;
    private TextView    et_name,
                        tv_calcel,
                        ensure,
                        cancel,
                        secondOpen;
    private FrameLayout fl_update;
    private LinearLayout    ll_select_village,
                            ll_click_open,
                            ll_openRecord,
                            ll_parking,
                            ll_clear_cache,
                            ll_about_us,
                            ll_exit;
    private SlidingMenu menu;
    private TraditionOpenDoor opendooraction;
    /**
     * Pattern yyyy-MM-dd HH:mm:ss. It parses the address's startTime and endTime and formats
     * record timestamps, and addOpenRecord() cuts year and month out of its output by fixed
     * offsets, so changing the pattern affects all of these.
     */
    private SimpleDateFormat sdf;
    private SharedPreferences sp;
    private Handler handler;
    private PopupWindow gonggao;
    private View gonggaoView;
    /**
     * Spinner for a QR-based remote opening: shown in onActivityResult after the request is sent,
     * and dismissed by the REMOTEOPEN or Action.NETERRER branch of the handler.
     */
    private CustomProgress remoteOpenProgress;
    /**
     * Success dialog for Bluetooth openings, created on the first success and shown again on later
     * ones; the ONFINISH timer dismisses it.
     */
    private CustomProgressOpenSeccess customWarnProgressSuccess;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        slidingView = LayoutInflater.from(this).inflate(R.layout.sliding_menu,null);
        popAddrView = LayoutInflater.from(this).inflate(R.layout.pop_addr, null);
        popview = LayoutInflater.from(this).inflate(R.layout.opendoor,null);
        exitview = LayoutInflater.from(this).inflate(R.layout.exit,null);
        gonggaoView=LayoutInflater.from(this).inflate(R.layout.gonggao,null);
        init();
        setSlidingView();
        setlistener();
        setNew();
        getNotice();
        net();
        MyApp.getInstance().addActivity(this);
        // Runtime permissions exist from API 23, so only there is coarse location checked and, if
        // missing, requested with request code 1.
        if (Build.VERSION.SDK_INT>22){
        permissionsCheck(Manifest.permission.ACCESS_COARSE_LOCATION, 1);
        }

    }
   /**
    * Sends two requests at start-up: the door-permission list for this phone, answered in the
    * Action.JURI branch, and a login check carrying the stored imsi, answered in the
    * Action.LOGINEXECTIONNUM branch. A JSON exception while building a body stops the requests not
    * yet sent.
    */
   private void net(){
       try {
           JSONObject jo = new JSONObject();
           jo.put("phone", phone);
           LogUtil.log(jo + ">>>>");
           VolleyNet.newLoadRequest(this, handler, jo, Action.JURI,"bleJuri");

           JSONObject jList = new JSONObject();
           jList.put("phone", phone);
           jList.put("imsi",sp.getString("imsi",""));
           LogUtil.log(jList+">>>>");
           VolleyNet.newLoadRequest(this, handler, jList, Action.LOGINEXECTIONNUM,"loginExecption");
       } catch (Exception e) {
           e.printStackTrace();
       }
   }
    // 在需要申请权限的地方
    public void  permissionsCheck(String permission, int PermId) {
        boolean isStatua = (PackageManager.PERMISSION_GRANTED == getPackageManager().
                checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, getPackageName()));
        if (isStatua) {
        } else {
            CustomProgressGongGao.show(this,"尊敬的用户，鉴于安卓6.0的新特性，使用蓝牙功能硬性要求定位权限,如果程序未获得定位权限将无法搜索到设备", true, null);
            ActivityCompat.requestPermissions(this, new String[]{permission}, PermId);
        }
    } // 如果已经获取到了权限，直接进行下一步操作



    /**
     * Validates and starts one door opening. With no selected address (id "0") it only shows a
     * toast. Otherwise it reloads the address, checks that now lies between its startTime and
     * endTime, and hands card and Bluetooth name to BLEOpenDoor or, when close_ble is true, to
     * TraditionOpenDoor. The outcome does not come back as a return value but as a handler
     * message.
     */
    private void open(){
        try {
            if(sp.getString("id","0").equals("0")){
                Toast.makeText(context,"无开门权限",Toast.LENGTH_LONG).show();
            }else {
                // Reloaded on every attempt, so a choice made in the popup or in
                // SelectAddrActivity since the last opening is used.
                userAddr =UserAddrUtil.addr(context);
                if(adapter!=null&&adapter.isEnabled()) {
                    //判读手机时间与蓝牙开门权以的关系
                    String startTime=userAddr.getStartTime();
                    String endTime=userAddr.getEndTime();
                    Date date= new Date();
                    // A malformed startTime or endTime makes parse throw; the outer catch only
                    // prints it, and flag is still false, so the next tap can try again.
                    Date startDate = sdf.parse(startTime);
                    Date endDate = sdf.parse(endTime);
                    // Both bounds are inclusive: a now equal to startDate or endDate passes both
                    // tests, because before and after are strict, and goes on to open.
                    if(date.before(startDate)){
                        Toast.makeText(context,"门禁权限未生效",Toast.LENGTH_LONG).show();
                    }else if(date.after(endDate)){
                        Toast.makeText(context,"门禁权限过期",Toast.LENGTH_LONG).show();
                    }
                    else if (!flag){
                        //蓝牙未关闭正常开门逻辑
                        flag = true;
                        if (openProgress != null) {
                            openProgress.show();
                        } else {
                            openProgress = CustomProgress.show(context, "正在开门", false, null);
                        }
                        // The address's card value and its deviceId, which createAddr() fills from
                        // the server's bluetoothName, are what the chosen door class receives.
                        final String card_num = userAddr.getCard();
                        final String bluetooth_name = userAddr.getDeviceId();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // close_ble defaults to false, so BLEOpenDoor is used unless the
                                // preference is set; both classes get the same name, card and a
                                // stop time of 6000.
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
                }else if (!sp.getBoolean("close_bluetooth",false)) {
                    // Reached when the adapter is absent or off and close_bluetooth is false: the
                    // same time check and start as the enabled branch run anyway, and any failure
                    // comes back through the listener codes handled in the handler.
                    String startTime=userAddr.getStartTime();
                    String endTime=userAddr.getEndTime();
                    Date date= new Date();
                    Date startDate = sdf.parse(startTime);
                    Date endDate = sdf.parse(endTime);
                    if(date.before(startDate)){
                        Toast.makeText(context,"门禁权限未生效",Toast.LENGTH_LONG).show();
                    }else if(date.after(endDate)){
                        Toast.makeText(context,"门禁权限过期",Toast.LENGTH_LONG).show();
                    }
                    else if (!flag) {
                        flag = true;
                        if (openProgress != null) {
                            openProgress.show();
                        } else {
                            openProgress = CustomProgress.show(context, "正在开门", false, null);
                        }
                        final String card_num = userAddr.getCard();
                        final String bluetooth_name = userAddr.getDeviceId();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!sp.getBoolean("close_ble", false)) {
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
                }else {
                    // Adapter off or absent and close_bluetooth true: only a short warning is
                    // shown, and flag is left as it was.
                    final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(context,"蓝牙未开启",false,null);
                    TimerTask tm = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    // The warning closes itself after 500 ms on a Timer thread; no door class is
                    // started.
                    new Timer().schedule(tm,500);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wires the screen controls and the static callbacks of other classes to this instance. It
     * dereferences popAddr, popListview, cancel, ensure and tv_calcel, so setView() and the
     * lookups in init() must already have run, and it creates both door-opening objects that
     * open() uses.
     */
    private void setlistener(){
        new ShakeListener(this)
                .setOnShakeListener(new ShakeListener.OnShakeListener() {
                    public void onShake() {
                        // close_shake defaults to true, and true is what enables shake-to-open;
                        // the shake sound plays before open() decides, so it is heard even when
                        // open() refuses.
                        if(sp.getBoolean("close_shake",true)){
                            yaoyiyao.start();
                            open();
                        }
                    }
                });

        // Toggles the address popup. Opening first rebuilds its list from the local database
        // through showVillage(), then places the popup 128 px below the top and dims the screen to
        // 0.5.
        ll_select_addr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popAddr.isShowing()) {
                    showVillage();
                    popAddr.showAtLocation(v, Gravity.TOP, 0, 128);
                    iv_addr.setBackgroundResource(R.mipmap.addr_select_top);
                    BackgroundDark.setBackgroundViewDark(0.5f, MainActivity.this);
                } else {
                    popAddr.dismiss();
                    BackgroundDark.setBackgroundViewDark(1f, MainActivity.this);
                }
            }
        });
        // Every dismissal, including outside touches, item picks and the side-menu button, passes
        // through here, so the arrow icon and full brightness are restored in one place.
        popAddr.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                iv_addr.setBackgroundResource(R.mipmap.addr_select);
                BackgroundDark.setBackgroundViewDark(1f, MainActivity.this);
            }
        });
        // position refers to addrData, the possibly filtered list, so it matches the row the user
        // tapped. The chosen addrId becomes the selected address in preference id, and the label
        // is refreshed from the reloaded userAddr.
        popListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    sp.edit().putString("id", addrData.getJSONObject(position).getString("addrId")).commit();
                    userAddr = UserAddrUtil.addr(context);
                    LogUtil.log(userAddr.getCity()+"");
                    if (userAddr==null){
                        tv_addr.setText("无权限");
                    }else {
                        tv_addr.setText(userAddr.getBuilding() + userAddr.getDoorName());
                    }
                    if (popAddr!=null){
                        popAddr.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // SelectAddrActivity calls back through a static setter; the message defers the work to
        // the handler, whose SELECT_ADDR branch redraws tv_addr from the userAddr field as it
        // stands, while open() reloads that field on its next attempt.
        SelectAddrActivity.setAddrSelectListener(new AddrSelectListener() {
            @Override
            public void addrSelectListener() {
                handler.sendEmptyMessage(SELECT_ADDR);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.dismiss();
            }
        });
        iv_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open();
            }
        });
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitpop.dismiss();
                // Logging out: login is set to 0 and committed before finishing, then
                // LoginActivity is started; finish() only marks this activity to close, so
                // startActivity still runs.
                sp.edit().putInt("login", 0).commit();
                finish();
                startActivity(new Intent().setClass(MainActivity.this, LoginActivity.class));
            }
        });
        tv_calcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitpop.dismiss();
            }
        });

        // TraditionOpenDoor's callbacks are translated into handler codes; NoLink maps to NOLINK,
        // which only this class sends. Every callback posts to the handler, which moves the result
        // onto the main thread.
        opendooraction = new TraditionOpenDoor(this);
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
                LogUtil.log(sp.getBoolean("close_opendoor_audio",true)+">>");
                // close_opendoor_audio defaults to true, so the opening sound plays unless it is
                // turned off; it starts before the success message is queued.
                if(sp.getBoolean("close_opendoor_audio",true)){
                    kaimen.start();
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
        });
        // BLEOpenDoor reports through the same codes, except that its connection failure comes as
        // LinkFail and is mapped to LINKFAIL.
        bleOpenDoor = new BLEOpenDoor(this);
        bleOpenDoor.setBleListener(new BLEListener() {
            @Override
            public void NofindBluetooth() {
                handler.sendEmptyMessage(NOFIND_BLUETOOTH);
            }

            @Override
            public void Onfinish() {
                if(sp.getBoolean("close_opendoor_audio",true)){
                    kaimen.start();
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

        // When the name is edited in UpdateImgNameActivity, the side menu's name is re-read from
        // the name preference.
        UpdateImgNameActivity.setUpdateNameListener(new UpdateNameListener() {
            @Override
            public void updateName() {
                et_name.setText(sp.getString("name",""));
            }
        });

        // Static callback from DownloadService. It keeps the downloaded avatar's path in the user
        // row and shows the avatar with rounded corners.
        DownloadService.setDownLoadImgListener(new DownLoadImgListener() {

            @Override
            public void downLoadFinish(String imgPath) {
                Log.i("tag",">>>>>>>"+imgPath+Thread.currentThread().getName());
                // The downloaded file's path goes into the user row, with falg set to 1, before
                // the bitmap is decoded and rounded for the side menu.
                insertlocal(imgPath);
                Bitmap bitmap= GetRoundBitmapUtil.GetRoundedCornerBitmap(BitmapFactory.decodeFile(imgPath));
                iv_user_img.setImageBitmap(bitmap);
            }
        });

        // After an avatar upload completes, asks the server for the user's image URL; the reply
        // lands in the Action.USERIMGURL branch, which downloads the new picture.
        Xutilnet.setPostImgListener(new PostImgListener() {
            @Override
            public void postImgFinish() {
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("phone",phone);
                }catch (Exception e){
                    e.printStackTrace();
                }
                VolleyNet.loadRequest(MainActivity.this, handler, jsonObject, Action.USERIMGURL);
            }
        });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled; repeats from a held key are ignored
        // instead of counting as the second press.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            exitBy2Click(); // 调用双击退出函数
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //双击退出函数
    private void exitBy2Click() {
        // Two back presses within 2000 ms close the app. A press sets isExit and schedules its
        // reset: presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s just show the toast
        // twice because the timer cleared isExit in between. The exit path finishes this screen
        // and then calls MyApp.exit().
        Timer tExit = null;
        if (isExit == false) {
            isExit = true; // 准备退出
            Toast.makeText(this, "再按一次退出程序",Toast.LENGTH_SHORT).show();
            tExit = new Timer();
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


    private static final int SELECT_ADDR=100;
    /**
     * Loads account state, finds views, starts the three icon animations and builds the grid, the
     * handler and the grid click and search listeners. It ends with setView() and then uploads any
     * open records that were stored after earlier failed posts.
     */
    private void init(){
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Every preference key used in this class, such as phone, id, login, name, imsi, state and
        // the close_ switches, lives in this private file.
        sp =getSharedPreferences("qingniu",MODE_PRIVATE);
        phone = sp.getString("phone","");
        userAddr = UserAddrUtil.addr(context);
        yaoyiyao = new MediaPlayer();
        yaoyiyao = MediaPlayer.create(this, R.raw.yaoyiyao);
        kaimen = new MediaPlayer();
        kaimen = MediaPlayer.create(this, R.raw.kaimen);
        tv_calcel = (TextView)exitview.findViewById(R.id.tv_cancel);
        ensure = (TextView) exitview.findViewById(R.id.tv_ensure);
        secondOpen = (TextView) popview.findViewById(R.id.second_open);
        cancel = (TextView) popview.findViewById(R.id.cancels);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        iv_key = (ImageView) findViewById(R.id.iv_key);
        iv_addr = (ImageView) findViewById(R.id.iv_addr);
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        ll_select_addr = (LinearLayout) findViewById(R.id.ll_select_addr);
        iv_sliding = (ImageView) findViewById(R.id.iv_sliding);
        popListview = (ListView) popAddrView.findViewById(R.id.lv_village_list);
        et_content = (EditText) popAddrView.findViewById(R.id.et_content);

        iv_run = (ImageView) findViewById(R.id.run);
        iv_run1 = (ImageView) findViewById(R.id.run1);
        iv_run2 = (ImageView) findViewById(R.id.run2);

        // Each decorative image gets its own animation resource; the linear interpolator keeps the
        // motion at a constant rate instead of easing in and out.
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.image_key);
        operatingAnim.setInterpolator(new LinearInterpolator());
        Animation operatingAnim1 = AnimationUtils.loadAnimation(this, R.anim.image_key1);
        operatingAnim1.setInterpolator(new LinearInterpolator());
        Animation operatingAnim2 = AnimationUtils.loadAnimation(this, R.anim.image_key2);
        operatingAnim2.setInterpolator(new LinearInterpolator());
        iv_run.startAnimation(operatingAnim);
        iv_run1.startAnimation(operatingAnim1);
        iv_run2.startAnimation(operatingAnim2);


        // The grid click handler's position checks follow this order, so reordering labels means
        // reordering those checks and drawableimg too.
        stringtext = new String[]{"公告", "报修", "号码通", "访客密码", "扫一扫", "论坛", "远程开门", "访客", "长期用户"};
        drawableimg = new int[]{R.mipmap.mainactivity_gonggao, R.mipmap.mainactivity_baoxiu,
                R.mipmap.mainactivity_haomatong, R.mipmap.passvisiter, R.mipmap.scan,
                R.mipmap.mainactivity_linlibangzu, R.mipmap.shipinkaimen, R.mipmap.mainactivity_fangke,
                R.mipmap.qr_long};
        gv_self = (GridView) findViewById(R.id.gv_self);

        gvAdapter = new GridViewAdapter(drawableimg, stringtext, this, gv_self);
        gv_self.setAdapter(gvAdapter);
        gv_self.setSelector(R.drawable.select_gridview);

        // Built with no Looper argument during onCreate, so it runs on the main thread: listener
        // callbacks and VolleyNet replies posted from any thread are handled here one at a time.
        // The outer catch absorbs JSON and cast errors, so a malformed reply is only printed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    System.out.println(">>>>>handler"+msg.what);
                    // Success: the spinner closes, the success dialog shows and postRecord() sends
                    // the opening to the server; 500 ms later a timer hides the dialog and clears
                    // flag, allowing the next attempt.
                    if (msg.what == ONFINISH) {
                        if (openProgress!=null){
                            openProgress.dismiss();
                        }
                        if (customWarnProgressSuccess!=null){
                            customWarnProgressSuccess.show();
                        }else {
                            customWarnProgressSuccess = CustomProgressOpenSeccess.show(MainActivity.this,"开门成功",false,null);
                        }
                        // The task runs on the Timer's own thread, which is why flag is volatile.
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (customWarnProgressSuccess != null) {
                                    customWarnProgressSuccess.dismiss();
                                    flag=false;
                                }
                            }
                        };
                       new Timer().schedule(tm, 500);
                       // Called at once, not when the timer fires, and it reads userAddr as open()
                       // last loaded it.
                       postRecord();
                    } else if (msg.what == NOLINK) {
                        // NOLINK from the traditional class and LINKFAIL from the BLE class end
                        // the same way: spinner closed, a connection-failure warning for 500 ms,
                        // then flag cleared.
                        if (openProgress != null) {
                            openProgress.dismiss();
                        }
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainActivity.this,
                                "设备连接失败", false, null);
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (customWarnProgress != null) {
                                    customWarnProgress.dismiss();
                                    flag=false;
                                }
                            }
                        };
                        new Timer().schedule(tm, 500);
                    } else if (msg.what == LINKFAIL) {
                        if (openProgress != null) {
                            openProgress.dismiss();
                        }
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainActivity.this,
                                "设备连接失败", false, null);
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (customWarnProgress != null) {
                                    customWarnProgress.dismiss();
                                    flag=false;
                                }
                            }
                        };
                        new Timer().schedule(tm, 500);
                    }else if (msg.what == NOFIND_BLUETOOTH) {
                        // No device found: the same close, warn and unlock sequence as the other
                        // failures.
                        if (openProgress != null) {
                            openProgress.dismiss();
                        }
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainActivity.this,
                                "未发现设备,请重试", false, null);
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (customWarnProgress != null) {
                                    customWarnProgress.dismiss();
                                    flag=false;
                                }
                            }
                        };
                        new Timer().schedule(tm, 500);
                    } else if (msg.what == CARD_NUM_SIZE_NOT_THE_SAME) {
                        // The card and Bluetooth-name checks reported by the listeners show short
                        // code strings instead of a sentence, each for 500 ms before flag is
                        // cleared.
                        if (openProgress != null) {
                            openProgress.dismiss();
                        }
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainActivity.this,
                                "errer401", false, null);
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (customWarnProgress != null) {
                                    customWarnProgress.dismiss();
                                    flag=false;
                                }
                            }
                        };
                        new Timer().schedule(tm, 500);
                    } else if (msg.what == BLUETOOTHNAME_SIZE_NOT_THE_SAME) {
                        if (openProgress != null) {
                            openProgress.dismiss();
                        }
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainActivity.this,
                                "errer400", false, null);
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (customWarnProgress != null) {
                                    customWarnProgress.dismiss();
                                    flag=false;
                                }
                            }
                        };
                        new Timer().schedule(tm, 500);
                    } else if (msg.what == BLUETOOTH_NOENABLE) {
                        if (openProgress != null) {
                            openProgress.dismiss();
                        }
                        final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(MainActivity.this,
                                "蓝牙启动失败，检查程序权限", false, null);
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (customWarnProgress != null) {
                                    customWarnProgress.dismiss();
                                    flag=false;
                                }
                            }
                        };
                        new Timer().schedule(tm, 500);
                    } else if(msg.what==SELECT_ADDR){
                        // Only redraws the label from the current userAddr; the address itself is
                        // not reloaded here.
                        if (userAddr==null){
                            tv_addr.setText("无权限");
                        }else {
                            tv_addr.setText(userAddr.getBuilding() + userAddr.getDoorName());
                        }

                    }
                    else if (msg.what == Action.POSTRECORD || msg.what == 1005) {
                        // Trace of a record: a live success posts one record with code POSTRECORD,
                        // and if the reply's result is not 1 that record is saved with
                        // addOpenRecord(). On a later start init() posts record()'s rows with code
                        // 1005, and a reply with result 1 empties the openrecord table.
                        JSONObject jObject = (JSONObject) msg.obj;
                        try {
                            if (jObject.getInt("result") != 1) {
                                // 1005 is the upload of records already stored: a failure keeps them and adds none
                                if (msg.what == Action.POSTRECORD) {
                                    addOpenRecord();
                                }
                                //将上传失败的开门记录存入数据库
                            } else if (msg.what == 1005) {
                                // Only the upload of the stored records removes them; a live
                                // opening's post leaves them. The database name and version 2
                                // match the other DbHelper uses in this class.
                                DbHelper helper = new DbHelper(context,"qingniu",null,DbHelper.version);
                                SQLiteDatabase db = helper.getWritableDatabase();
                                db.execSQL("delete from openrecord");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if(msg.what==Action.JURI){
                        // Door-permission reply. result 2 replaces the local address list with
                        // data and re-selects an address; result 1 removes every local address and
                        // sets id to "0"; Action.NETERRER and any other value only show a warning
                        // for 1000 ms.
                        JSONObject jList = (JSONObject) msg.obj;
                        LogUtil.log(jList+">>");
                        if (jList.getInt("result") == 2) {
                            createAddr(jList.getJSONArray("data"));
                            // Reloaded after createAddr(), which may have moved id to another
                            // addrId when the old one is no longer listed.
                            userAddr = UserAddrUtil.addr(context);
                            if (userAddr==null){
                                tv_addr.setText("无权限");
                            }else {
                                tv_addr.setText(userAddr.getBuilding() + userAddr.getDoorName());
                            }
                        } else if(jList.getInt("result")==Action.NETERRER){
                            final CustomWarnProgress warnProgress = CustomWarnProgress.show(MainActivity.this,"网络错误",false,null);
                            TimerTask tm = new TimerTask() {
                                @Override
                                public void run() {
                                    if (warnProgress!=null){
                                        warnProgress.dismiss();
                                    }
                                }
                            };
                            new Timer().schedule(tm,1000);
                        }else if (jList.getInt("result")==1){
                            try {
                                //清楚本地所有权限
                                UserAddrDao dao = new UserAddrDaoImpl(context);
                                dao.deleteAll();
                                // id "0" is the no-address marker that open() and four of the grid
                                // items check before acting.
                                sp.edit().putString("id", "0").commit();
                                tv_addr.setText("无权限");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            SVProgressHUD.showErrorWithStatus(context,"无权限，请联系管理员添加权限");
                        }
                        else {
                            final CustomWarnProgress warnProgress = CustomWarnProgress.show(MainActivity.this,"未知错误",false,null);
                            TimerTask tm = new TimerTask() {
                                @Override
                                public void run() {
                                    if (warnProgress!=null){
                                        warnProgress.dismiss();
                                    }
                                }
                            };
                            new Timer().schedule(tm,1000);
                        }
                    }

                    else if(msg.what==Action.REMOTEOPEN){//远程开门

                        // Remote-opening reply. result 1 is the only success; each listed failure
                        // code sets its own message, 2 and 3 share one, and any unlisted value
                        // fails with an empty message. For example result -2 sets info and clears
                        // isOpenSuccess, so a warning shows for 1000 ms. Unlike the Bluetooth
                        // path, flag plays no part here.
                        final JSONObject object = (JSONObject)msg.obj;
                        boolean isOpenSuccess = true;
                        if (remoteOpenProgress != null) {
                            remoteOpenProgress.dismiss();
                        }
                        String info = "";
                        if (object.getInt("result") == 3) {
                            info = "开门超时";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == 2) {
                            info = "开门超时";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == 1) {
                            info = "开门成功";
                        }else if (object.getInt("result") == 0) {
                            info = "未知错误";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -1) {
                            info = "二维码错误";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -2) {
                            info = "设备离线";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -3) {
                            info = "用户无权限";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -4) {
                            info = "可用次数为0";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -5) {
                            info = "未到使用期";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -6) {
                            info = "权限超期";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -7) {
                            info = "次数错误";
                            isOpenSuccess = false;
                        }else if (object.getInt("result") == -8) {
                            info = "设备不存在";
                            isOpenSuccess = false;
                        }else {
                            isOpenSuccess = false;
                        }
                        if (isOpenSuccess) {
                            final CustomProgressOpenSeccess seccess = CustomProgressOpenSeccess.show(MainActivity.this, "开门成功", false, null);
                            TimerTask tm = new TimerTask() {
                                @Override
                                public void run() {
                                    if (seccess != null) {
                                        seccess.dismiss();
                                    }

                                }
                            };
                            new Timer().schedule(tm, 1000);
                        } else {
                            final CustomWarnProgress warn = CustomWarnProgress.show(MainActivity.this, info, false, null);
                            TimerTask tm = new TimerTask() {
                                @Override
                                public void run() {
                                    if (warn != null) {
                                        warn.dismiss();
                                    }
                                }
                            };
                            new Timer().schedule(tm, 1000);
                        }

                    }else if (msg.what == Action.NETERRER){
                        // Only the remote-opening spinner is closed here; a Bluetooth opening's
                        // spinner and flag are left to the door codes.
                        if (remoteOpenProgress != null) {
                            remoteOpenProgress.dismiss();
                        }
                        final CustomWarnProgress warn =  CustomWarnProgress.show(MainActivity.this,"网络错误",false,null);
                        TimerTask tm = new TimerTask() {
                            @Override
                            public void run() {
                                if (warn!=null){
                                    warn.dismiss();
                                }
                            }
                        };
                        new Timer().schedule(tm,1000);
                    }else if(msg.what==Action.USERIMGURL){
                        // The new avatar's URL (data[0]) goes into the user row, and
                        // DownloadService fetches it into a fresh file; its listener shows it.
                        JSONObject imgdata = (JSONObject) msg.obj;
                        if (imgdata.getInt("result") == 1) {
                            // Only the first element of data is used.
                            String url = imgdata.getJSONArray("data").getString(0);
                            insertimg(url);
                            // The file name is everything from the URL's last slash, slash
                            // included, appended to the SD-card path: for a URL ending in
                            // /img/a.png the target is that path plus /a.png. An existing file
                            // there is deleted so the service writes a fresh copy.
                            String target = new SDCardUtil(MainActivity.this).getPath() + url.substring(url.lastIndexOf("/"));
                            File file = new File(target);
                            if (file.exists() && file.isFile()) {
                                file.delete();
                            }
                            Intent in = new Intent(MainActivity.this, DownloadService.class);
                            in.putExtra("url", url);
                            in.putExtra("target", target);
                            startService(in);
                        }
                    }else if(msg.what==Action.LOGINEXECTIONNUM){
                        // Login check. result 2 and result 1 both warn, then after 2000 ms clear
                        // local addresses, set login to 0 and phone to empty, and leave for
                        // FindPasswordActivity or RegisterActivity respectively; Action.NETERRER
                        // only warns.
                        JSONObject jList=(JSONObject)msg.obj;
                        if (jList.getInt("result")==2){
                        final CustomWarnProgress loginPrpgress=CustomWarnProgress.show(MainActivity.this,"帐号已在其他手机登录，请重新验证登录",false,null);
                          TimerTask tm = new TimerTask() {
                              @Override
                              public void run() {
                                  if (loginPrpgress!=null){
                                      loginPrpgress.dismiss();
                                   }
                                  try {
                                      //清楚本地所有权限
                                      UserAddrDao desdao = new UserAddrDaoImpl(context);
                                      desdao.deleteAll();
                                      sp.edit().putInt("login", 0).commit();
                                      sp.edit().putString("phone", "").commit();
                                      startActivity(new Intent(MainActivity.this, FindPasswordActivity.class));
                                      MainActivity.this.finish();
                                  } catch (Exception e) {
                                      e.printStackTrace();
                                  }
                              }
                          };
                          new Timer().schedule(tm,2000);
                       } else if (jList.getInt("result")==Action.NETERRER) {
                            final CustomWarnProgress warnProgress = CustomWarnProgress.show(MainActivity.this, "网络错误", false, null);
                            TimerTask tm = new TimerTask() {
                                @Override
                                public void run() {
                                    if (warnProgress != null) {
                                        warnProgress.dismiss();
                                    }
                                }
                            };
                            new Timer().schedule(tm, 1000);
                        }else if (jList.getInt("result")==1){
                            final CustomWarnProgress waringprogress = CustomWarnProgress.show(MainActivity.this,"用户不存在",false,null);
                            TimerTask tm = new TimerTask() {
                                @Override
                                public void run() {
                                    if (waringprogress!=null){
                                        waringprogress.dismiss();
                                    }
                                    try {
                                        //清楚本地所有权限
                                        UserAddrDao desdao = new UserAddrDaoImpl(context);
                                        desdao.deleteAll();
                                        sp.edit().putInt("login", 0).commit();
                                        sp.edit().putString("phone", "").commit();
                                        startActivity(new Intent(MainActivity.this, RegisterActivity.class));
                                        MainActivity.this.finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            new Timer().schedule(tm,2000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Positions follow stringtext. Items 0, 1, 2 and 5 need a selected address (id other than
        // "0") and otherwise show an error; items 3, 4, 6, 7 and 8 open without that check.
        gv_self.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (position == 0) {
                    if (sp.getString("id", "0").equals("0") ) {
                        SVProgressHUD.showErrorWithStatus(context,"无权限，请联系管理员添加权限");
                    } else {
                        startActivity(new Intent().setClass(MainActivity.this, NoticeActivity.class));
                    }
                } else if (position == 1) {
                    if (sp.getString("id", "0").equals("0")) {
                        SVProgressHUD.showErrorWithStatus(context, "无权限，请联系管理员添加权限");
                    }else{
                        startActivity(new Intent().setClass(MainActivity.this, RepairListActivity.class));
                    }
                } else if (position == 2) {
                    if (sp.getString("id", "0").equals("0") ) {
                        SVProgressHUD.showErrorWithStatus(context,"无权限，请联系管理员添加权限");
                    } else {
                        startActivity(new Intent(MainActivity.this, CommunicationActivity.class));
                    }
                } else if (position == 3) {
                   startActivity(new Intent(MainActivity.this,PassOpenActivity.class));
                } else if (position == 4) {
                    startQrCode();

                } else if (position == 5) {
                    if (sp.getString("id", "0").equals("0") ) {
                        SVProgressHUD.showErrorWithStatus(context,"无权限，请联系管理员添加权限");
                    } else {
                        startActivity(new Intent(MainActivity.this,NeighborListActivity.class));
                    }
                } else if (position == 6) {
                    startActivity(new Intent(MainActivity.this,RemoteOpenActivity.class));
                } else if (position == 7) {

                   // state defaults to 1, which opens VisiterQrNewActivityV2; any other stored
                   // value opens VisiterActivity.
                   if (sp.getInt("state",1)==1){
                       startActivity(new Intent(MainActivity.this,VisiterQrNewActivityV2.class));
                   }else {
                       startActivity(new Intent().setClass(MainActivity.this,VisiterActivity.class));
                   }
                } else if (position == 8) {
                    startActivity(new Intent(MainActivity.this,VisiterLongQrActivity.class));
                }
            }
        });
        et_content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Case-sensitive substring search over five fields of every unfiltered row. An
                    // empty keyword matches every row, because contains("") is always true, so
                    // clearing the box restores the full list. A row missing one of the eight
                    // copied keys throws, and the catch leaves the popup showing the previous
                    // result.
                    String keyword = s.toString();
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < addrDataAll.length(); i++) {
                        if (addrDataAll.getJSONObject(i).getString("city").contains(keyword) ||
                                addrDataAll.getJSONObject(i).getString("area").contains(keyword) ||
                                addrDataAll.getJSONObject(i).getString("village").contains(keyword) ||
                                addrDataAll.getJSONObject(i).getString("building").contains(keyword) ||
                                addrDataAll.getJSONObject(i).getString("unit").contains(keyword)) {
                            JSONObject object = new JSONObject();
                            object.put("city", addrDataAll.getJSONObject(i).getString("city"));
                            object.put("area", addrDataAll.getJSONObject(i).getString("area"));
                            object.put("village", addrDataAll.getJSONObject(i).getString("village"));
                            object.put("building", addrDataAll.getJSONObject(i).getString("building"));
                            object.put("unit", addrDataAll.getJSONObject(i).getString("unit"));
                            object.put("device", addrDataAll.getJSONObject(i).getString("device"));
                            object.put("addrId", addrDataAll.getJSONObject(i).getString("addrId"));
                            object.put("id", addrDataAll.getJSONObject(i).getString("id"));
                            array.put(object);
                        }
                    }
                    // addrData is replaced before the adapter is updated, so item clicks index the
                    // same rows the user sees.
                    addrData = array;
                    popAdapter.setData(array);
                    popAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // setView() creates popAdapter and the popups, so it has to run before showVillage() or
        // any listener that shows a popup is used.
        setView();
        try {
            JSONObject object = new JSONObject();
            // Uploads the open records saved after earlier failed posts in one request whose reply
            // the handler sees as code 1005; with no stored rows nothing is sent.
            JSONArray array = record();
            if (array.length() > 0) {
                object.put("data", array);
                VolleyNet.loadRequestAction(context, handler, object, Action.POSTRECORD, 1005);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without camera permission it only requests it, with request code 2, and returns, so scanning
     * starts on a later tap once granted. With permission it starts CaptureActivity with request
     * code 11002, which onActivityResult matches.
     */
    private void startQrCode() {
        // 申请相机权限
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            return;
        }
        try {
            Intent openCameraIntent = new Intent(this, CaptureActivity.class);
            startActivityForResult(openCameraIntent, 11002);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            // Only a successful scan for request 11002 is handled; the scanned text is sent as
            // device, together with the phone, to the remote-opening request, and the spinner
            // stays up until the REMOTEOPEN or Action.NETERRER branch closes it.
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("qr_scan_result");
            try {
                JSONObject jo = new JSONObject();
                jo.put("phone", phone);
                jo.put("device", scanResult);
                VolleyNet.newLoadRequest(this, handler, jo, Action.REMOTEOPEN,"qr_open_door");
                if (remoteOpenProgress != null) {
                    remoteOpenProgress.show();
                } else {
                    remoteOpenProgress = CustomProgress.show(context, "正在开门", false, null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the list adapter, the initial address label and four popups sized from the screen
     * width. Integer arithmetic multiplies before dividing: on a 1080 px wide screen the address
     * popup is 1080*8/9 = 960 px, the notice popup 540 px, and the door and exit popups 720 px
     * each. Each popup but the address one restores full brightness on dismiss here; the address
     * popup's dismiss listener is added in setlistener().
     */
    private void setView(){
        popAdapter = new PopAddrAdapter(this);

        popListview.setAdapter(popAdapter);

        DisplayMetrics dis = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dis);

        if (userAddr==null){
            tv_addr.setText("无权限");
        }else {
            tv_addr.setText(userAddr.getBuilding() + userAddr.getDoorName());
        }

        popAddr = new PopupWindow(this);
        popAddr.setWidth(dis.widthPixels * 8/ 9);
        popAddr.setFocusable(true);
        popAddr.setTouchable(true);
        popAddr.setOutsideTouchable(true);
        popAddr.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popAddr.setBackgroundDrawable(getResources().getDrawable(R.drawable.addr_pop_null));
        popAddr.setContentView(popAddrView);

        gonggao=new PopupWindow(this);
        gonggao.setWidth(dis.widthPixels * 1/2);
        gonggao.setFocusable(true);
        gonggao.setTouchable(true);
        gonggao.setOutsideTouchable(true);
        gonggao.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        gonggao.setBackgroundDrawable(getResources().getDrawable(R.drawable.addr_pop_null));
        gonggao.setContentView(gonggaoView);
        gonggao.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BackgroundDark.setBackgroundViewDark(1f, MainActivity.this);
            }
        });

        pop = new PopupWindow(this);
        pop.setWidth(dis.widthPixels * 2 / 3);
        pop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.openpopshape));
        pop.setContentView(popview);
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BackgroundDark.setBackgroundViewDark(1f, MainActivity.this);
            }
        });
        exitpop = new PopupWindow(this);
        exitpop.setWidth(dis.widthPixels * 2 / 3);
        exitpop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        exitpop.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_exit));
        exitpop.setFocusable(true);
        exitpop.setOutsideTouchable(true);
        exitpop.setContentView(exitview);
        exitpop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                BackgroundDark.setBackgroundViewDark(1f, MainActivity.this);
            }
        });
    }
    private ImageView iv_run,iv_run1,iv_run2;
    /**
     * Attaches the side menu and binds its entries; it needs sp and popAddr from init().
     */
    private void setSlidingView(){
        menu = new SlidingMenu(this);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeEnabled(false);//是否淡入淡出
        menu.setBehindScrollScale(.25f);//滑出后可见百分比
        menu.setFadeDegree(0.25f);//透明度
        menu.setBackgroundResource(R.mipmap.mainactivity_sliding);
        menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // The menu behind the content grows from scale 0.75 when closed to 1.0 when open,
                // for example 0.875 half way, pivoting half a canvas width to the left.
                float scale = (float) (percentOpen * 0.25 + 0.75);
                canvas.scale(scale, scale, -canvas.getWidth() / 2,
                        canvas.getHeight() / 2);
            }
        });
        menu.setAboveCanvasTransformer(new SlidingMenu.CanvasTransformer() {
            @Override
            public void transformCanvas(Canvas canvas, float percentOpen) {
                // The content shrinks in step, from 1.0 when closed to 0.75 when fully open,
                // pivoting on its left edge at mid-height.
                float scale = (float) (1 - percentOpen * 0.25);
                canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
            }
        });
        menu.setMenu(slidingView);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // Opening the menu also dismisses the address popup, whose dismiss listener restores the
        // icon and brightness.
        iv_sliding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.showMenu();
                popAddr.dismiss();
            }
        });
        et_name = (TextView) slidingView.findViewById(R.id.et_update_username);
        iv_user_img=(ImageView)slidingView.findViewById(R.id.iv_user_img);
        fl_update=(FrameLayout)slidingView.findViewById(R.id.fl_update_img);
        ll_select_village=(LinearLayout)slidingView.findViewById(R.id.ll_please_village);
        ll_click_open=(LinearLayout)slidingView.findViewById(R.id.ll_click_open);
        ll_openRecord=(LinearLayout)slidingView.findViewById(R.id.ll_openrecord);
        ll_parking=(LinearLayout)slidingView.findViewById(R.id.ll_parking);
        ll_clear_cache=(LinearLayout)slidingView.findViewById(R.id.ll_clear_cache);
        ll_about_us=(LinearLayout)slidingView.findViewById(R.id.ll_about_us);
        ll_exit=(LinearLayout)slidingView.findViewById(R.id.ll_my_exit);
        // The shown name comes from the name preference and is refreshed by
        // UpdateImgNameActivity's callback.
        et_name.setText(sp.getString("name",""));
        ll_select_village.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,SelectAddrActivity.class));
            }
        });
        // Shows the door popup centred with the screen dimmed to 0.4; its cancel button and
        // dismiss listener undo both.
        ll_click_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop.showAtLocation(v, Gravity.CENTER,0,0);
                BackgroundDark.setBackgroundViewDark(0.4f, MainActivity.this);
            }
        });
        ll_openRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, OpenRecordPostActivity.class));
            }
        });
        ll_parking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this,"尚未开通",Toast.LENGTH_SHORT).show();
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
                startActivity(new Intent(MainActivity.this,AboutusActivity.class));
            }
        });
        // Logout confirmation: dims first, then shows exitpop, whose ensure and tv_calcel buttons
        // are wired in setlistener().
        ll_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BackgroundDark.setBackgroundViewDark(0.4f, MainActivity.this);
                exitpop.showAtLocation(v, Gravity.CENTER,0,0);
            }
        });
        fl_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this,UpdateImgNameActivity.class));
            }
        });
    }

    /**
     * Each push callback from MyReceiver recounts all badges from the database with getNotice();
     * NoticeActivity's callback instead sets the notice badge to 0 directly, without reading the
     * database.
     */
    private void setNew(){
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
            public void Receiver(JSONObject jo) {
                getNotice();
            }
        });
        NoticeActivity.setNotice(new NoticeActivity.Notice() {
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
     * Counts unread rows by stepping through three cursors: notice rows with state 0, repair rows
     * with state 0 and falg 0, and repair rows with state 0 and falg 1. For example three such
     * notice rows and one falg 1 repair row give badges 3, 0 and 1. The counts go to the grid
     * adapter, then the cursors, the database and the helper are closed.
     */
    private void getNotice(){
        int noticeNum=0;
        int repairNum=0;
        int neighborNum=0;
        DbHelper helper = new DbHelper(this,"qingniu",null,DbHelper.version);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor =db.rawQuery("select no from notice where state = 0",null);
        while (cursor.moveToNext()) {
            noticeNum += 1;
        }
        Cursor  repairCursor= db.rawQuery("select no from repair where state = 0 and falg =0",null);
        while (repairCursor.moveToNext()){
            repairNum+=1;
        }
        Cursor neighborCursor= db.rawQuery("select no from repair where state = 0 and falg =1",null);
            while (neighborCursor.moveToNext()){
                neighborNum+=1;
            }
                this.repairNum=repairNum;
                this.neighborNum=neighborNum;


        gvAdapter.setNotice(noticeNum);
        gvAdapter.setRepair(repairNum);
        gvAdapter.setNeighbor(neighborNum);
        gvAdapter.notifyDataSetChanged();

        if(cursor != null){
        cursor.close();
        }
        if(neighborCursor != null){
        neighborCursor.close();
        }
        if(repairCursor != null){
            repairCursor.close();
        }
        if(db != null){
        db.close();
        }
        if(helper != null){
        helper.close();
      }
    }
    /**
     * Rebuilds the popup list from the local address table, keeping rows whose powerType equals
     * "0" or contains "1": "0" and "12" are kept, while "2" and "02" are dropped. Clearing the
     * search box first fires its watcher against the old list, which the new array then
     * overwrites. If reading a row fails, the rows collected before it are still shown.
     */
    private void showVillage(){
        try {
            et_content.setText("");
            JSONArray array = new JSONArray();
            UserAddrDao dao = new UserAddrDaoImpl(context);
            List<UserAddr> list = dao.getAllUserAddr();
            try {
                for (UserAddr u : list) {
                    if (u.getPowerType().equals("0") ||
                        u.getPowerType().contains("1")) {
                        JSONObject object = new JSONObject();
                        object.put("id", u.getId());
                        object.put("city", u.getCity());
                        object.put("area", u.getArea());
                        object.put("village", u.getVillage());
                        object.put("building", u.getBuilding());
                        object.put("unit", u.getDoorName());
                        object.put("device", u.getDeviceId());
                        object.put("addrId", u.getAddrId());
                        array.put(object);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            popAdapter.setData(array);
            popAdapter.notifyDataSetChanged();
            // Both fields point to the same array until a search replaces addrData with a filtered
            // copy.
            addrData = array;
            addrDataAll = array;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes the server image URL into the user row whose phone matches; if no row matches,
     * nothing changes.
     */
    private void insertimg(String img) {
        DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase db = helper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("img", img);
        db.update("user", cv, "phone=?", new String[]{phone});

        if (db != null) {
            db.close();
        }
        if (helper != null) {
            helper.close();
        }
    }
    /**
     * Records where the downloaded avatar is stored and sets falg to 1 in the same user row.
     */
    private void insertlocal(String local_img) {
        DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase db = helper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("local_img", local_img);
        cv.put("falg", 1);
        db.update("user", cv, "phone=?", new String[]{phone});

        if (db != null) {
            db.close();
        }
        if (helper != null) {
            helper.close();
        }
    }

    /**
     * Saves one opening locally after its live post failed, using the current address and time.
     * Year and month are cut from the formatted time by position: in yyyy-MM-dd HH:mm:ss,
     * characters 0–3 are the year and 5–6 the month, so a month field of 07 stores 7. If userAddr
     * is null, the catch leaves only phone in the values and that row is still inserted.
     */
    private void addOpenRecord(){
        DbHelper helper = new DbHelper(this,"qingniu",null,DbHelper.version);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues cv =new ContentValues();
        try{
            cv.put("phone",phone);
            cv.put("city",userAddr.getCity());
            cv.put("village",userAddr.getVillage());
            cv.put("area",userAddr.getArea());
            cv.put("building",userAddr.getBuilding());
            cv.put("unit",userAddr.getDoorName());
            cv.put("addrId",userAddr.getAddrId());
            cv.put("time",sdf.format(new Date()));
            cv.put("year",Integer.parseInt(sdf.format(new Date()).substring(0,4)));
            cv.put("month",Integer.parseInt(sdf.format(new Date()).substring(5,7)));
        }catch (Exception e){
            e.printStackTrace();
        }
        db.insert("openrecord",null,cv);
        if (db!=null){
            db.close();
        }
        if(helper!=null){
            helper.close();
        }
    }

    /**
     * Sends the just-completed opening as a one-element data array, the same row shape record()
     * builds, so live and stored records reach the server alike. The reply comes back as
     * POSTRECORD, where a failed result saves the record locally.
     */
    private void postRecord(){
        try{
            JSONObject object =new JSONObject();
            JSONObject jsonObject = new JSONObject();
            JSONArray array = new JSONArray();
            object.put("phone",phone);
            object.put("time",sdf.format(new Date()));
            object.put("city",userAddr.getCity());
            object.put("village",userAddr.getVillage());
            object.put("area",userAddr.getArea());
            object.put("building",userAddr.getBuilding());
            object.put("unit",userAddr.getDoorName());
            object.put("addrId",userAddr.getAddrId());
            array.put(object);
            jsonObject.put("data",array);
            VolleyNet.loadRequest(MainActivity.this,handler,jsonObject,Action.POSTRECORD);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the local address table with the server list; an empty list changes nothing.
     * Otherwise the current id is kept if some entry has that addrId, or the last entry's addrId
     * is selected: with stored id A7 and entries B1, B2, id becomes B2; with entries A7, B2 it
     * stays A7. bluetoothName is stored as deviceId and unit as doorName, which open() and the
     * label read.
     */
    private void createAddr(JSONArray jArrar) {
        try {
            if (jArrar.length() != 0) {
                String id = sp.getString("id", "0");
                UserAddrDao dao = new UserAddrDaoImpl(context);
                // All rows are removed before inserting, so entries the server no longer sends
                // disappear from the popup and from open().
                dao.deleteAll();
                boolean falg = false;
                String saveaddr = "";
                for (int i = 0; i < jArrar.length(); i++) {
                    final UserAddr addr = new UserAddr();
                    addr.setId(jArrar.getJSONObject(i).getInt("id"));
                    addr.setCity(jArrar.getJSONObject(i).getString("city"));
                    addr.setArea(jArrar.getJSONObject(i).getString("area"));
                    addr.setAddrId(jArrar.getJSONObject(i).getString("addrId"));
                    addr.setVillageId(jArrar.getJSONObject(i).getString("villageId"));
                    addr.setDoorName(jArrar.getJSONObject(i).getString("unit"));
                    addr.setVillage(jArrar.getJSONObject(i).getString("village"));
                    addr.setBuilding(jArrar.getJSONObject(i).getString("building"));
                    addr.setLiftFloor(jArrar.getJSONObject(i).getString("liftFloor"));
                    addr.setQrId(jArrar.getJSONObject(i).getString("qrId"));
                    addr.setDeviceKey(jArrar.getJSONObject(i).getString("deviceKey"));
                    addr.setType(jArrar.getJSONObject(i).getString("type"));
                    addr.setCard(jArrar.getJSONObject(i).getString("card"));
                    addr.setStartTime(jArrar.getJSONObject(i).getString("startTime"));
                    addr.setEndTime(jArrar.getJSONObject(i).getString("endTime"));
                    addr.setDeviceId(jArrar.getJSONObject(i).getString("bluetoothName"));
                    addr.setPowerType(jArrar.getJSONObject(i).getString("powerType"));
                    addr.setLinkFalg(jArrar.getJSONObject(i).getString("linkFlag"));
                    addr.setQrFalg(jArrar.getJSONObject(i).getString("qrFlag"));
                    dao.insert(addr);
                    if (id.equals(jArrar.getJSONObject(i).getString("addrId"))) {
                        falg = true;
                    }
                    saveaddr = jArrar.getJSONObject(i).getString("addrId");

                }
                // The store is closed before showVillage() opens a new DAO to refill the popup.
                dao.closeRealm();
                if (!falg) {
                    sp.edit().putString("id", saveaddr).commit();
                }
                showVillage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects openrecord rows with falg 0 as JSON with the keys postRecord() sends; an empty
     * table gives an empty array, which init() treats as nothing to upload.
     */
    private JSONArray record(){
        JSONArray array = new JSONArray();
        DbHelper helper = new DbHelper(this,"qingniu",null,DbHelper.version);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from openrecord where falg = 0",null);
        while (cursor.moveToNext()){
            JSONObject object  =new JSONObject();
            try {
                object.put("city",cursor.getString(cursor.getColumnIndex("city")));
                object.put("area",cursor.getString(cursor.getColumnIndex("area")));
                object.put("village",cursor.getString(cursor.getColumnIndex("village")));
                object.put("building",cursor.getString(cursor.getColumnIndex("building")));
                object.put("unit",cursor.getString(cursor.getColumnIndex("unit")));
                object.put("time",cursor.getString(cursor.getColumnIndex("time")));
                object.put("phone",cursor.getString(cursor.getColumnIndex("phone")));
                object.put("addrId",cursor.getString(cursor.getColumnIndex("addrId")));
                array.put(object);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return array;
    }
}
