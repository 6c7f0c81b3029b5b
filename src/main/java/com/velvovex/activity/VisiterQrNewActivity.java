/*
 * Gathers door addresses, one lift with its floors, a start time and a minute count, then asks the
 * server for an order number and draws a QR code from those parts over a background image. The
 * code appears in a popup, and a larger copy can be shared to WeChat or QQ. Address and lift
 * choices come back from two picker activities through onActivityResult, which passes them to the
 * handler as messages 1 and 2; those branches rebuild the control string, the lift-floor string,
 * the request body and the labels. Pressing bt_code posts the body in data, and the reply reaches
 * the same handler under Action.GETORDER, where the parts and the chosen time are joined. Most
 * state sits in fields shared by the click listeners and the handler, all of which run on the main
 * thread.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velvovex.domain.Lift;
import com.velvovex.domain.QRAddr;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.BitmapTwo;
import com.velvovex.util.LiftUtil;
import com.velvovex.util.LogUtil;
import com.velvovex.util.QRCode;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.TwoByTohexstring;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class VisiterQrNewActivity extends Activity {

    private ImageView iv_back;
    private TextView tv_addr;
    private TextView tv_date;
    private TextView tv_set;
    private Button bt_code;
    private ImageView iv_xiugai;
    private SharedPreferences sp;
    private View qrview;
    private TextView tv_floor;
    private ImageView iv_qr;
    private ImageView iv_backpop;
    private Bitmap bitmap;
    private ImageView iv_zhuan;
    private View timeview;
    private View endtimeview;
    private RadioGroup time_radio;
    private TimePicker timePicker;
    private TextView tv_time_quxiao;
    private TextView tv_time_wancheng;
    private NumberPicker np_timeend_time;
    private TextView tv_timeend_quxiao;
    private TextView tv_timeend_wancheng;

    /**
     * Address entries from QRAddrAcitivity. Handler branch 1 reads only those with flag 1,
     * starting at index 1.
     */
    private ArrayList<QRAddr> datas = new ArrayList<>();
    /**
     * Lift entries from QRLiftAcitivity. Handler branch 2 uses only the first one with flag 1 for
     * its id, floors and credentials.
     */
    private ArrayList<Lift> liftDatas = new ArrayList<>();

    private int index = -1;
    /**
     * onActivityResult switches on the result code, not the request code. Both pickers are
     * therefore launched with REQUEST and are told apart by returning 1 or 2.
     */
    public final int REQUEST = 2;
    public final int REQUESTFLOOR = 3;

    private String pushTime;
    private Handler handler;
    private View view;

    /**
     * Parts of the code text. qrPass, qrCard and qrKey come from whichever selection, address or
     * lift, the handler processed last.
     */
    private String qrPass = null;
    private String qrCard = null;
    /**
     * Built by handler branch 1 as one group per run of equal qr_control values, each followed by
     * a four-character mask, then padded with zeros. bt_code treats a value of 40 zeros as no door
     * chosen.
     */
    private String qrControl = null;
    private String qrKey = null;
    private String qrDate = null;
    private String qrOrder = null;
    private String qrLiftId = null;
    /**
     * The lift id followed by the hex form of the floor bit string. bt_code treats 14 zeros as no
     * lift chosen.
     */
    private String qrLiftFloor;
    private String qrFloor = null;

    private int timeNum = 2;

    /**
     * Request body posted by bt_code. Branches 1 and 2 each replace its data key, so only the
     * places from the selection handled last are sent.
     */
    JSONObject data = new JSONObject();
    /**
     * Instant encoded into the code. init sets it to the current time plus num minutes, and the
     * time popup's done button can replace it.
     */
    private Calendar now;
    private SimpleDateFormat df;
    private String time;
    /**
     * Text of the day radio button checked last. Only the exact text 今天 counts as today; any other
     * text takes the next-day path.
     */
    private String day = "今天";
    /**
     * Hour and minute from the time picker. They change only when the picker fires, so they stay 0
     * if it is never moved.
     */
    private int hour;

    private int minite;
    private ImageView iv_remove;
    private ImageView iv_max;
    private TimePickerDialog.OnTimeSetListener timePickerListener;
    private String phone;
    private CustomProgress progress;
    /**
     * Minutes added to the current time in init. The value is read from and saved under the
     * preference key num, defaults to 15 and is limited by the picker to 1 to 59.
     */
    private int num = 15;
    /**
     * Screen size, used for the QR popup height and the size of the mixed bitmap.
     */
    DisplayMetrics dm;
    private PopupWindow popHour;
    private PopupWindow timepopHour;
    private PopupWindow timeendpopHour;
    private CustomProgress dialog;
    /**
     * Names of the chosen addresses and lift. They are saved to preferences as their list toString
     * text when a code is generated.
     */
    private ArrayList<String> addrList = new ArrayList<>();
    private ArrayList<String> liftList = new ArrayList<>();
    private ImageView iv_add;
    private LinearLayout ll_floor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_qr_new_visiter);
        // The three popup layouts are inflated before init, because init finds views inside them
        // and installs them as popup content.
        qrview = LayoutInflater.from(this).inflate(R.layout.qr_code, null);
        timeview = LayoutInflater.from(this).inflate(R.layout.qr_set, null);
        endtimeview = LayoutInflater.from(this).inflate(R.layout.qr_set_end, null);
        // init must run first, since onClick attaches listeners to the views that init looks up.
        init();
        onClick();
    }

    /**
     * Attaches all listeners. onCreate calls it once, after init.
     */
    public void onClick() {
        bt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or missing part falls back to all zeros, so an untouched selection
                // counts as none in the check below.
                if (qrLiftFloor == null || "".equals(qrLiftFloor)) {
                    qrLiftFloor = "00000000000000";
                }
                if (qrControl == null || "".equals(qrControl)) {
                    qrControl = "0000000000000000000000000000000000000000";
                }
                // Both parts all zero means neither a door nor a lift was chosen. A warning shows
                // and no request is made.
                if ("0000000000000000000000000000000000000000".equals(qrControl) && "00000000000000".equals(qrLiftFloor)) {
                    final CustomWarnProgress dialog = CustomWarnProgress.show(VisiterQrNewActivity.this, "请选择房门或梯控", false, null);
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (dialog != null) dialog.dismiss();
                        }
                    };
                    // The Timer runs the dismissal on its own thread after 500 ms.
                    new Timer().schedule(timerTask, 500);
                } else {
                    // The handler processes the reply on the main thread after this listener
                    // returns, so progress and view are set by the time it arrives. view later
                    // anchors the QR popup.
                    VolleyNet.loadRequest(VisiterQrNewActivity.this, handler, data, Action.GETORDER);
                    progress = CustomProgress.show(VisiterQrNewActivity.this, "", false, null);
                    view = v;
                }
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_addr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Per onActivityResult, this picker returns result code 1 with a QRAddr list under
                // data.
                Intent intent = new Intent(VisiterQrNewActivity.this, QRAddrAcitivity.class);
                startActivityForResult(intent, REQUEST);
            }
        });
        iv_xiugai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // iv_xiugai toggles the start-time popup, and tv_set below toggles the
                // minute-count popup.
                if (timepopHour.isShowing()) {
                    timepopHour.dismiss();
                } else {
                    timepopHour.showAtLocation(v, Gravity.BOTTOM, 0,
                            0);
                }
            }
        });
        tv_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeendpopHour.isShowing()) {
                    timeendpopHour.dismiss();
                } else {
                    timeendpopHour.showAtLocation(v, Gravity.BOTTOM, 0,
                            0);
                }
            }
        });
        tv_time_quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timepopHour != null)
                    timepopHour.dismiss();
            }
        });
        tv_timeend_quxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeendpopHour != null)
                    timeendpopHour.dismiss();
            }
        });
        tv_time_wancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts from midnight today, so the chosen hour and minute can be added as
                // offsets. The field now takes it only when tv_date shows it.
                Calendar now = Calendar.getInstance();
                // The current hour and minute are read before the calendar is reset, because the
                // today check below needs them.
                int nowHour = now.get(Calendar.HOUR_OF_DAY);
                int nowMinite = now.get(Calendar.MINUTE);
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                if (timepopHour != null)
                    timepopHour.dismiss();
                if (day.equals("今天")) {
                    LogUtil.log(nowHour + ">>>" + hour);
                    // For today, the chosen time must not be earlier than now. A later hour
                    // passes, and the same hour passes if the minute is not earlier. Otherwise the
                    // popup closes with nothing changed: at 14:20, choosing 14:10 is ignored,
                    // while 14:25 gives today at 14:25:00.
                    if (hour > nowHour) {
                        now.add(Calendar.HOUR_OF_DAY, hour);
                        now.add(Calendar.MINUTE, minite);
                        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        time = df.format(now.getTime());
                        tv_date.setText(time);
                        VisiterQrNewActivity.this.now = now;
                    } else if (hour == nowHour) {
                        if (minite >= nowMinite) {
                            now.add(Calendar.HOUR_OF_DAY, hour);
                            now.add(Calendar.MINUTE, minite);
                            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            time = df.format(now.getTime());
                            tv_date.setText(time);
                            VisiterQrNewActivity.this.now = now;
                        }
                    }
                } else {
                    // Any other day choice moves a time below 24 hours forward by 24, which lands
                    // it on the next day.
                    if (hour < 24) {
                        now.add(Calendar.HOUR_OF_DAY, 24);
                    }
                    // Example: choosing 09:30 gives midnight plus 24 h plus 9 h plus 30 min, so
                    // 09:30:00 on the next day. TimePicker hours run 0 to 23, so the 24-hour step
                    // above is always taken.
                    now.add(Calendar.HOUR_OF_DAY, hour);
                    now.add(Calendar.MINUTE, minite);
                    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    time = df.format(now.getTime());
                    tv_date.setText(time);
                    VisiterQrNewActivity.this.now = now;
                }
            }
        });

        tv_timeend_wancheng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeendpopHour != null)
                    timeendpopHour.dismiss();
                // This only persists num. tv_date and now are not recomputed, so the new count
                // takes effect the next time init runs.
                sp.edit().putInt("num", num).commit();
            }
        });

        time_radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedRadioButtonId = group.getCheckedRadioButtonId();
                // The checked button is looked up in timeview, which holds the radio group, and
                // not in the activity layout.
                RadioButton checkedButton = (RadioButton) timeview.findViewById(checkedRadioButtonId);
                day = checkedButton.getText().toString();
            }
        });
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                hour = hourOfDay;
                minite = minute;
            }
        });
        np_timeend_time.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Holds the count until the done button saves it. Cancel leaves the saved value as
                // it was.
                num = newVal;
            }
        });

        tv_floor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VisiterQrNewActivity.this, QRLiftAcitivity.class);
                // This picker is also launched with REQUEST. It is recognised by returning result
                // code 2, which carries a Lift list.
                startActivityForResult(intent, REQUEST);
            }
        });
        //关闭
        iv_backpop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the QR popup also closes the whole activity.
                if (popHour.isShowing()) {
                    popHour.dismiss();
                }
                finish();
            }
        });

        //转发
        iv_zhuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the larger QR image that the GETORDER branch stores in the field bitmap.
                // The field is null until a code has been generated, and this button sits inside
                // that popup.
                UMImage image = new UMImage(VisiterQrNewActivity.this, bitmap);
                new ShareAction(VisiterQrNewActivity.this).setDisplayList(displaylist).withMedia(image).setListenerList(umShareListener).open();
            }
        });
        // The share call reads umShareListener when the button is clicked, so assigning it after
        // the click listener is attached still takes effect.
        umShareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA share_media) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>1");
                Toast.makeText(VisiterQrNewActivity.this, share_media + " 分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>2");
                Toast.makeText(VisiterQrNewActivity.this, share_media + " 分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media) {
                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>3");
                Toast.makeText(VisiterQrNewActivity.this, share_media + " 分享取消", Toast.LENGTH_SHORT).show();
            }
        };
    }

    private UMShareListener umShareListener;

    /**
     * Share targets shown in the share panel.
     */
    final SHARE_MEDIA displaylist[] =
            {
                    SHARE_MEDIA.WEIXIN,
                    SHARE_MEDIA.QQ
            };

    /**
     * Reads the stored minute count, sets the default start time, finds views in the activity
     * layout and popups, and builds the three popups and the handler.
     */
    public void init() {
        phone = UserUtil.getPhones(VisiterQrNewActivity.this);
        // The same "qingniu" store receives the QR parts and the selection lists.
        sp = getSharedPreferences("qingniu", MODE_PRIVATE);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_set = (TextView) findViewById(R.id.tv_set);
        iv_xiugai = (ImageView) findViewById(R.id.iv_xiugai);
        bt_code = (Button) findViewById(R.id.bt_code);
        tv_floor = (TextView) findViewById(R.id.tv_floor);
        // These three views belong to qrview, the content of the QR popup.
        iv_qr = (ImageView) qrview.findViewById(R.id.iv_qr);
        iv_backpop = (ImageView) qrview.findViewById(R.id.iv_backpop);
        iv_zhuan = (ImageView) qrview.findViewById(R.id.iv_zhuan);
        now = Calendar.getInstance();
        num = sp.getInt("num", 15);
        // The default start is now plus num minutes, for example 15 minutes ahead when nothing was
        // saved.
        now.add(Calendar.MINUTE, num);
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = df.format(now.getTime());
        tv_date.setText(time);

        timePicker = (TimePicker) timeview.findViewById(R.id.tp_time);
        timePicker.setIs24HourView(true);
        tv_time_quxiao = (TextView) timeview.findViewById(R.id.tv_quxiao);
        tv_time_wancheng = (TextView) timeview.findViewById(R.id.tv_wancheng);
        time_radio = (RadioGroup) timeview.findViewById(R.id.bt_shijian);

        tv_timeend_quxiao = (TextView) endtimeview.findViewById(R.id.tv_quxiao);
        tv_timeend_wancheng = (TextView) endtimeview.findViewById(R.id.tv_wancheng);
        np_timeend_time = (NumberPicker) endtimeview.findViewById(R.id.np_num);
        // The minute count runs from 1 to 59.
        np_timeend_time.setMaxValue(59);
        np_timeend_time.setMinValue(1);

        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        popHour = new PopupWindow(VisiterQrNewActivity.this);
        popHour.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        // The QR popup takes 24/25 of the screen height; a 1920 px screen gives 1843 px.
        popHour.setHeight(dm.heightPixels * 24 / 25);
        popHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.visiter_hour_shape));
        // Focusable, with a background drawable, so the back key and touches outside close the
        // popup.
        popHour.setFocusable(true);
        popHour.setAnimationStyle(R.style.Popup);
        popHour.setOutsideTouchable(true);
        popHour.setContentView(qrview);

        timepopHour = new PopupWindow(VisiterQrNewActivity.this);
        timepopHour.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        timepopHour.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        timepopHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.visiter_hour_shape));
        timepopHour.setFocusable(true);
        timepopHour.setAnimationStyle(R.style.Popup);
        timepopHour.setOutsideTouchable(true);
        timepopHour.setContentView(timeview);


        timeendpopHour = new PopupWindow(VisiterQrNewActivity.this);
        timeendpopHour.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        timeendpopHour.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        timeendpopHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.visiter_hour_shape));
        timeendpopHour.setFocusable(true);
        timeendpopHour.setAnimationStyle(R.style.Popup);
        timeendpopHour.setOutsideTouchable(true);
        timeendpopHour.setContentView(endtimeview);

        // The handler is created on the main thread during onCreate, so every message, including
        // the server reply, is processed there. Message 1 rebuilds the address part, message 2
        // rebuilds the lift part, and Action.GETORDER builds the code.
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                try {
                    if (msg.what == 1) {
                        JSONArray jsonArray = new JSONArray();
                        // Reset before rebuilding, so an earlier selection does not carry over.
                        qrControl = "";
                        addrList.clear();
                        String tempControl = "000000";//用于保存在每个社服务结构中进行比较的临时比较变量
                        ArrayList<QRAddr> addrDatas = new ArrayList<>();
                        String addr = "";
                        int control_num = 0;
                        // Starts at index 1, so the entry at index 0 is never read. Each flagged
                        // entry adds a numbered line to the label, a place object to the request
                        // array and a copy to addrDatas. The first flagged entry also sets qrPass,
                        // qrCard and qrKey.
                        for (int i = 1; i < datas.size(); i++) {
                            if (datas.get(i).getFlag() == 1) {
                                addrList.add(datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit());
                                control_num++;
                                if (control_num == 1) {
                                    // Example label for two entries: 1.AB, a line break, then
                                    // 2.CD, where each name joins village, building and unit.
                                    addr = "1." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                    qrPass = datas.get(i).getQr_pass();
                                    qrCard = datas.get(i).getQr_card();
                                    qrKey = datas.get(i).getQr_key();
                                } else {
                                    addr = addr + "\n" + control_num + "." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                }
                                JSONObject json = new JSONObject();
                                json.put("city", datas.get(i).getCity());
                                json.put("area", datas.get(i).getArea());
                                json.put("village", datas.get(i).getVillage());
                                json.put("building", datas.get(i).getBuilding());
                                json.put("unit", datas.get(i).getUnit());
                                json.put("phone", phone);
                                jsonArray.put(json);
                                addrDatas.add(datas.get(i));
                            }
                        }
                        tv_addr.setText(addr);
                        // Replaces any lift place that branch 2 put there.
                        data.put("data", jsonArray);
                        StringBuffer sBuffer = null;
                        // Local group count. It hides the field num, which holds minutes.
                        int num = 0;//用于统计社区号的个数
                        // Groups consecutive entries that share a qr_control value. Each group
                        // becomes that value followed by a four-character mask, where qr_id 1 to 4
                        // set the first to fourth character from the right. A group is appended
                        // when a different value starts or the list ends. Example: ids 1 and 3
                        // under A, then id 2 under B, give A0101 then B0010.
                        for (int i = 0; i < addrDatas.size(); i++) {
                            // 000000 marks that no group has started yet.
                            if (tempControl.equals("000000")) {
                                if (addrDatas.size() == i + 1) {
                                    tempControl = addrDatas.get(i).getQr_control();
                                    sBuffer = new StringBuffer("0000");
                                    num++;
                                    switch (addrDatas.get(i).getQr_id()) {
                                        case 1:
                                            sBuffer.replace(3, 4, "1");
                                            break;
                                        case 2:
                                            sBuffer.replace(2, 3, "1");
                                            break;
                                        case 3:
                                            sBuffer.replace(1, 2, "1");
                                            break;
                                        case 4:
                                            sBuffer.replace(0, 1, "1");
                                            break;
                                    }
                                    qrControl = tempControl + sBuffer;
                                } else {
                                    tempControl = addrDatas.get(i).getQr_control();
                                    sBuffer = new StringBuffer("0000");
                                    num++;
                                    switch (addrDatas.get(i).getQr_id()) {
                                        case 1:
                                            sBuffer.replace(3, 4, "1");
                                            break;
                                        case 2:
                                            sBuffer.replace(2, 3, "1");
                                            break;
                                        case 3:
                                            sBuffer.replace(1, 2, "1");
                                            break;
                                        case 4:
                                            sBuffer.replace(0, 1, "1");
                                            break;
                                    }
                                }
                            } else {
                                // A new qr_control value closes the open group. If this is also
                                // the last entry, the new group is closed at once.
                                if (!addrDatas.get(i).getQr_control().equals(tempControl)) {
                                    if (addrDatas.size() == i + 1) {
                                        qrControl = qrControl + tempControl + sBuffer.toString();
                                        tempControl = addrDatas.get(i).getQr_control();
                                        sBuffer = new StringBuffer("0000");
                                        num++;
                                        switch (addrDatas.get(i).getQr_id()) {
                                            case 1:
                                                sBuffer.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                sBuffer.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                sBuffer.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                sBuffer.replace(0, 1, "1");
                                                break;
                                        }
                                        qrControl = qrControl + tempControl + sBuffer.toString();
                                    } else {
                                        qrControl = qrControl + tempControl + sBuffer.toString();
                                        tempControl = addrDatas.get(i).getQr_control();
                                        sBuffer = new StringBuffer("0000");
                                        num++;
                                        switch (addrDatas.get(i).getQr_id()) {
                                            case 1:
                                                sBuffer.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                sBuffer.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                sBuffer.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                sBuffer.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                } else {
                                    // Same value: this entry's bit is set in the open mask, and
                                    // the group is closed if this is the last entry.
                                    if (addrDatas.size() == i + 1) {
                                        switch (addrDatas.get(i).getQr_id()) {
                                            case 1:
                                                sBuffer.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                sBuffer.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                sBuffer.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                sBuffer.replace(0, 1, "1");
                                                break;
                                        }
                                        qrControl = qrControl + tempControl + sBuffer.toString();
                                    } else {
                                        switch (addrDatas.get(i).getQr_id()) {
                                            case 1:
                                                sBuffer.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                sBuffer.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                sBuffer.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                sBuffer.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // Pads the string to four groups. One, two or three groups get 30, 20 or
                        // 10 zeros, and four or more get none. With no entries qrControl stays
                        // empty, which bt_code later turns into 40 zeros.
                        switch (num) {
                            case 1:
                                qrControl = qrControl + "000000000000000000000000000000";
                                break;
                            case 2:
                                qrControl = qrControl + "00000000000000000000";
                                break;
                            case 3:
                                qrControl = qrControl + "0000000000";
                                break;
                        }

                    } else if (msg.what == 2) {
                        liftList.clear();
                        qrLiftFloor = "";
                        qrLiftId = "";
                        JSONArray jsonArray = new JSONArray();
                        String addr = "";
                        // Only the first flagged lift is used, because of the break. Its qr_floor
                        // text is parsed as a JSON array of floor numbers. Its id, credentials and
                        // place replace the earlier ones, and the place also replaces the
                        // request's data key.
                        for (int i = 0; i < liftDatas.size(); i++) {
                            if (liftDatas.get(i).getFlag() == 1) {
                                liftList.add(liftDatas.get(i).getVillage() + liftDatas.get(i).getBuilding() + liftDatas.get(i).getUnit());
                                jsonArray = new JSONArray(liftDatas.get(i).getQr_floor());
                                addr = liftDatas.get(i).getVillage() + liftDatas.get(i).getBuilding() + liftDatas.get(i).getUnit();
                                qrLiftId = liftDatas.get(i).getLift_id();
                                qrPass = liftDatas.get(i).getQr_pass();
                                qrCard = liftDatas.get(i).getQr_card();
                                qrKey = liftDatas.get(i).getQr_key();
                                JSONArray jsonArray1 = new JSONArray();
                                JSONObject jso = new JSONObject();
                                jso.put("city", liftDatas.get(i).getCity());
                                jso.put("area", liftDatas.get(i).getArea());
                                jso.put("village", liftDatas.get(i).getVillage());
                                jso.put("building", liftDatas.get(i).getBuilding());
                                jso.put("unit", liftDatas.get(i).getUnit());
                                jso.put("phone", phone);
                                jsonArray1.put(jso);
                                data.put("data", jsonArray1);
                                break;
                            }
                        }
                        JSONArray jsonArr = new JSONArray();
                        // One slot per floor in that array. A 0 means the floor is not chosen.
                        ArrayList<Integer> currFloor = new ArrayList<>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            currFloor.add(0);
                        }
                        // Each flagged lift marks the slots whose floor number equals its current
                        // floor, and the slot then holds that number. Floors [1,2,3] with current
                        // floor 2 give [0,2,0].
                        for (int j = 0; j < liftDatas.size(); j++) {
                            if (liftDatas.get(j).getFlag() == 1) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (jsonArray.getInt(i) == liftDatas.get(j).getCurrentFloor()) {
                                        currFloor.remove(i);
                                        currFloor.add(i, liftDatas.get(j).getCurrentFloor());
                                    }
                                }
                            }
                        }
                        for (int i = 0; i < currFloor.size(); i++) {
                            jsonArr.put(currFloor.get(i));
                        }
                        String liftFloor = "";
                        String floor = "";
                        // The bit string is built by prepending, so the first floor ends up as the
                        // rightmost character. [0,2,0] gives 010, and the label reads 2楼.
                        for (int i = 0; i < jsonArr.length(); i++) {
                            if (jsonArr.getInt(i) == 0) {
                                floor = "0" + floor;
                            } else {
                                floor = "1" + floor;
                                if ("".equals(liftFloor)) {
                                    liftFloor = jsonArr.getString(i) + "楼";
                                } else {
                                    liftFloor += "," + jsonArr.getString(i) + "楼";
                                }
                            }
                        }
                        tv_floor.setText(addr + "\n" + liftFloor);
                        // The lift id followed by TwoByTohexstring's form of the bit string.
                        qrLiftFloor = qrLiftId + TwoByTohexstring.Tohexstring(floor);
                    } else if (msg.what == Action.GETORDER) {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        // Expects msg.obj to be a JSONObject with a string under data. A missing
                        // key throws into the catch below.
                        qrOrder = ((JSONObject) msg.obj).getString("data");
                        // The time is read from the field now when the reply arrives, so the
                        // latest picker choice, or else the init default, is used.
                        time = df.format(now.getTime());
                        // If the QR popup is already showing, this reply only closes it; nothing
                        // is saved or drawn.
                        if (popHour.isShowing()) {
                            popHour.dismiss();
                        } else {
                            // Saves the parts of the code. qrStart joins pass, card, control and
                            // key; qrEnd wraps the lift part; the two name lists are saved as
                            // text.
                            sp.edit().putString("qrStart", qrPass + qrCard + qrControl + qrKey).commit();
                            sp.edit().putString("qrEnd", "00000001" + qrLiftFloor + "20").commit();
                            sp.edit().putString("addrList", addrList.toString()).commit();
                            sp.edit().putString("liftList", liftList.toString()).commit();

                            Bitmap qrBack = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);

                            // The time part is ten digits cut from yyyy-MM-dd HH:mm:ss at 2-4,
                            // 5-7, 8-10, 11-13 and 14-16: two-digit year, month, day, hour and
                            // minute. The displayed QR is a square 2/3 of the background width.
                            Bitmap qrCode = QRCode.createQRImage(LiftUtil.create(qrPass, qrCard, qrControl, qrKey, time.substring(2, 4) + time.substring(5, 7) +
                                    time.substring(8, 10) + time.substring(11, 13) + time.substring(14, 16), "00", qrOrder, qrLiftFloor, "20"), 2 * qrBack.getWidth() / 3, 2 * qrBack.getWidth() / 3);
                            // The code is placed a sixth of the width from the left and centred
                            // vertically. A background 600 px wide and 900 px tall gives a 400 px
                            // code at x 100, y 250.
                            Bitmap bitmap = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start), qrCode, qrBack.getWidth() / 6, (qrBack.getHeight() - 2 * qrBack.getWidth() / 3) / 2, dm.widthPixels, dm.heightPixels);

                            iv_qr.setImageBitmap(bitmap);
                            popHour.showAtLocation(view, Gravity.CENTER, 0, dm.heightPixels / 25);
                            // A second, larger copy at 5/6 of the width is made for sharing. On
                            // the same background it is 500 px at x 50, y 200.
                            Bitmap qr = QRCode.createQRImage(LiftUtil.create(qrPass, qrCard, qrControl, qrKey, time.substring(2, 4) + time.substring(5, 7) +
                                    time.substring(8, 10) + time.substring(11, 13) + time.substring(14, 16), "00", qrOrder, qrLiftFloor, "20"), 5 * qrBack.getWidth() / 6, 5 * qrBack.getWidth() / 6);
                            bitmap = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start), qr, qrBack.getWidth() / 12, (qrBack.getHeight() - 5 * qrBack.getWidth() / 6) / 2, dm.widthPixels, dm.heightPixels);
                            // The local bitmap hides the field, so this assignment stores the
                            // share copy for iv_zhuan.
                            VisiterQrNewActivity.this.bitmap = bitmap;
                        }

                    }
                } catch (Exception e) {
                    // Any exception from any branch ends here, JSON errors included, and shows the
                    // failure toast even for messages 1 and 2.
                    e.printStackTrace();
                    // A reply without its order number (a failed request) makes no code.
                    Toast.makeText(VisiterQrNewActivity.this, "生成失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 carries a QRAddr list and code 2 a Lift list, each under data. Other
        // codes, a cancel for example, change nothing here.
        switch (resultCode) {
            case 1:
                datas = (ArrayList<QRAddr>) data.getSerializableExtra("data");
                // The same number goes to the handler, whose branch 1 or 2 rebuilds the matching
                // part.
                handler.sendEmptyMessage(resultCode);
                break;
            case 2:
                liftDatas = (ArrayList<Lift>) data.getSerializableExtra("data");
                handler.sendEmptyMessage(resultCode);
                break;
        }

        // Every result is also passed to the share library, whatever its code.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    }
}
