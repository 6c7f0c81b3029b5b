/*
 * Lets a user issue temporary door access for a visitor. The screen collects a saved address, an
 * end date and an end time, then either draws an offline QR code or asks the server for a link and
 * shares it to WeChat. onCreate inflates the two popup layouts, then runs init, listener, setpop
 * and showVillage in that order, because each later step uses views or objects made by an earlier
 * one. The shared state is the chosen address index into addrData, plus the date and time strings
 * written by the picker callbacks. Both action buttons check that each of these is set before
 * acting, and server replies arrive on handler, which closes the progress dialog and opens the
 * share panel.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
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
import android.view.ViewGroup;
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
import com.velvovex.util.QRCodeProtocolA;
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

public class VisiterAActivity extends Activity {

    private ImageView iv_back;
    private TextView tv_date;
    private TextView tv_time;

    private int year;
    private int month;
    private int day;
    private DatePickerDialog datePicker;
    private TimePickerDialog timePicker;
    /**
     * Display text of the chosen date, shown in tv_date.
     */
    private String time = null;
    /**
     * Chosen date as eight digits yyyyMMdd; its first two year digits are dropped when the QR
     * payload is built.
     */
    private String dateTime = null;
    private String dateHour = null;
    /**
     * Chosen date as yyyy-MM-dd followed by a space, ready to have the time appended for the
     * server's end_time; it stays null until a date is picked, and both buttons check for that.
     */
    private String weixinDateTime = null;
    /**
     * Chosen time as four digits HHmm; it stays null until a time is picked.
     */
    private String pushTime;
    private String phone;

    private OnTimeSetListener timePickerListener;
    private OnDateSetListener datePickerListener;
    private Button bt_code;
    private ImageView iv_qr_code;

    private TextView tv_addr;
    private PopAddrAdapter popAdapter;
    private PopupWindow popAddr;
    private View popAddrView;
    private ListView popListview;

    private View qrview; //二维码弹窗
    private PopupWindow popHour;
    private ImageView iv_qr;
    private ImageView iv_backpop;
    private ImageView iv_zhuan;
    /**
     * Variant of the code image with a larger QR, kept so the share icon in the popup can send it.
     */
    private Bitmap bitmap;
    DisplayMetrics dm;
    private Handler handler;
    /**
     * Saved addresses in database row order; positions match the rows of the address list, so
     * index selects from it.
     */
    private JSONArray addrData = new JSONArray();
    private UMShareListener umShareListener;

    /**
     * -1 means no address has been chosen yet; both buttons refuse to go on while it stays -1.
     */
    private int index = -1;  //地址下标

    /**
     * Thumbnail attached to the shared link, loaded from a fixed network image.
     */
    UMImage image = new UMImage(this, "http://keyserver.example:8080/KeyLess/data/admin/key.png");//网络图片
    private CustomProgress dialog;
    /**
     * Authorization URL prefix ending in state=; the data returned by the server is appended as
     * the state value, followed by the fragment #wechat_redirect.
     */
    String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_APP_ID&redirect_uri=http%3a%2f%2fkeyserver.example%2fdemo%2fhtm%2ftemplink.html&response_type=code&scope=snsapi_base&state=";
    private Button bt_link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_visiter);

        // The popup layouts are inflated before init because init looks up views inside them.
        qrview = LayoutInflater.from(this).inflate(R.layout.qr_code, null);
        popAddrView = LayoutInflater.from(this).inflate(R.layout.pop_addr1, null);

        // Order matters: listener needs the views found in init, setpop attaches an adapter to the
        // list found in init, and showVillage fills that adapter.
        init();
        listener();
        setpop();
        showVillage();
    }

    private void init() {
        phone = UserUtil.getPhones(this);
        // Screen size is read once here and later used to size and place the QR popup; it is also
        // passed to the bitmap merge.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_time = (TextView) findViewById(R.id.tv_time);
        bt_code = (Button) findViewById(R.id.bt_code);
        bt_link = (Button) findViewById(R.id.bt_link);
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        iv_qr_code = (ImageView) findViewById(R.id.iv_phone);

        iv_qr = (ImageView) qrview.findViewById(R.id.iv_qr);
        iv_backpop = (ImageView) qrview.findViewById(R.id.iv_backpop);
        iv_zhuan = (ImageView) qrview.findViewById(R.id.iv_zhuan);
        popListview = (ListView) popAddrView.findViewById(R.id.lv_village_list);


        // Only today's year, month and day are taken, as the date picker's starting value.
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        cal.setTime(new Date());

        // Handles replies to the link request; messages whose what is not WEIXINLINK are ignored,
        // and msg.obj is expected to be a JSONObject holding result and data.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                JSONObject jsonObj = (JSONObject) msg.obj;
                System.out.println(">>>>>>" + jsonObj);
                try {
                    if (msg.what == Action.WEIXINLINK) {
                        // Result 1 means success: data is appended to url as the state value, and
                        // the share panel is limited to displaylist.
                        if (1 == jsonObj.getInt("result")) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            //调用分享
                            new ShareAction(VisiterAActivity.this).setDisplayList(displaylist)
                                    .withText("您的好友给您分享了一条访客开门链接")
                                    .withTargetUrl(url + jsonObj.getString("data") + "#wechat_redirect")
                                    .withTitle("青牛开门")
                                    .withMedia(image)
                                    .setListenerList(umShareListener)
                                    .open();
                        } else if (Action.NETERRER == ((JSONObject) msg.obj).getInt("result")) {
                            // A network failure shows a warning that a Timer closes after 800 ms,
                            // and the progress dialog is closed as well.
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterAActivity.this, "网络连接失败", true, null);
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();
                                    }
                                }
                            };
                            Timer timer = new Timer();
                            timer.schedule(timerTask, 800);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        } else {
                            // Any other result closes the progress dialog and shows a failure
                            // toast.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            Toast.makeText(VisiterAActivity.this, "生成失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        };


        //设置当前时间
        year = cal.get(Calendar.YEAR);
        // Calendar months are zero-based, which is also what the date picker expects, so month is
        // passed unchanged.
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        //选择时间
        timePickerListener = new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                // Pads hour and minute to two digits each in both forms: hour 9 and minute 7 give
                // 09:07 on screen and pushTime 0907; hour 14 and minute 5 give 14:05 and 1405.
                String str;
                if (i < 10) {
                    if (i1 < 10) {
                        str = "0" + i + ":0" + i1;
                        pushTime = "0" + i + "0" + i1;
                    } else {
                        pushTime = "0" + i + i1;
                        str = "0" + i + ":" + i1;
                    }

                } else {
                    if (i1 < 10) {
                        str = i + ":0" + i1;
                        pushTime = i + "0" + i1;
                    } else {
                        str = i + ":" + i1;
                        pushTime = i + "" + i1;
                    }
                }
                tv_time.setText(str);
            }
        };

        //选择日期
        datePickerListener = new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // The picker reports a zero-based month, so one is added before padding; picker
                // month 2 and day 5 in year Y give "Y-03-05 " with a trailing space, "Y 年 03 月 05
                // 日" on screen, and dateTime Y0305.
                month = month + 1;
                if (month < 10) {
                    if (day < 10) {
                        weixinDateTime = (year + "-" + "0" + month + "-" + "0" + day + " ");
                        time = (year + " 年 " + "0" + month + " 月 " + "0" + day + " 日");
                        dateTime = (year + "" + "0" + month + "" + "0" + day);
                    } else {
                        weixinDateTime = (year + "-" + "0" + month + "-" + day + " ");
                        time = (year + " 年 " + "0" + month + " 月 " + day + " 日");
                        dateTime = (year + "" + "0" + month + "" + day);
                    }
                } else {
                    if (day < 10) {
                        weixinDateTime = (year + "-" + month + "-" + "0" + day + " ");
                        time = (year + " 年 " + month + " 月 " + "0" + day + "日");
                        dateTime = ("" + year + "" + month + "" + "0" + day);

                    } else {
                        weixinDateTime = (year + "-" + month + "-" + day + " ");
                        time = (year + " 年 " + month + " 月 " + day + "日");
                        dateTime = ("" + year + "" + month + "" + day);
                    }
                }
                tv_date.setText(time);
            }
        };

        //切换时间控件
        timePicker = new TimePickerDialog(this, timePickerListener,
                0, // 默认显示时间
                0, true);
        // The date dialog opens on today's date; the time dialog opens at 00:00 in 24-hour mode.
        datePicker = new DatePickerDialog(this, datePickerListener,
                year, month, day);
        timePicker.setTitle("选择截止时间");
        datePicker.setCancelable(true);
        timePicker.setCancelable(true);

        //二维码弹窗

        popHour = new PopupWindow(this);
        popHour.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        // The popup covers 24/25 of the screen height, so on a 2000 px tall screen it is 1920 px
        // tall; it is later shown shifted down by 1/25 of the height, which is 80 px there.
        popHour.setHeight(dm.heightPixels * 24 / 25);
        popHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.visiter_hour_shape));
        // Focusable and touchable outside, so back or a tap outside the popup closes it.
        popHour.setFocusable(true);
        popHour.setOutsideTouchable(true);
        popHour.setContentView(qrview);// 设置PopupWindow的View

    }

    private void listener() {
        //二维码弹窗
        iv_backpop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popHour.isShowing()) {
                    popHour.dismiss();
                }
            }
        });
        iv_zhuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the larger QR image held in bitmap through the same single-target panel
                // and listener as the link share.
                UMImage image = new UMImage(VisiterAActivity.this, bitmap);
                new ShareAction(VisiterAActivity.this).setDisplayList(displaylist)
                        .withMedia(image)
                        .setListenerList(umShareListener)
                        .open();
            }
        });

        // One listener reports the success, failure or cancellation of any share with a toast
        // naming the platform; both share paths pass this listener.
        umShareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>1");
                Toast.makeText(VisiterAActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>2");
                Toast.makeText(VisiterAActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>3");
                Toast.makeText(VisiterAActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
            }
        };


        //开门code
        bt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in the order address, end date, end time, and only the first missing
                // one is reported; each warning closes itself after 500 ms.
                if (index == -1) {
                    final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterAActivity.this, "未选择开门地址", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 500);
                } else if (weixinDateTime == null) {
                    final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterAActivity.this, "未选择截止日期", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 500);
                } else if (pushTime == null) {
                    final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterAActivity.this, "未选择截止时间", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 500);
                } else {
                    // A second press while the popup is open closes it instead of rebuilding the
                    // code.
                    if (popHour.isShowing()) {
                        popHour.dismiss();
                    } else {
                        try {
                            // The code payload is built from the phone number, the date without
                            // its first two year digits followed by HHmm, and the chosen address's
                            // bluetooth_name; a yyyyMMdd date with time 0907 becomes yyMMdd0907.
                            Bitmap background = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
                            // The QR side is two thirds of the background width, and the QR is
                            // centred: on a 600 by 900 background it is 400 px square at left
                            // 600/6 = 100 and top (900-400)/2 = 250.
                            Bitmap bmp = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),
                                    QRCode.createQRImage(QRCodeProtocolA.getCode(phone, dateTime.substring(2) + pushTime, addrData.getJSONObject(index).getString("bluetooth_name")),
                                            background.getWidth() * 2 / 3, background.getWidth() * 2 / 3), background.getWidth() / 6, (background.getHeight() - background.getWidth() * 2 / 3) / 2, dm.widthPixels, dm.heightPixels);
                            iv_qr.setImageBitmap(bmp);
                            popHour.showAtLocation(v, Gravity.CENTER, 0, dm.heightPixels / 25);

                            // A second image with the QR at five sixths of the width is kept for
                            // sharing; on a 600 by 900 background it is 500 px square at left 50
                            // and top 200.
                            bitmap = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start),
                                    QRCode.createQRImage(QRCodeProtocolA.getCode(phone, dateTime.substring(2) + pushTime, addrData.getJSONObject(index).getString("bluetooth_name")),
                                            background.getWidth() * 5 / 6, background.getWidth() * 5 / 6), background.getWidth() / 12, (background.getHeight() - background.getWidth() * 5 / 6) / 2, dm.widthPixels, dm.heightPixels);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //显示日期控件
        tv_date.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });
        //显示时间控件
        tv_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.show();
            }
        });

        popListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // The tapped position becomes index, and the label joins village, building and
                    // unit with no separator.
                    index = i;
                    tv_addr.setText(addrData.getJSONObject(i).getString("village")+addrData.getJSONObject(i).getString("building")+addrData.getJSONObject(i).getString("unit"));
                    popAddr.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        tv_addr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dims the window behind the list; the dismiss listener set in setpop restores
                // full brightness.
                popAddr.showAtLocation(v, Gravity.CENTER, 0, 0);
                BackgroundDark.setBackgroundViewDark(0.5f, VisiterAActivity.this);
            }
        });
        //开门链接
        bt_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs the same three checks, in the same order, as the code button.
                if (index == -1) {
                    final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterAActivity.this, "未选择开门地址", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 500);
                } else if (weixinDateTime == null) {
                    final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterAActivity.this, "未选择截止日期", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 500);
                } else if (pushTime == null) {
                    final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(VisiterAActivity.this, "未选择截止时间", false, null);
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(timerTask, 500);
                } else {
                    // The request body copies city, area, village, building and unit from the
                    // chosen address, and adds the phone number and the end time.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("city", addrData.getJSONObject(index).getString("city"));
                        json.put("area", addrData.getJSONObject(index).getString("area"));
                        json.put("village", addrData.getJSONObject(index).getString("village"));
                        json.put("building", addrData.getJSONObject(index).getString("building"));
                        json.put("unit", addrData.getJSONObject(index).getString("unit"));
                        json.put("phone", phone);
                        // weixinDateTime already ends in a space; pushTime (HHmm, made for the
                        // code) gets its colon back, e.g. "yyyy-MM-dd 09:07:00".
                        json.put("end_time", weixinDateTime + pushTime.substring(0, 2) + ":" + pushTime.substring(2) + ":00");
                        // The reply comes back on handler with what set to WEIXINLINK, and each
                        // result branch there closes the progress dialog shown next.
                        VolleyNet.loadRequest(VisiterAActivity.this, handler, json, Action.WEIXINLINK);
                        dialog = CustomProgress.show(VisiterAActivity.this, "正在生成中...", false, null);
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    //打开开门的地址
    private void setpop() {
        // Attaches the adapter here so that showVillage can fill it afterwards.
        popAdapter = new PopAddrAdapter(this);
        popListview.setAdapter(popAdapter);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        popAddr = new PopupWindow(this);
        // The address list is 8/9 of the screen width, which is 960 px on a 1080 px screen, and it
        // is as tall as its content.
        popAddr.setWidth(dm.widthPixels * 8 / 9);
        popAddr.setFocusable(true);
        popAddr.setTouchable(true);
        popAddr.setOutsideTouchable(true);
        popAddr.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popAddr.setBackgroundDrawable(getResources().getDrawable(R.drawable.addr_pop_null));
        popAddr.setContentView(popAddrView);// 设置PopupWindow的View

        popAddr.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Undoes the dimming applied when the list opened, however the popup is closed.
                BackgroundDark.setBackgroundViewDark(1.0f, VisiterAActivity.this);

            }
        });
    }

    //展示村庄、楼宇
    private void showVillage() {
        // Reads every row of the addr table into JSON objects in cursor order, so list positions
        // equal addrData indexes.
        JSONArray array = new JSONArray();
        DbHelper dbHelper = new DbHelper(this, "qingniu", null, DbHelper.version);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from addr", null);
        JSONObject data;
        try {
            while (cursor.moveToNext()) {
                data = new JSONObject();
                data.put("id", cursor.getString(cursor.getColumnIndex("id")));
                data.put("city", cursor.getString(cursor.getColumnIndex("city")));
                data.put("area", cursor.getString(cursor.getColumnIndex("area")));
                data.put("village", cursor.getString(cursor.getColumnIndex("village")));
                data.put("building", cursor.getString(cursor.getColumnIndex("building")));
                data.put("unit", cursor.getString(cursor.getColumnIndex("unit")));
                data.put("bluetooth_name", cursor.getString(cursor.getColumnIndex("bluetooth_name")));
                array.put(data);
            }
        } catch (Exception e) {
            // If reading fails partway, the rows read so far are kept and used.
            e.printStackTrace();
        }
        // The adapter and addrData receive this same array, so a tapped list position stays a
        // valid index into addrData.
        popAdapter.setData(array);
        popAdapter.notifyDataSetChanged();
        addrData = array;
        cursor.close();
        if (db != null) {
            db.close();
        }

        if (dbHelper != null) {
            dbHelper.close();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // Forwards the result of the external share screen to the share SDK, so that its listener
        // gets called.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Limits every share panel on this screen to a single target, WeChat.
     */
    final SHARE_MEDIA displaylist[] = {
            SHARE_MEDIA.WEIXIN,
    };
}
