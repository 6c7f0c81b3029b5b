/*
 * Collects a visitor's door addresses, lift floors and a start and end time, turns the chosen
 * items into code fields, and saves those fields to preferences before opening VisiterQrActivity.
 * The address and lift pickers run as separate activities. onActivityResult stores their lists by
 * result code and posts a message to the handler built in init. The handler rebuilds qrPass,
 * qrCard, qrKey, qrControl, controlEnd, qrLiftFloor and the display text. The code button then
 * checks that something was chosen and that the dates are in order, and writes every field. init
 * must run before onClick, because the listeners use the views and date bounds that init sets up.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bigkoo.pickerview.TimePickerView;
import com.velvovex.domain.Lift;
import com.velvovex.domain.QRAddr;
import com.velvovex.util.DateUtil;
import com.velvovex.util.LogUtil;
import com.velvovex.util.PadUtil;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.TwoByTohexstring;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * Screen state lives in fields that two places share: the handler rewrites the code fields after
 * each picker result, and the code button only reads them. Nothing is recomputed at button time,
 * so the saved values are whatever the latest address or lift result left behind.
 */
public class VisiterQrNewActivityV2 extends Activity {
    /**
     * 进入地址及电梯楼层选择界面的请求码
     */
    public final int REQUEST = 2;
    public final int REQUESTFLOOR = 3;
    private TextView tv_addr;
    /**
     * Address list returned by the address picker. Only entries with flag 1 count as chosen, and
     * neither handler branch reads index 0, so the first element is never part of a selection.
     */
    private ArrayList<QRAddr> datas = new ArrayList<QRAddr>();
    /**
     * Lift entries returned by the lift picker. The first flagged entry supplies the lift id,
     * floor list, keys and address. Every flagged entry contributes its currentFloor to the floor
     * mask.
     */
    private ArrayList<Lift> liftDatas = new ArrayList<Lift>();
    private int index = -1;
    private ImageView iv_add, iv_backpop;
    private ImageView iv_max;
    private ImageView iv_qr;
    private ImageView iv_zhuan;
    private ImageView iv_remove, iv_start_xiugai, iv_end_xiugai;
    private Bitmap bitmap;
    private ImageView iv_back;
    private SharedPreferences sp;
    private CustomProgress progress;
    private CustomProgress dialog;
    /**
     * Created in init on the main thread. onActivityResult posts messages 1 and 2 to it, so the
     * recomputation runs from the message queue after the result fields are assigned.
     */
    private Handler handler;
    private Button bt_code;
    private TextView tv_start_date, tv_end_date;
    private SimpleDateFormat df;
    /**
     * Bounds of the date picker: the moment init ran and seven days after it. They are captured
     * once, so a screen left open keeps its original window.
     */
    private Calendar now, endDate;
    private TimePicker timePicker;
    private TimePickerDialog.OnTimeSetListener timePickerListener;
    private String pushTime;
    private int hour;
    private int minite;
    private RadioGroup time_radio;
    private String time;
    /**
     * qrPass, qrCard and qrKey come from the first chosen address or from the chosen lift,
     * whichever result arrived last. The code button wraps them around qrControl to form qrStart.
     */
    private String qrPass = null;
    private String qrCard = null;
    /**
     * Door control field. It is a run of groups, each a control value followed by a four-character
     * room mask, padded with zeros when there are fewer than four groups. A null or empty value is
     * replaced by the all-zero default when the button is pressed.
     */
    private String qrControl = null;
    private String qrKey = null;
    private String qrDate = null;
    private String qrOrder = null;
    private String qrLiftId = null;
    private String qrFloor = null;
    /**
     * Lift id followed by the converted floor mask, set by message 2. It stays null until a lift
     * result arrives, and the button turns null or empty into its all-zero default.
     */
    private String qrLiftFloor;
    /**
     * Read once in init and copied into every address object placed in data, for both address and
     * lift selections.
     */
    private String phone;
    private TextView tv_timeend_quxiao;
    private TextView tv_timeend_wancheng;
    private NumberPicker np_timeend_time;
    private TimePickerView pvTime;
    private LinearLayout ll_floor;
    private TextView tv_floor;
    private int timeNum = 2;
    /**
     * 所选地址数据
     */
    JSONObject data = new JSONObject();
    /**
     * 开始日期声明天
     */
    private String day = "今天";
    private int num = 15;
    private TextView tv_time_quxiao, tv_time_wancheng;
    /**
     * 所选地址的类型
     */
    private String type = "1";
    /**
     * Display names (village, building, unit) of the chosen addresses, cleared and rebuilt on each
     * address result. The button saves them with ArrayList.toString, which gives the bracketed,
     * comma-separated form.
     */
    private ArrayList<String> addrList = new ArrayList<String>();
    /**
     * Holds at most one name, because message 2 stops at the first flagged lift.
     */
    private ArrayList<String> liftList = new ArrayList<String>();
    /**
     * Vi类型二维码 控制域拼接字符串
     */
    private String controlEnd = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Only init writes this field, with the formatted start moment. The code-button handler
     * declares local startTime and endTime that hide these fields and read the TextViews instead.
     */
    private String startTime = "";
    private String endTime = "";
    /**
     * 标示点击开始时间按钮点击事件
     */
    private int click_flag = 1;
    //屏幕尺寸
    DisplayMetrics dm;

