/*
 * Lets a user pick rooms and lift floors on two picker screens and turns the choices into the code
 * strings of a long-term visitor QR, which are saved to shared preferences before the screen
 * closes. Tapping the address or floor row starts a picker for a result. onActivityResult stores
 * the returned list and posts a message whose what equals the result code, and the handler
 * rebuilds the fields from it. The code button checks those fields, falls back to fixed-length
 * zero defaults, and either warns that nothing is chosen or writes everything under fixed keys and
 * finishes.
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
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovex.domain.Lift;
import com.velvovex.domain.QRAddr;
import com.velvovex.util.LogUtil;
import com.velvovex.util.PadUtil;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.TwoByTohexstring;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;
import com.umeng.socialize.UMShareListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class VisiterLongQrNewActivity extends Activity{




    private String phone;
    private SharedPreferences sp;
    private TextView tv_addr;
    private TextView tv_date;
    private ImageView iv_back;

    private ImageView iv_backpop;
    private Button bt_code;
    private ImageView iv_remove;
    private TimePickerDialog timePicker;
    private DatePickerDialog datePicker;
    private Calendar now;
    private SimpleDateFormat df;
    private String time;
    private PopupWindow popHour;
    private View qrview;
    DisplayMetrics dm ;
    private CustomProgress progress;
    private Bitmap bitmap;
    private ImageView iv_qr;
    private ImageView iv_zhuan;
    private UMShareListener umShareListener;
    private LinearLayout ll_floor;
    private TextView tv_floor;
    /**
     * Index 0 of this list is never read: both room loops in the handler start at 1, and only
     * entries with flag 1 count.
     */
    private ArrayList<QRAddr> datas = new ArrayList<QRAddr>();//选取的房间号
    /**
     * The whole list is scanned for flag 1, but only the first flagged entry supplies the lift id,
     * the floor table and the credentials.
     */
    private ArrayList<Lift> liftDatas = new ArrayList<Lift>();//选中的电梯和楼层
    private Handler handler;
    private int index = -1;
    private CustomProgress dialog;
    /**
     * Both pickers are started with this same code, so onActivityResult tells their replies apart
     * by result code only.
     */
    public final int REQUEST = 2;
    public final int REQUESTFLOOR = 3;

    private String pushTime;
    /**
     * qrPass, qrCard and qrKey come from the first selected room or from the selected lift,
     * whichever handler message ran last, and are joined around qrControl in the saved start
     * string.
     */
    private String qrPass = null;
    private String qrCard = null;
    /**
     * Built by the room branch of the handler; the code button accepts it only at exactly 40
     * characters and otherwise substitutes 40 zeros.
     */
    private String qrControl = null;
    private String qrKey  = null;
    private String qrDate = null;
    private String qrOrder = null;
    private String qrLiftId = null;
    private String qrFloor = null;
    /**
     * Lift id followed by the hex form of the floor bits; the code button accepts it only at 14
     * characters and otherwise substitutes 14 zeros.
     */
    private String qrLiftFloor;
    private int timeNum = 2;
    /**
     * Holds under the key "data" the JSON array of selected places; each handler message replaces
     * that entry.
     */
    JSONObject data = new JSONObject();
    /**
     * Stays at this all-zero default unless a room reply of a type other than 1 or 2 rebuilds it;
     * the code button compares it with the same literal to decide whether anything was chosen.
     */
    String controlEnd = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Starts as "1" and is replaced by the type extra of each room reply; it selects the handler
     * branch and is saved on submit.
     */
    private String type = "1";
    /**
     * Display labels of the selected rooms and lift; their toString forms are what get saved.
     */
    private ArrayList<String> addrList = new ArrayList<String>();
    private ArrayList<String> liftList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_qr_long_new_visiter);
        // init must run before onClick, because the listeners are attached to the views that init
        // looks up.
        init();
        onClick();
    }
    public void onClick() {
        bt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Null, empty, the text "null" or any length other than 14 all become 14 zeros, so
                // the saved end string always has a fixed-width lift part.
                if(qrLiftFloor==null||"".equals(qrLiftFloor)||"null".equals(qrLiftFloor)||qrLiftFloor.length()!=14){//检测梯控
                    qrLiftFloor = "00000000000000";
                }
                // The same rule for the door part: anything that is not 40 characters long becomes
                // 40 zeros.
                if(qrControl==null||"".equals(qrControl)||"null".equals(qrControl)||qrControl.length()!=40){//检测门禁
                    qrControl="0000000000000000000000000000000000000000";
                }
                // Nothing is selected when all three parts still equal their zero defaults; then a
                // warning asking to choose a door or lift control is shown and nothing is saved.
                if("0000000000000000000000000000000000000000".equals(qrControl)&&("00000000000000").equals(qrLiftFloor)&&("000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000").equals(controlEnd)){
                    final CustomWarnProgress dialog = CustomWarnProgress.show(VisiterLongQrNewActivity.this, "请选择房门或梯控", false, null);
                    TimerTask task = new TimerTask() {
                        public void run() {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    };
                    // A one-shot Timer dismisses the warning 500 ms later; the screen stays open
                    // so the user can pick again.
                    Timer timer = new Timer();
                    timer.schedule(task, 500);
                }else {
                    // Fixed order value placed between "01" and the lift part of the end string.
                    qrOrder = "000001";
                    // Start string is pass, card, the 40-character door part and key in that
                    // order; each value goes through its own edit and commit, which writes
                    // synchronously.
                    sp.edit().putString("qrLongStart",qrPass+qrCard+qrControl+qrKey).commit();
                    // End string is "01", the six-digit order, the 14-character lift part and
                    // "20", 24 characters in total.
                    sp.edit().putString("qrLongEnd","01"+qrOrder+qrLiftFloor+"20").commit();
                    // ArrayList.toString stores the labels in bracketed, comma-separated form such
                    // as "[A, B]".
                    sp.edit().putString("addrLongList", addrList.toString()).commit();
                    sp.edit().putString("liftLongList", liftList.toString()).commit();
                    sp.edit().putString("type", type).commit();
                    sp.edit().putString("qrLongControlEnd", controlEnd).commit();
                    // The screen closes only after every value has been committed.
                    finish();
                }


            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the screen without saving anything.
                finish();
            }
        });

        tv_addr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VisiterLongQrNewActivity.this, QRAddrAcitivityV2.class);
                // A reply with result code 1 is read as room data and code 2 as lift data,
                // whichever picker sends it.
                startActivityForResult(intent,REQUEST);

            }
        });

        tv_floor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VisiterLongQrNewActivity.this, QRLiftAcitivity.class);
                // Also uses REQUEST rather than REQUESTFLOOR; onActivityResult ignores the request
                // code anyway.
                startActivityForResult(intent,REQUEST);
            }
        });
    }



    public void init() {
        // This phone value is added to every place object put into data.
        phone = UserUtil.getPhones(this);
        // All saved QR parts go into this private preferences file.
        sp = getSharedPreferences("qingniu", MODE_PRIVATE);
        iv_back = ((ImageView) findViewById(R.id.iv_back));
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        tv_date = ((TextView) findViewById(R.id.tv_date));
        bt_code = ((Button) findViewById(R.id.bt_code));
        tv_floor = ((TextView) findViewById(R.id.tv_floor));
        // time is the current moment plus five minutes, formatted as yyyy-MM-dd HH:mm:ss.
        now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 5);
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = df.format(now.getTime());
        // Filled with the size and density of the default display.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Created with the no-argument constructor on the thread running onCreate, so messages
        // posted from onActivityResult run on the UI thread and may update the text views.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any exception, such as a JSON parse error, is printed and ends the update
                // midway, leaving fields that were already reset in their cleared state.
                try {
                    if (msg.what ==1) {
                        // Types other than 1 and 2 split rooms into a grouped set and an end-block
                        // set and rebuild controlEnd; types 1 and 2 put every room into the
                        // grouped string and leave controlEnd as it was.
                        if(!type.equals("1")&&!type.equals("2")) {
                            JSONArray j1 = new JSONArray();
                            // The reply carries the whole selection, not a change, so the door
                            // string and labels are rebuilt from scratch.
                            qrControl = "";
                            addrList.clear();
                            String groupControl = "000000";//初始化
                            ArrayList<String> qrControls = new ArrayList<String>();
                            ArrayList<QRAddr> newQras = new ArrayList<QRAddr>();
                            ArrayList<QRAddr> newQras2 = new ArrayList<QRAddr>();
                            String strP = "";
                            int i = 0;
                            // Starts at index 1, so the first element of the reply never takes
                            // part.
                            for (int f = 1; f < datas.size(); f++) {
                                LogUtil.log(datas.get(f).getQr_control() + "aa" + datas.get(f).getType()+"LLLL");
                                if (datas.get(f).getFlag() == 1) {
                                    addrList.add(datas.get(f).getVillage() + datas.get(f).getBuilding() + datas.get(f).getUnit());

                                    i = i + 1;

                                    // The first selected room supplies pass, card and key; later
                                    // rooms only extend the numbered text, e.g. "1.X", then
                                    // "1.X\n2.Y".
                                    if (i == 1) {
                                        strP = 1 + "." + datas.get(f).getVillage() + datas.get(f).getBuilding() + datas.get(f).getUnit();
                                        qrPass = datas.get(f).getQr_pass();
                                        qrCard = datas.get(f).getQr_card();
                                        qrKey = datas.get(f).getQr_key();

                                    } else {
                                        strP = strP + "\n" + i + "." + datas.get(f).getVillage() + datas.get(f).getBuilding() + datas.get(f).getUnit();
                                    }

                                    // One JSON object per selected room, each carrying the user's
                                    // phone.
                                    JSONObject j = new JSONObject();
                                    j.put("city", datas.get(f).getCity());
                                    j.put("area", datas.get(f).getArea());
                                    j.put("village", datas.get(f).getVillage());
                                    j.put("building", datas.get(f).getBuilding());
                                    j.put("unit", datas.get(f).getUnit());
                                    j.put("phone", phone);
                                    j1.put(j);

                                    if(datas.get(f).getType()==null){
                                        LogUtil.log(datas.get(f).getQr_control());
                                    }

                                    // Type "6" rooms go to the grouped set, and their control ids
                                    // are also collected without duplicates; every other room goes
                                    // to the end-block set.
                                    if (datas.get(f).getType().equals("6")) {
                                        if(!qrControls.contains(datas.get(f).getQr_control())){
                                            qrControls.add(datas.get(f).getQr_control());
                                        }
                                        newQras2.add(datas.get(f));
                                    } else {
                                        newQras.add(datas.get(f));
                                    }

                                }
                            }

                            LogUtil.log(newQras2.size()+">>>>"+newQras.size());

                            // Only the first 16 end-block rooms stay; the rest move, last first,
                            // to the grouped set. With 18 rooms, h=18 moves index 17, h=17 moves
                            // index 16, and the loop stops at 16.
                            if(newQras.size()>16){
                                for(int h=newQras.size();h>16;h--){
                                    newQras2.add(newQras.get(h-1));
                                    newQras.remove(h-1);
                                }
                            }



                            // The end block is the control ids of the remaining rooms joined in
                            // list order.
                            controlEnd="";

                            for(int i1=0;i1<newQras.size();i1++){
                                controlEnd = controlEnd+newQras.get(i1).getQr_control();
                            }

                            // The joined ids are passed to PadUtil.padLeft with width 96 and '0'
                            // as the fill.
                            controlEnd = PadUtil.padLeft(controlEnd, 96, '0');

                            // The address row shows the numbered list, and data gets the new array
                            // in place of the old one.
                            tv_addr.setText(strP);
                            data.put("data", j1);

                            // size counts groups. A group is a run of consecutive rooms sharing a
                            // control id; its four-character mask gets a 1 per qr_id, with id 4 at
                            // position 0, 3 at 1, 2 at 2 and 1 at 3, and any other id sets
                            // nothing. A group is appended to qrControl as id plus mask when the
                            // id changes or the last room is reached.
                            int size = 0;
                            StringBuffer sb = null;
                            // Example: rooms A/4, A/1, B/2. At f=0 group A opens with 1000; at f=1
                            // it becomes 1001; at f=2 A1001 is written, B opens with 0010 and is
                            // written too, giving A1001B0010 with size 2. Equal ids that are not
                            // adjacent, as in A, B, A, form separate groups.
                            for (int f = 0; f < newQras2.size(); f++) {
                                // "000000" means no group is open yet. It is only true before the
                                // first room, after which groupControl always holds a real id.
                                if (groupControl.equals("000000")) {
                                    // With one room left, its group opens and closes in the same
                                    // step, so qrControl is set directly.
                                    if (newQras2.size() == f + 1) {
                                        groupControl = newQras2.get(f).getQr_control();
                                        sb = new StringBuffer("0000");
                                        size++;
                                        int qrid = newQras2.get(f).getQr_id();
                                        switch (qrid) {
                                            case 4:
                                                sb.replace(0, 1, "1");
                                                break;
                                            case 3:
                                                sb.replace(1, 2, "1");
                                                break;
                                            case 2:
                                                sb.replace(2, 3, "1");
                                                break;
                                            case 1:
                                                sb.replace(3, 4, "1");
                                                break;
                                        }
                                        qrControl = groupControl + sb;
                                    } else {
                                        // When more rooms follow, only the mask is started; the
                                        // group is written out later.
                                        groupControl = newQras2.get(f).getQr_control();
                                        sb = new StringBuffer("0000");
                                        size++;
                                        int qrid = newQras2.get(f).getQr_id();
                                        switch (qrid) {
                                            case 4:
                                                sb.replace(0, 1, "1");
                                                break;
                                            case 3:
                                                sb.replace(1, 2, "1");
                                                break;
                                            case 2:
                                                sb.replace(2, 3, "1");
                                                break;
                                            case 1:
                                                sb.replace(3, 4, "1");
                                                break;
                                        }
                                    }

                                } else {
                                    // A different control id closes the open group.
                                    if (!newQras2.get(f).getQr_control().equals(groupControl)) {
                                        // On the last room both the closed group and the new
                                        // one-room group are written.
                                        if (newQras2.size() == f + 1) {
                                            qrControl = qrControl + groupControl + sb.toString();
                                            groupControl = newQras2.get(f).getQr_control();
                                            sb = new StringBuffer("0000");
                                            size++;
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                            qrControl = qrControl + groupControl + sb.toString();
                                        } else {
                                            // Otherwise only the closed group is written, and the
                                            // new one stays open for the rooms that follow.
                                            qrControl = qrControl + groupControl + sb.toString();
                                            groupControl = newQras2.get(f).getQr_control();
                                            sb = new StringBuffer("0000");
                                            size++;
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                        }

                                    } else {
                                        // Same id: the room's bit joins the open mask, and the
                                        // group is written if this is the last room.
                                        if (newQras2.size() == f + 1) {
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                            qrControl = qrControl + groupControl + sb.toString();
                                        } else {
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }

                            // One, two or three groups get 30, 20 or 10 zeros, so that with
                            // ten-character groups the result reaches the 40 characters the code
                            // button requires. Four groups get no padding. With no groups
                            // qrControl stays empty and is replaced by zeros on submit.
                            switch (size) {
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
                        }else{
                            // Same steps as above, except that every selected room goes into the
                            // grouped string, there is no 16-room limit, and controlEnd is left
                            // untouched.
                            JSONArray j1 = new JSONArray();
                            qrControl = "";
                            addrList.clear();
                            String groupControl = "000000";//初始化
                            ArrayList<QRAddr> newQras2 = new ArrayList<QRAddr>();
                            String strP = "";
                            int i = 0;
                            for (int f = 1; f < datas.size(); f++) {
                                if (datas.get(f).getFlag() == 1) {
                                    addrList.add(datas.get(f).getVillage() + datas.get(f).getBuilding() + datas.get(f).getUnit());
                                    i = i + 1;

                                    if (i == 1) {
                                        strP = 1 + "." + datas.get(f).getVillage() + datas.get(f).getBuilding() + datas.get(f).getUnit();
                                        qrPass = datas.get(f).getQr_pass();
                                        qrCard = datas.get(f).getQr_card();
                                        qrKey = datas.get(f).getQr_key();
                                    } else {
                                        strP = strP + "\n" + i + "." + datas.get(f).getVillage() + datas.get(f).getBuilding() + datas.get(f).getUnit();
                                    }

                                    JSONObject j = new JSONObject();
                                    j.put("city", datas.get(f).getCity());
                                    j.put("area", datas.get(f).getArea());
                                    j.put("village", datas.get(f).getVillage());
                                    j.put("building", datas.get(f).getBuilding());
                                    j.put("unit", datas.get(f).getUnit());
                                    j.put("phone", phone);
                                    j1.put(j);
                                    // Every selected room joins the grouped set, whatever its
                                    // type.
                                    newQras2.add(datas.get(f));

                                }
                            }


                            tv_addr.setText(strP);
                            data.put("data", j1);


                            int size = 0;
                            StringBuffer sb = null;
                            // The same run-by-control-id grouping and mask bits as the loop in the
                            // other branch.
                            for (int f = 0; f < newQras2.size(); f++) {
                                if (groupControl.equals("000000")) {
                                    if (newQras2.size() == f + 1) {
                                        groupControl = newQras2.get(f).getQr_control();
                                        sb = new StringBuffer("0000");
                                        size++;
                                        int qrid = newQras2.get(f).getQr_id();
                                        switch (qrid) {
                                            case 4:
                                                sb.replace(0, 1, "1");
                                                break;
                                            case 3:
                                                sb.replace(1, 2, "1");
                                                break;
                                            case 2:
                                                sb.replace(2, 3, "1");
                                                break;
                                            case 1:
                                                sb.replace(3, 4, "1");
                                                break;
                                        }
                                        qrControl = groupControl + sb;
                                    } else {
                                        groupControl = newQras2.get(f).getQr_control();
                                        sb = new StringBuffer("0000");
                                        size++;
                                        int qrid = newQras2.get(f).getQr_id();
                                        switch (qrid) {
                                            case 4:
                                                sb.replace(0, 1, "1");
                                                break;
                                            case 3:
                                                sb.replace(1, 2, "1");
                                                break;
                                            case 2:
                                                sb.replace(2, 3, "1");
                                                break;
                                            case 1:
                                                sb.replace(3, 4, "1");
                                                break;
                                        }
                                    }

                                } else {
                                    if (!newQras2.get(f).getQr_control().equals(groupControl)) {
                                        if (newQras2.size() == f + 1) {
                                            qrControl = qrControl + groupControl + sb.toString();
                                            groupControl = newQras2.get(f).getQr_control();
                                            sb = new StringBuffer("0000");
                                            size++;
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                            qrControl = qrControl + groupControl + sb.toString();
                                        } else {
                                            qrControl = qrControl + groupControl + sb.toString();
                                            groupControl = newQras2.get(f).getQr_control();
                                            sb = new StringBuffer("0000");
                                            size++;
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                        }

                                    } else {
                                        if (newQras2.size() == f + 1) {
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                            qrControl = qrControl + groupControl + sb.toString();
                                        } else {
                                            int qrid = newQras2.get(f).getQr_id();
                                            switch (qrid) {
                                                case 4:
                                                    sb.replace(0, 1, "1");
                                                    break;
                                                case 3:
                                                    sb.replace(1, 2, "1");
                                                    break;
                                                case 2:
                                                    sb.replace(2, 3, "1");
                                                    break;
                                                case 1:
                                                    sb.replace(3, 4, "1");
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }

                            // The same zero padding by group count as in the other branch.
                            switch (size) {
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
                        }
                    }

                    else if(msg.what ==2) {
                        // Lift reply: the labels, the lift string and the lift id are cleared
                        // first, so a reply with nothing flagged leaves them blank.
                        liftList.clear();
                        qrLiftFloor="";
                        qrLiftId = "";
                        JSONArray floor = new JSONArray();
                        String strP = "";
                        // The first flagged entry gives the label, lift id, credentials, floor
                        // table and JSON data; break ends the scan. If none is flagged, floor
                        // stays empty and so do strF and strD.
                        for (int i = 0; i < liftDatas.size(); i++) {
                            if (liftDatas.get(i).getFlag() == 1) {
                                liftList.add(liftDatas.get(i).getVillage() + liftDatas.get(i).getBuilding() + liftDatas.get(i).getUnit());
                                // The entry's floor field is parsed as a JSON array whose elements
                                // are later read as ints.
                                floor = new JSONArray(liftDatas.get(i).getQr_floor());
                                strP = liftDatas.get(i).getVillage() + liftDatas.get(i).getBuilding() + liftDatas.get(i).getUnit();
                                qrLiftId = liftDatas.get(i).getLift_id();
                                // These overwrite the pass, card and key taken from a room reply,
                                // so whichever reply was handled last wins.
                                qrPass = liftDatas.get(i).getQr_pass();
                                qrCard = liftDatas.get(i).getQr_card();
                                qrKey = liftDatas.get(i).getQr_key();
                                JSONArray j1 = new JSONArray();
                                JSONObject j = new JSONObject();
                                j.put("city", liftDatas.get(i).getCity());
                                j.put("area", liftDatas.get(i).getArea());
                                j.put("village", liftDatas.get(i).getVillage());
                                j.put("building", liftDatas.get(i).getBuilding());
                                j.put("unit", liftDatas.get(i).getUnit());
                                j.put("phone", phone);
                                j1.put(j);
                                // data now holds only this single place.
                                data.put("data", j1);
                                break;
                            }
                        }

                        // flagList gets one slot per entry of the floor table, each starting at 0.
                        JSONArray flags = new JSONArray();
                        ArrayList<Integer> flagList = new ArrayList<Integer>();
                        for (int i = 0; i < floor.length(); i++) {
                            flagList.add(0);
                        }
                        // Every flagged entry, not only the first, marks the slot whose floor
                        // number equals its current floor by storing that number there; all
                        // matching uses the first lift's floor table.
                        for (int i = 0; i < liftDatas.size(); i++) {
                            if (liftDatas.get(i).getFlag() == 1) {
                                for (int j = 0; j < floor.length(); j++) {
                                    if (floor.getInt(j) == liftDatas.get(i).getCurrentFloor()) {
                                        flagList.remove(j);
                                        flagList.add(j, liftDatas.get(i).getCurrentFloor());
                                    }
                                }
                            }
                        }

                        for (int i = 0; i < flagList.size(); i++) {
                            flags.put(flagList.get(i));
                        }

                        String strD = "";
                        String strF = "";
                        // strF is built by prepending, so index 0 of the floor table ends up as
                        // the rightmost character. Example: table [1,2,3,5] with floors 3 and 5
                        // chosen gives flags [0,0,3,5], strF "1100" and strD "3楼,5楼".
                        for (int j = 0; j < flags.length(); j++) {
                            if (flags.getInt(j) == 0) {
                                strF = "0" + strF;
                            } else {
                                strF = "1" + strF;
                                if ("".equals(strD)) {
                                    strD = flags.getString(j) + "楼";
                                } else {
                                    strD = strD + "," + flags.getString(j) + "楼";
                                }
                            }
                        }


                        // The floor row shows the lift's place and then the chosen floors on a
                        // second line.
                        tv_floor.setText(strP+"\n"+strD);
                        // Lift id plus the string TwoByTohexstring.Tohexstring returns for strF;
                        // the code button keeps the result only if it is 14 characters long.
                        qrLiftFloor = qrLiftId + TwoByTohexstring.Tohexstring(strF);
                    }


                } catch (Exception e) {
                    // The exception is only printed; the screen stays open with whatever state the
                    // handler had reached.
                    e.printStackTrace();
                }
            }
        };
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on resultCode, not requestCode: code 1 carries a room list and a type, code 2
        // a lift list. Any other code, including a cancelled picker, changes nothing.
        switch (resultCode) {
            case 1:
                // The returned list replaces the previous one entirely rather than being merged
                // into it.
                datas = (ArrayList<QRAddr>) data.getSerializableExtra("data");
                type = data.getStringExtra("type");
                // The message's what equals the result code, which selects the handler branch; the
                // handler runs it after this method returns.
                handler.sendEmptyMessage(resultCode);
                break;
            case 2:
                liftDatas = (ArrayList<Lift>) data.getSerializableExtra("data");
                handler.sendEmptyMessage(resultCode);
                break;
        }
    }
}