    /**
     * init runs before onClick because the picker's range (now, endDate) and every view the
     * listeners attach to are set in init. Reversing the order would leave them null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_qr_new_visiterv2);
        init();
        onClick();
    }

    /**
     * 页面点击事件
     */
    public void onClick() {

        //三级联动时间选择器
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            // One picker serves both date fields. click_flag, set by whichever edit icon opened
            // the picker, decides which TextView gets the formatted date, so the flag must be set
            // before show is called.
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调

                if (click_flag == 1) {
                    System.out.println(DateUtil.getDateString(date));
                    tv_start_date.setText(DateUtil.getDateString(date));
                } else {
                    // Any click_flag value other than 1 writes the end date. Only 1 and 2 are ever
                    // assigned.
                    tv_end_date.setText(DateUtil.getDateString(date));
                }
            }
        }).setRangDate(now, endDate)
                .build();

        // The initial selection is the current moment, at the start of the now-to-endDate range.
        pvTime.setDate(Calendar.getInstance());
        // Opens the shared picker for the start date after pointing click_flag at the start field.
        iv_start_xiugai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_flag = 1;
                pvTime.show();
            }
        });
        // Same picker for the end date. Flag 2 sends the callback to tv_end_date.
        iv_end_xiugai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click_flag = 2;
                pvTime.show();
            }
        });
        // Checks run in this order: something chosen, start present, end present, start not after
        // end. Each failure shows a warning for half a second and returns without saving anything.
        bt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Missing selections fall back to all-zero defaults, so the emptiness check below
                // can compare against fixed strings. After this the fields hold the defaults for
                // later presses too.
                if (qrLiftFloor == null || "".equals(qrLiftFloor)) {
                    qrLiftFloor = "00000000000000";
                }
                if (qrControl == null || "".equals(qrControl)) {
                    qrControl = "0000000000000000000000000000000000000000";
                }
                // The request is refused only when doors, lift and the long control tail are all
                // at their defaults. controlEnd is rewritten only by the handler's branch for
                // types other than 1 and 2. For types 1 and 2 it keeps whatever an earlier result
                // left, which starts as the all-zero value.
                if ("0000000000000000000000000000000000000000".equals(qrControl) && "00000000000000".equals(qrLiftFloor)
                        && "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000".equals(controlEnd)) {
                    final CustomWarnProgress window_warn_progress = CustomWarnProgress.show(VisiterQrNewActivityV2.this, "请选择房门或梯控", false, null);
                    // A new Timer per warning dismisses the dialog from its timer thread 500 ms
                    // later. The null test guards against show returning null.
                    TimerTask task = new TimerTask() {
                        public void run() {
                            if (window_warn_progress != null) {
                                window_warn_progress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 500);
                } else {

                    // These locals hide the fields of the same name. The values come from the
                    // TextViews, so the saved start is the init text until the user picks another
                    // date.
                    String startTime = tv_start_date.getText().toString();
                    String endTime = tv_end_date.getText().toString();
                    // StringUtils.isBlank treats null, empty and whitespace-only text alike.
                    if (StringUtils.isBlank(startTime)) {
                        final CustomWarnProgress window_warn_progress = CustomWarnProgress.show(VisiterQrNewActivityV2.this, "开始时间为空", false, null);
                        TimerTask task = new TimerTask() {
                            public void run() {
                                if (window_warn_progress != null) {
                                    window_warn_progress.dismiss();
                                }
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 500);
                        return;
                    } else if (StringUtils.isBlank(endTime)) {
                        final CustomWarnProgress window_warn_progress = CustomWarnProgress.show(VisiterQrNewActivityV2.this, "结束时间为空", false, null);
                        TimerTask task = new TimerTask() {
                            public void run() {
                                if (window_warn_progress != null) {
                                    window_warn_progress.dismiss();
                                }
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 500);
                        return;
                    } else {

                        try {
                            // Any exception thrown by DateUtil.after or by the writes below lands
                            // in the catch, which only prints the trace. In that case
                            // VisiterQrActivity is not started.
                            if (DateUtil.after(startTime, endTime)) {//如果开始时间晚于结束时间  提示错误
                                final CustomWarnProgress window_warn_progress = CustomWarnProgress.show(VisiterQrNewActivityV2.this, "结束时间不能早于开始时间", false, null);
                                TimerTask task = new TimerTask() {
                                    public void run() {
                                        if (window_warn_progress != null) {
                                            window_warn_progress.dismiss();
                                        }
                                    }
                                };
                                Timer timer = new Timer();
                                timer.schedule(task, 500);
                                return;
                            }

                            // Each key uses its own edit and commit, so if one step throws, the
                            // keys written before it stay saved. String concatenation writes the
                            // text null for any of qrPass, qrCard or qrKey that was never
                            // assigned.
                            sp.edit().putString("qrStart", qrPass + qrCard + qrControl + qrKey).commit();

                            //楼层地址
                            sp.edit().putString("qrEnd", "00000001" + qrLiftFloor + "20").commit();
                            //地址集合
                            sp.edit().putString("addrList", addrList.toString()).commit();
                            //电梯集合
                            sp.edit().putString("liftList", liftList.toString()).commit();
                            // Address type from the latest address result, or "1" if none has
                            // arrived. It is saved even when only a lift was chosen.
                            sp.edit().putString("viType", type).commit();
                            /*控制域拼接字符串*/
                            sp.edit().putString("viQrLongControlEnd", controlEnd).commit();
                            // The dates are saved in whatever format their TextViews show: df's
                            // pattern for the initial start, or DateUtil.getDateString after a
                            // pick.
                            sp.edit().putString("startTime", startTime).commit();
                            sp.edit().putString("endTime", endTime).commit();

                            // This screen stays on the back stack, and its fields are kept for
                            // another press.
                            startActivity(new Intent(VisiterQrNewActivityV2.this, VisiterQrActivity.class));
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
                // Closes the screen without saving. Fields already committed by an earlier press
                // stay in preferences.
                finish();
            }
        });

        tv_addr.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The address picker's data is recognised by result code 1. onActivityResult never
                // reads the request code.
                Intent intent = new Intent(VisiterQrNewActivityV2.this, QRAddrAcitivityV3.class);
                startActivityForResult(intent, REQUEST);
            }
        });

        tv_floor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This also uses REQUEST rather than REQUESTFLOOR. Routing depends only on the
                // result code, and only result code 2 is treated as lift data.
                Intent intent = new Intent(VisiterQrNewActivityV2.this, QRLiftAcitivity.class);
                startActivityForResult(intent, REQUEST);
            }
        });
    }

    /**
     * 初始化
     */
    public void init() {
        //读取用户手机号
        phone = UserUtil.getPhones(this);
        // The same "qingniu" file receives the code fields when the code button is pressed.
        sp = getSharedPreferences("qingniu", MODE_PRIVATE);

        // The lookups must follow setContentView in onCreate, or they find nothing.
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_addr = (TextView) findViewById(R.id.tv_addr);

        tv_start_date = (TextView) findViewById(R.id.tv_start_date);
        tv_end_date = (TextView) findViewById(R.id.tv_end_date);

        iv_start_xiugai = findViewById(R.id.iv_start_xiugai);
        iv_end_xiugai = findViewById(R.id.iv_end_xiugai);


        bt_code = (Button) findViewById(R.id.bt_code);

        tv_floor = (TextView) findViewById(R.id.tv_floor);

        // now and endDate are separate instances, so adding seven days to endDate leaves now
        // unchanged.
        now = Calendar.getInstance();
        endDate = Calendar.getInstance();
        endDate.add(Calendar.DAY_OF_YEAR, 7);
        // df formats only the initial start text. Dates picked later go through
        // DateUtil.getDateString.
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startTime = df.format(now.getTime());
        tv_start_date.setText(startTime);

        // Message 1 rebuilds the door selection from datas and type. Message 2 rebuilds the lift
        // selection from liftDatas. Other message codes do nothing.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                try {
                    if (msg.what == 1) {
                        // Types 1 and 2 put every chosen address into the door control groups.
                        // Other types send type-6 addresses (and any overflow) into the groups and
                        // the rest into controlEnd.
                        if (type.equals("1") || type.equals("2")) {
                           JSONArray addrs = new JSONArray();
                           // Reset on each result, so a new selection replaces the old one instead
                           // of adding to it.
                           qrControl = "";
                           addrList.clear();
                           // "000000" marks that no group is open yet. The opening branch below is
                           // taken only while control still equals it.
                           String control = "000000";
                           ArrayList<QRAddr> selected = new ArrayList<QRAddr>();
                           int k = 0;
                           String targetAddr = "";

                           // Starts at 1, so element 0 of datas is never part of the selection.
                           for (int i = 1; i < datas.size(); i++) {
                              if(datas.get(i).getFlag()==1){

                                 addrList.add(datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit());
                                 k++;
                                 // The first chosen address supplies pass, card and key. Later
                                 // ones only add numbered lines to the display text.
                                 if(k==1){
                                    targetAddr ="1." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                    qrPass= datas.get(i).getQr_pass();
                                    qrCard = datas.get(i).getQr_card();
                                    qrKey = datas.get(i).getQr_key();
                                 }else{
                                    targetAddr += "\n" + k+ "." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                 }
                                 JSONObject object = new JSONObject();
                                 object.put("city", datas.get(i).getCity());
                                 object.put("area", datas.get(i).getArea());
                                 object.put("village", datas.get(i).getVillage());
                                 object.put("building", datas.get(i).getBuilding());
                                 object.put("unit", datas.get(i).getUnit());
                                 object.put("phone", phone);
                                 addrs.put(object);
                                 selected.add(datas.get(i));
                              }
                           }

                           // With nothing chosen, the address text becomes empty, qrControl stays
                           // empty, and groupCount stays 0, so no padding is added.
                           tv_addr.setText(targetAddr);
                           // Replaces the previous "data" array, including one left by a lift
                           // result.
                           data.put("data", addrs);

                           // Counts the control groups opened so far. It decides how many
                           // zeros pad qrControl to four groups.
                           int groupCount = 0;

                           // sb1 is the mask of the group still open. It is appended to qrControl
                           // together with control only when the group closes.
                           StringBuffer sb1 = null;
                           // Example: A(control C1, id 1), B(C1, id 3), C(C2, id 4). At i=0 group
                           // C1 opens with mask 0001. At i=1 it becomes 0101. At i=2 C1+0101 is
                           // appended, C2 opens with 1000 and is appended as the last item. Two
                           // groups get padding.
                           for (int i = 0; i < selected.size(); i++) {

                              // True only for the first item, unless an item's own control equals
                              // the sentinel.
                              if (control.equals("000000")) {//第一次初始化 直接进入下面

                                 if (selected.size() == i + 1) {
                                    control = selected.get(i).getQr_control();
                                    sb1 = new StringBuffer("0000");
                                    groupCount++;

                                    // qr_id 1 to 4 set the mask from right to left: id 1 gives
                                    // 0001 and id 4 gives 1000. Any other id leaves the mask at
                                    // 0000, but the group still counts.
                                    switch (selected.get(i).getQr_id()) {
                                       case 1:
                                          sb1.replace(3, 4, "1");
                                          break;
                                       case 2:
                                          sb1.replace(2, 3, "1");
                                          break;
                                       case 3:
                                          sb1.replace(1, 2, "1");
                                          break;
                                       case 4:
                                          sb1.replace(0, 1, "1");
                                          break;
                                       default:
                                          break;
                                    }
                                    // A one-item selection closes its group at once. Assigning
                                    // instead of appending is fine because qrControl was just
                                    // reset to empty.
                                    qrControl = control + sb1;
                                 } else {

                                    // Opens the first group and leaves it pending. It is appended
                                    // when the control changes or the last item is reached.
                                    control = selected.get(i).getQr_control();
                                    sb1 = new StringBuffer("0000");
                                    groupCount++;

                                    switch (selected.get(i).getQr_id()) {
                                       case 1:
                                          sb1.replace(3, 4, "1");
                                          break;
                                       case 2:
                                          sb1.replace(2, 3, "1");
                                          break;
                                       case 3:
                                          sb1.replace(1, 2, "1");
                                          break;
                                       case 4:
                                          sb1.replace(0, 1, "1");
                                          break;
                                       default:
                                          break;
                                    }
                                 }
                              } else {
                                 // Only neighbouring items merge. Controls C1, C2, C1 in that
                                 // order give three groups, not two.
                                 if (!(selected.get(i).getQr_control().equals(control))) {    //现在的控制码与循环前的控制码不同

                                    if (selected.size() == i + 1) {   //当循环到最后一个地址 需要把控制码处理完换下一个值 并且再次把地址进行处理
                                       // Closes the pending group before opening one for the last
                                       // item. Both are appended in this step.
                                       qrControl = qrControl + control + sb1.toString();
                                       control = selected.get(i).getQr_control();
                                       sb1 = new StringBuffer("0000");
                                       groupCount++;

                                       switch (selected.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                       qrControl = qrControl + control + sb1.toString();
                                    } else { //下一个地址与上一个不同但是不是最后一个的话
                                       // Closes the pending group and opens a new one, which stays
                                       // pending for the next items.
                                       qrControl = qrControl + control + sb1.toString();

                                       control = selected.get(i).getQr_control();    //另一个楼栋
                                       sb1 = new StringBuffer("0000");
                                       groupCount++;

                                       switch (selected.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 } else {  //当前地址与上一个地址控制码相同时 楼栋内循环
                                    // Same control as the open group: the item's bit is added to
                                    // that mask. The group is appended only on the last item.
                                    if (selected.size() == i + 1) {
                                       switch (selected.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                       qrControl = qrControl + control + sb1.toString();
                                    } else {
                                       switch (selected.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 }
                              }
                           }

                           // Pads qrControl to four groups, with less padding for each extra
                           // group. Four or more groups get no padding, so five groups make a
                           // longer field.
                           switch (groupCount) {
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
                        } else {

                           // Shows the start-date edit icon for these types. The type 1 and 2
                           // branch never hides it again.
                           iv_start_xiugai.setVisibility(View.VISIBLE);

                           JSONArray addrs = new JSONArray();
                           qrControl = "";
                           addrList.clear();
                           String control = "000000";
                           int k = 0;
                           String targetAddr = "";
                           ArrayList<String> change = new ArrayList<String>();
                           // other6 feeds the grouped qrControl, as selected does above. other
                           // feeds controlEnd.
                           ArrayList<QRAddr> other6 = new ArrayList<QRAddr>();
                           ArrayList<QRAddr> other = new ArrayList<QRAddr>();

                           for (int i = 1; i < datas.size(); i++) {
                              if(datas.get(i).getFlag()==1){

                                 addrList.add(datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit());
                                 k++;
                                 if(k==1){
                                    targetAddr ="1." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                    qrPass= datas.get(i).getQr_pass();
                                    qrCard = datas.get(i).getQr_card();
                                    qrKey = datas.get(i).getQr_key();
                                 }else{
                                    targetAddr += "\n" + k+ "." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                 }
                                 JSONObject object = new JSONObject();
                                 object.put("city", datas.get(i).getCity());
                                 object.put("area", datas.get(i).getArea());
                                 object.put("village", datas.get(i).getVillage());
                                 object.put("building", datas.get(i).getBuilding());
                                 object.put("unit", datas.get(i).getUnit());
                                 object.put("phone", phone);
                                 addrs.put(object);
                                 // Logs the control of an address that has no type before the type
                                 // comparison below.
                                 if (datas.get(i).getType() == null) {
                                    LogUtil.log(datas.get(i).getQr_control());
                                 }
                                 if(datas.get(i).getType().equals("6")){
                                    if(!change.contains(datas.get(i).getQr_control())){
                                       change.add(datas.get(i).getQr_control());
                                    }
                                    other6.add(datas.get(i));
                                 }else{
                                    other.add(datas.get(i));
                                 }

                              }
                           }
                           //控制域拼接字符串，超出16个的地址移入other6
                           if(other.size() > 16){
                              // Trims other to its first sixteen items by taking from the end. The
                              // surplus is added to other6 after the type-6 items in reverse
                              // order: with 18 items, index 17 goes first, then 16.
                              for (int i = other.size(); i > 16; i--) {
                                 other6.add(other.get(i-1));
                                 other.remove(i-1);
                              }
                           }
                           // controlEnd is rebuilt from the kept controls in selection order, then
                           // padded on the left to 96 characters. With no such addresses, the
                           // padding alone fills it.
                           controlEnd = "";
                           for (int i = 0; i < other.size(); i++) {
                              controlEnd += other.get(i).getQr_control();
                           }
                           //左侧补零
                           controlEnd = PadUtil.padLeft(controlEnd, 96,'0');

                           // The display text lists every chosen address, whichever list it went
                           // to.
                           tv_addr.setText(targetAddr);
                           data.put("data", addrs);

                           int groupCount = 0;

                           StringBuffer sb1 = null;
                           // Same grouping as the type 1 and 2 branch, applied to other6. Merged
                           // runs, mask bits and padding follow the same rules.
                           for (int i = 0; i < other6.size(); i++) {

                              if (control.equals("000000")) {//第一次初始化 直接进入下面

                                 if (other6.size() == i + 1) {//第一次 有几个同类型 只有一个楼栋内
                                    control = other6.get(i).getQr_control();
                                    sb1 = new StringBuffer("0000");
                                    groupCount++;

                                    switch (other6.get(i).getQr_id()) {
                                       case 1:
                                          sb1.replace(3, 4, "1");
                                          break;
                                       case 2:
                                          sb1.replace(2, 3, "1");
                                          break;
                                       case 3:
                                          sb1.replace(1, 2, "1");
                                          break;
                                       case 4:
                                          sb1.replace(0, 1, "1");
                                          break;
                                       default:
                                          break;
                                    }
                                    // A one-item other6 closes its group at once, replacing the
                                    // emptied qrControl.
                                    qrControl = control + sb1;
                                 } else {

                                    control = other6.get(i).getQr_control();
                                    sb1 = new StringBuffer("0000");
                                    groupCount++;

                                    switch (other6.get(i).getQr_id()) {
                                       case 1:
                                          sb1.replace(3, 4, "1");
                                          break;
                                       case 2:
                                          sb1.replace(2, 3, "1");
                                          break;
                                       case 3:
                                          sb1.replace(1, 2, "1");
                                          break;
                                       case 4:
                                          sb1.replace(0, 1, "1");
                                          break;
                                       default:
                                          break;
                                    }
                                 }
                              } else {
                                 if (!(other6.get(i).getQr_control().equals(control))) {    //现在的控制码与循环前的控制码不同

                                    if (other6.size() == i + 1) {   //当循环到最后一个地址 需要把控制码处理完换下一个值 并且再次把地址进行处理
                                       qrControl = qrControl + control + sb1.toString();
                                       control = other6.get(i).getQr_control();
                                       sb1 = new StringBuffer("0000");
                                       groupCount++;

                                       switch (other6.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                       qrControl = qrControl + control + sb1.toString();
                                    } else { //下一个地址与上一个不同但是不是最后一个的话
                                       qrControl = qrControl + control + sb1.toString();

                                       control = other6.get(i).getQr_control();    //另一个楼栋
                                       sb1 = new StringBuffer("0000");
                                       groupCount++;

                                       switch (other6.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 } else {  //当前地址与上一个地址控制码相同时 楼栋内循环
                                    if (other6.size() == i + 1) {
                                       switch (other6.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                       qrControl = qrControl + control + sb1.toString();
                                    } else {
                                       switch (other6.get(i).getQr_id()) {
                                          case 1:
                                             sb1.replace(3, 4, "1");
                                             break;
                                          case 2:
                                             sb1.replace(2, 3, "1");
                                             break;
                                          case 3:
                                             sb1.replace(1, 2, "1");
                                             break;
                                          case 4:
                                             sb1.replace(0, 1, "1");
                                             break;
                                          default:
                                             break;
                                       }
                                    }
                                 }
                              }
                           }

                           // Same padding rule: one to three groups are filled out to four, and
                           // larger counts are left as they are.
                           switch (groupCount) {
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

                    } else if (msg.what == 2) {
                        // Clears the previous lift state first, so an empty selection leaves no
                        // stale floors or id.
                        liftList.clear();
                        qrLiftFloor = "";
                        qrLiftId = "";

                        JSONArray liftFloors = new JSONArray();
                        String addr = "";
                        // Stops at the first flagged lift. Its floor list, id, keys and address
                        // become the lift selection. This replaces pass, card, key and data taken
                        // from any earlier address result.
                        for (int i = 0; i < liftDatas.size(); i++) {
                           if(liftDatas.get(i).getFlag()==1){
                              liftList.add(liftDatas.get(i).getVillage() + liftDatas.get(i).getBuilding() + liftDatas.get(i).getUnit());
                              // qr_floor is JSON array text listing the lift's floors in order.
                              // Each position becomes one bit of the mask.
                              liftFloors = new JSONArray(liftDatas.get(i).getQr_floor());
                              addr = liftDatas.get(i).getVillage() + liftDatas.get(i).getBuilding() + liftDatas.get(i).getUnit();
                              qrLiftId = liftDatas.get(i).getLift_id();

                              qrPass = liftDatas.get(i).getQr_pass();
                              qrCard = liftDatas.get(i).getQr_card();
                              qrKey = liftDatas.get(i).getQr_key();
                              JSONArray addrs = new JSONArray();
                              JSONObject object = new JSONObject();
                              object.put("city", liftDatas.get(i).getCity());
                              object.put("area", liftDatas.get(i).getArea());
                              object.put("village", liftDatas.get(i).getVillage());
                              object.put("building", liftDatas.get(i).getBuilding());
                              object.put("unit", liftDatas.get(i).getUnit());
                              object.put("phone", phone);
                              addrs.put(object);
                              data.put("data", addrs);
                              break;
                           }
                        }

                        // list starts with one zero per floor position. A position changes only
                        // when a chosen entry's currentFloor matches that floor.
                        JSONArray flag = new JSONArray();
                        ArrayList list = new ArrayList();
                        for (int i = 0; i < liftFloors.length(); i++) {
                           list.add(0);
                        }
                        // Every flagged entry is scanned, not just the first, so several chosen
                        // floors each set their own position. The positions come from the first
                        // lift's floor list.
                        for (int i = 0; i < liftDatas.size(); i++) {
                           if(liftDatas.get(i).getFlag()==1){
                              for (int j = 0; j < liftFloors.length(); j++) {
                                 if (liftFloors.getInt(j) == liftDatas.get(i).getCurrentFloor()) {
                                    // Removing then inserting at j replaces position j, and the
                                    // list keeps its length.
                                    list.remove(j);
                                    list.add(j, liftDatas.get(i).getCurrentFloor());
                                 }
                              }
                           }
                        }
                        for (int i = 0; i < list.size(); i++) {
                           flag.put(list.get(i));
                        }
                        String result = "";
                        String floor = "";
                        // Prepending puts position 0 as the rightmost bit. Example: floors
                        // [1,2,3,5] with 2 and 5 chosen give list [0,2,0,5], bits 1010 and text
                        // 2楼,5楼.
                        for (int i = 0; i < flag.length(); i++) {
                           // A stored 0 means unselected, so a floor whose number is 0 can never
                           // show as chosen.
                           if (flag.getInt(i) == 0) {
                              floor = "0" + floor;
                           } else {
                              floor = "1" + floor;
                              if ("".equals(result)) {
                                 result = flag.getString(i) + "楼";
                              } else {
                                 result = result + "," + flag.getString(i) + "楼";
                              }
                           }
                        }
                        // With no flagged lift, addr and result are empty, and the label shows
                        // just the line break.
                        tv_floor.setText(addr + "\n" + result);
                        // The bit string is converted by TwoByTohexstring.Tohexstring and put
                        // after the lift id.
                        qrLiftFloor = qrLiftId + TwoByTohexstring.Tohexstring(floor);
                        return;

                    }
                } catch (Exception e) {
                    // A JSON or data error prints its trace and stops the rebuild. Fields already
                    // reset or rewritten keep those values.
                    e.printStackTrace();
                }
            }
        };
    }

    //返回事件处理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatch uses the result code, not the request code. A cancelled return has code 0, so
        // it falls to default and the possibly null intent is never read.
        switch (resultCode) {
            case 1:
                // Unchecked cast of the serialized list. It replaces the whole previous address
                // list.
                datas = (ArrayList<QRAddr>) data.getSerializableExtra("data");
                // The type decides which branch message 1 takes. It must be set before the message
                // is posted.
                type = data.getStringExtra("type");
                // The message posted is the result code, so 1 rebuilds addresses and 2 rebuilds
                // lifts.
                handler.sendEmptyMessage(resultCode);
                break;
            case 2:
                liftDatas = (ArrayList<Lift>) data.getSerializableExtra("data");
                handler.sendEmptyMessage(resultCode);
                break;

            default:
                break;
        }
    }

}
