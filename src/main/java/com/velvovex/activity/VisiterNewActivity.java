/*
 * Lets the user build a visitor QR pass. They pick an end date and time with platform pickers, one
 * or more addresses on QRSelectAddrAcitivity and, when the last chosen address has a lift, floors
 * on SelectFloorActivity. Results from those pages come back through onActivityResult as handler
 * messages 1 and 2, which turn the choices into the request body in data and into the qrControl
 * and qrLiftFloor fields. The generate button checks those fields in turn, then sends data under
 * Action.GETORDER. The handler's GETORDER branch takes the order number from the reply and passes
 * it with the stored fields to LiftUtil.create; the resulting code is drawn on a background, shown
 * in a popup, and a larger copy is kept for sharing to WeChat or QQ.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.velvovex.domain.QRAddr;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.BitmapTwo;
import com.velvovex.util.LiftUtil;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class VisiterNewActivity extends Activity {

    private Button bt_code;//生成二维码

    private ImageView iv_qr;//二维码
    private ImageView iv_backpop;//返回
    private ImageView iv_zhuan;//转发

    private LinearLayout ll_floor;

    private TextView tv_date;//选择日期
    private TextView tv_time;//选择时间
    private TextView tv_addr;//选择地址
    private TextView tv_floor;//选择楼层

    /**
     * Display text for the chosen date, such as "yyyy 年 MM 月 dd 日"; only the date listener sets
     * it.
     */
    private String time = null;//时间格式
    /**
     * Chosen date as eight digits yyyyMMdd. The QR content uses it from its third character on,
     * giving yyMMdd.
     */
    private String dateTime = null;//时间日期
    private String dateHour = null;
    /**
     * Chosen date as "yyyy-MM-dd " with a trailing space. In this class it is only tested for
     * null, to tell whether a date was picked.
     */
    private String weixinDateTime = null;//时间、日期

    private int year;
    private int month;
    private int day;
    private int index = -1;
    /**
     * Chosen end time as zero-padded "HH:mm". Characters 0–1 and 3–4 become the hour and minute
     * digits of the QR content, so the padding matters.
     */
    private String pushTime;

    private TimePickerDialog timePicker;
    private OnTimeSetListener timePickerListener;
    private OnDateSetListener datePickerListener;
    private DatePickerDialog datePicker;

    private PopupWindow popHour;

    /**
     * Request codes for the address and floor pages. onActivityResult dispatches on the result
     * code, so these values are not read there.
     */
    public final int REQUEST = 2;
    public final int REQUESTFLOOR = 3;
    /**
     * Address entries sent to and returned from the address page. Entries from index 1 on with
     * flag 1 count as selected.
     */
    private ArrayList<QRAddr> datas = new ArrayList<QRAddr>();
    private CustomProgress progress;//进度条
    private CustomProgress dialog;//进度条

    /**
     * Popup content, inflated in onCreate before init so that init can find the QR image and the
     * popup buttons inside it.
     */
    private View qrview;

    /**
     * qrPass, qrCard and qrKey come from the first selected address. qrControl holds the grouped
     * door-mask string built by message 1, and qrOrder is the order number from the server reply.
     */
    private String qrPass = null;
    private String qrCard = null;
    private String qrControl = null;
    private String qrKey = null;
    private String qrDate = null;
    private String qrOrder = null;
    /**
     * Lift id of the last selected address, or null when that address has no lift. Together with
     * qrLiftFloor it decides whether a floor must still be picked.
     */
    private String qrLiftId = null;
    /**
     * JSON array text returned by the floor page and parsed by message 2.
     */
    private String qrFloor = null;
    /**
     * Floor data and a building-plus-unit label handed to the floor page. Both are null when no
     * lift applies, which keeps the floor row from opening that page.
     */
    private String lift_floor = null;
    private String addr = null;
    /**
     * Lift part of the QR content. It is the lift id plus the floor string after message 2, a
     * fixed zero string when no lift is chosen, and null while a lift is waiting for a floor
     * choice.
     */
    private String qrLiftFloor = null;

    /**
     * Larger composite of the last generated code; this is the image the forward button shares.
     */
    private Bitmap bitmap;

    /**
     * Main-thread handler for three messages: Action.GETORDER (the server reply), 1 (addresses
     * chosen) and 2 (floors chosen).
     */
    private Handler handler;
    /**
     * Request body sent with GETORDER. Message 1 rebuilds it as {"data": [{city, area, village,
     * building, unit, phone}, ...]}, one object per selected address.
     */
    JSONObject data = new JSONObject();
    private String phone;

    /**
     * Screen size, read once in init. It sizes the popup and is passed to the bitmap merge.
     */
    DisplayMetrics dm;
    private View view;
    /**
     * Platforms offered in the share panel: WeChat and QQ.
     */
    final SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.QQ
    };

    /**
     * 第三方分享
     */
    private UMShareListener umShareListener;


    /**
     * The order of steps matters. The popup layout is inflated first because init looks up views
     * inside it, and listener runs last because it attaches handlers to views and dialogs that
     * init creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_new_visiter);
        qrview = LayoutInflater.from(VisiterNewActivity.this).inflate(R.layout.qr_code, null);
        init();
        listener();

    }

    /**
     * Finds views and creates the handler that does all the pass-building work, the date and time
     * pickers and the QR popup. It must run before listener.
     */
    private void init() {

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Sets this window's brightness to 90% while the activity is shown.
        params.screenBrightness = 0.9f;
        window.setAttributes(params);

        phone = UserUtil.getPhones(VisiterNewActivity.this);


        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_time = (TextView) findViewById(R.id.tv_time);
        bt_code = (Button) findViewById(R.id.bt_code);
        tv_addr = (TextView) findViewById(R.id.tv_addr);
        iv_qr = (ImageView) qrview.findViewById(R.id.iv_qr);
        iv_backpop = (ImageView) qrview.findViewById(R.id.iv_backpop);
        iv_zhuan = (ImageView) qrview.findViewById(R.id.iv_zhuan);
        ll_floor = (LinearLayout) findViewById(R.id.ll_floor);
        tv_floor = (TextView) findViewById(R.id.tv_floor);

        // Today's date, read below to seed the date picker.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Date date = new Date();
        calendar.setTime(date);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    if (msg.what == Action.GETORDER) {
                        JSONObject json = (JSONObject) msg.obj;
                        // The spinner from the generate button is closed before the reply is
                        // parsed, so it also goes away when parsing throws.
                        if (progress != null) {
                            progress.dismiss();
                        }
                        qrOrder = json.getString("data");
                        // If the popup is still open, the reply only closes it; a new code is
                        // drawn only when the popup is hidden.
                        if (popHour.isShowing()) {
                            popHour.dismiss();
                        } else {
                            Bitmap background = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
                            // The validity field is yyMMdd followed by HHmm. dateTime "yyyyMMdd"
                            // loses its first two characters, and pushTime "09:05" gives "09" and
                            // "05", ten digits in all. "00" and "20" are fixed arguments. The code
                            // is sized to two thirds of the background width.
                            Bitmap qrCode = QRCode.createQRImage(LiftUtil.create(qrPass, qrCard, qrControl, qrKey, dateTime.substring(2) + pushTime.substring(0, 2) + pushTime.substring(3, 5), "00", qrOrder, qrLiftFloor, "20"), background.getWidth() * 2 / 3, background.getWidth() * 2 / 3);
                            Bitmap bitmapO = BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start);
                            // The two numbers passed are w/6 and (h − 2w/3)/2, the margins that
                            // center a 2w/3 square on a w×h image. For w = 600, the square is 400
                            // px and the left margin is 100 px.
                            Bitmap bmp = BitmapTwo.mixtureBitmap(bitmapO, qrCode, background.getWidth() / 6, (background.getHeight() - background.getWidth() * 2 / 3) / 2, dm.widthPixels, dm.heightPixels);
                            iv_qr.setImageBitmap(bmp);
                            // Anchored on the generate button saved at request time, the popup is
                            // centered and moved down by 1/25 of the screen height, for example 80
                            // px on a 2000-px screen.
                            popHour.showAtLocation(view, Gravity.CENTER, 0, dm.heightPixels / 25);
                            // Builds the image kept for sharing the same way, but with the code at
                            // five sixths of the width and a margin of w/12. For w = 600, that
                            // gives a 500-px code with a 50-px margin. The QR content is computed
                            // again with the same arguments.
                            bitmap = BitmapTwo.mixtureBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.qr_start), QRCode.createQRImage(LiftUtil.create(qrPass, qrCard, qrControl, qrKey, dateTime.substring(2) + pushTime.substring(0, 2) + pushTime.substring(3, 5), "00", qrOrder, qrLiftFloor, "20"), background.getWidth() * 5 / 6, background.getWidth() * 5 / 6), background.getWidth() / 12, (background.getHeight() - background.getWidth() * 5 / 6) / 2, dm.widthPixels, dm.heightPixels);
                        }
                    } else if (msg.what == 1) {
                        // Rebuilds everything that depends on the address choice: the request
                        // body, the address text, the first entry's pass, card and key, the lift
                        // state and qrControl.
                        data = new JSONObject();
                        JSONArray array = new JSONArray();
                        // Setting qrControl to an empty string is enough for the generate button's
                        // address check to pass. The "000000" in qrcontroltemp marks that no door
                        // group has started yet.
                        qrControl = "";
                        String qrcontroltemp = "000000";
                        ArrayList<QRAddr> datasFlag = new ArrayList<QRAddr>();
                        int count = 0;
                        String address = "";
                        // The loop starts at index 1, so the entry at index 0 is never treated as
                        // selected here.
                        for (int i = 1; i < datas.size(); i++) {
                            if (datas.get(i).getFlag() == 1) {
                                count++;
                                // Only the first selected entry supplies qrPass, qrCard and qrKey.
                                // The address text numbers the entries from 1, one per line.
                                if (count == 1) {
                                    address += "1." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                    qrPass = datas.get(i).getQr_pass();
                                    qrCard = datas.get(i).getQr_card();
                                    qrKey = datas.get(i).getQr_key();
                                } else {
                                    address += "\n" + count + "." + datas.get(i).getVillage() + datas.get(i).getBuilding() + datas.get(i).getUnit();
                                }
                                // Each selected entry adds one object to the request array, tagged
                                // with the user's phone number.
                                JSONObject json = new JSONObject();
                                json.put("city", datas.get(i).getCity());
                                json.put("area", datas.get(i).getArea());
                                json.put("village", datas.get(i).getVillage());
                                json.put("building", datas.get(i).getBuilding());
                                json.put("unit", datas.get(i).getUnit());
                                json.put("phone", phone);
                                array.put(json);
                                datasFlag.add(datas.get(i));
                            }
                        }
                        tv_addr.setText(address);
                        data.put("data", array);

                        // Only the last selected entry decides lift handling. A lift id other than
                        // "000000" shows the floor row and clears any earlier floor choice, so a
                        // new one is required.
                        if (!datasFlag.get(datasFlag.size() - 1).getLift_id().equals("000000")) {
                            qrLiftId = datasFlag.get(datasFlag.size() - 1).getLift_id();
                            ll_floor.setVisibility(View.VISIBLE);
                            lift_floor = datasFlag.get(datasFlag.size() - 1).getQr_floor();
                            addr = datasFlag.get(datasFlag.size() - 1).getBuilding() + datasFlag.get(datasFlag.size() - 1).getUnit();
                            qrLiftFloor = null;
                            tv_floor.setText("请选择楼层");
                        } else {
                            // When the last entry has no lift, qrLiftFloor gets a fixed zero
                            // string and qrLiftId becomes null, so the generate button skips its
                            // floor check.
                            ll_floor.setVisibility(View.GONE);
                            lift_floor = null;
                            addr = null;
                            qrLiftFloor = "00000000000000";
                            qrLiftId = null;
                        }

                        // This repeats the test above. Without a lift, every selected entry feeds
                        // qrControl; with a lift, the else branch leaves the last entry out.
                        if (datasFlag.get(datasFlag.size() - 1).getLift_id().equals("000000")) {
                            StringBuffer qrcontrol = null;
                            int controlcount = 0;
                            // Groups consecutive entries that share a qr_control value. Each group
                            // yields its control value followed by a four-character mask, and a
                            // group is appended to qrControl when the next group starts or at the
                            // last entry. Entries with equal control values that are not adjacent
                            // form separate groups.
                            for (int j = 0; j < datasFlag.size(); j++) {
                                if (qrcontroltemp.equals("000000")) {
                                    if (datasFlag.size() == j + 1) {
                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        // Mask positions run right to left: qr_id 1 sets the last
                                        // character and 4 the first, so ids 1 and 3 give "0101".
                                        // Any other id leaves the mask unchanged.
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }

                                        // When only one entry is selected, it forms the whole
                                        // string as one group. Assignment is used because nothing
                                        // has been appended yet.
                                        qrControl = qrcontroltemp + qrcontrol;
                                    } else {
                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                } else if (!datasFlag.get(j).getQr_control().equals(qrcontroltemp)) {
                                    if (datasFlag.size() == j + 1) {
                                        qrControl += qrcontroltemp + qrcontrol.toString();
                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                        qrControl += qrcontroltemp + qrcontrol.toString();
                                    } else {
                                        qrControl += qrcontroltemp + qrcontrol.toString();

                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                } else {
                                    // With the same control value, the entry only adds its bit to
                                    // the current mask, and the group is written out if this is
                                    // the last entry.
                                    if (datasFlag.size() == j + 1) {
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                        qrControl += qrcontroltemp + qrcontrol.toString();
                                    } else {
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                }
                            }

                            // Pads with ten zeros for each group short of four: 1, 2 or 3 groups
                            // get 30, 20 or 10 zeros, and four or more get none. Example: entries
                            // (c1, id 1), (c1, id 3), (c2, id 2) give c1+"0101", then c2+"0010",
                            // then 20 zeros.
                            switch (controlcount) {
                                case 1:
                                    qrControl += "000000000000000000000000000000";
                                    break;
                                case 2:
                                    qrControl += "00000000000000000000";
                                    break;
                                case 3:
                                    qrControl += "0000000000";
                                    break;
                            }

                        } else {
                            // Lift case: the last selected entry is left out of qrControl, because
                            // its lift id and floors go into qrLiftFloor instead.
                            StringBuffer qrcontrol = null;
                            int controlcount = 0;
                            // The loop stops one entry short, so its final iteration is j = size −
                            // 2, which the tests below check as size == j + 2.
                            for (int j = 0; j < datasFlag.size() - 1; j++) {
                                if (qrcontroltemp.equals("000000")) {
                                    if (datasFlag.size() == j + 2) {
                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }

                                        qrControl = qrcontroltemp + qrcontrol;
                                    } else {
                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                } else if (!datasFlag.get(j).getQr_control().equals(qrcontroltemp)) {
                                    if (datasFlag.size() == j + 2) {
                                        qrControl += qrcontroltemp + qrcontrol.toString();
                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                        qrControl += qrcontroltemp + qrcontrol.toString();
                                    } else {
                                        qrControl += qrcontroltemp + qrcontrol.toString();

                                        qrcontroltemp = datasFlag.get(j).getQr_control();
                                        qrcontrol = new StringBuffer("0000");
                                        controlcount++;
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                } else {
                                    if (datasFlag.size() == j + 2) {
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                        qrControl += qrcontroltemp + qrcontrol.toString();
                                    } else {
                                        switch (datasFlag.get(j).getQr_id()) {
                                            case 1:
                                                qrcontrol.replace(3, 4, "1");
                                                break;
                                            case 2:
                                                qrcontrol.replace(2, 3, "1");
                                                break;
                                            case 3:
                                                qrcontrol.replace(1, 2, "1");
                                                break;
                                            case 4:
                                                qrcontrol.replace(0, 1, "1");
                                                break;
                                        }
                                    }
                                }
                            }

                            // Case 0 covers a lone lift entry. The loop never runs, so qrControl
                            // stays empty and gets 40 zeros, four empty groups of ten.
                            switch (controlcount) {
                                case 0:
                                    qrControl += "0000000000000000000000000000000000000000";
                                    break;
                                case 1:
                                    qrControl += "000000000000000000000000000000";
                                    break;
                                case 2:
                                    qrControl += "00000000000000000000";
                                    break;
                                case 3:
                                    qrControl += "0000000000";
                                    break;
                            }

                        }
                    } else if (msg.what == 2) {
                        // Turns the floor page's JSON array into a bit string and a label. Each
                        // element prepends one bit, so element 0 ends up rightmost; nonzero
                        // elements give "1" and are listed by their value. Example: [0, 3, 5]
                        // gives "110" and "3楼,5楼".
                        JSONArray array = new JSONArray(qrFloor);
                        String qrconbit = "";
                        String floor = "";
                        for (int i = 0; i < array.length(); i++) {
                            if (array.getInt(i) == 0) {
                                qrconbit = "0" + qrconbit;
                            } else {
                                qrconbit = "1" + qrconbit;
                                if ("".equals(floor)) {
                                    floor += array.getString(i) + "楼";
                                } else {
                                    floor += "," + array.getString(i) + "楼";
                                }
                            }
                        }
                        tv_floor.setText(floor);
                        // The lift id is followed by the bit string as returned by
                        // TwoByTohexstring.Tohexstring. Because the value is no longer null, the
                        // generate button's floor check passes.
                        qrLiftFloor = qrLiftId + TwoByTohexstring.Tohexstring(qrconbit);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without its order number (a failed request) makes no code.
                    Toast.makeText(VisiterNewActivity.this, "生成失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The month is zero-based here, which is the form DatePickerDialog takes.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        // Formats the picked time as zero-padded "HH:mm", so 9 and 5 give "09:05". The QR content
        // relies on this exact five-character shape.
        timePickerListener = new OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (hourOfDay < 10) {
                    if (minute < 10) {
                        pushTime = "0" + hourOfDay + ":0" + minute;
                    } else {
                        pushTime = "0" + hourOfDay + ":" + minute;
                    }
                } else {
                    if (minute < 10) {
                        pushTime = hourOfDay + ":0" + minute;
                    } else {
                        pushTime = hourOfDay + ":" + minute;
                    }
                }
                tv_time.setText(pushTime);
            }
        };

        // Builds three forms of the picked date: display text, "yyyy-MM-dd " and eight-digit
        // yyyyMMdd.
        datePickerListener = new OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker reports months from 0, so 1 is added before padding; March arrives as
                // 2 and becomes "03".
                monthOfYear += 1;
                if (monthOfYear < 10) {
                    if (dayOfMonth < 10) {
                        weixinDateTime = year + "-0" + monthOfYear + "-0" + dayOfMonth + " ";
                        time = year + " 年 0" + monthOfYear + " 月 0" + dayOfMonth + " 日";
                        dateTime = year + "0" + monthOfYear + "0" + dayOfMonth;
                    } else {
                        weixinDateTime = year + "-0" + monthOfYear + "-" + dayOfMonth + " ";
                        time = year + " 年 0" + monthOfYear + " 月 " + dayOfMonth + " 日";
                        dateTime = year + "0" + monthOfYear + dayOfMonth;
                    }
                } else {
                    if (dayOfMonth < 10) {
                        weixinDateTime = year + "-" + monthOfYear + "-0" + dayOfMonth + " ";
                        time = year + " 年 " + monthOfYear + " 月 0" + dayOfMonth + "日";
                        dateTime = year + "" + monthOfYear + "0" + dayOfMonth;

                    } else {
                        weixinDateTime = year + "-" + monthOfYear + "-" + dayOfMonth + " ";
                        time = year + " 年 " + monthOfYear + " 月 " + dayOfMonth + "日";
                        // The empty string keeps year and month from being added together as
                        // numbers before they are joined as text.
                        dateTime = year + "" + monthOfYear + dayOfMonth;
                    }
                }

                tv_date.setText(time);
            }
        };

        // A 24-hour time picker that opens at 00:00; the date picker opens at today's date.
        timePicker = new TimePickerDialog(this, timePickerListener, 0, 0, true);
        datePicker = new DatePickerDialog(this, datePickerListener, year, month, day);
        timePicker.setTitle("选择截止时间");
        datePicker.setCancelable(true);
        timePicker.setCancelable(true);


        // The popup fills the screen width and 24/25 of the screen height. Because it is focusable
        // and outside-touchable, a touch outside it closes it.
        popHour = new PopupWindow(this);
        popHour.setWidth(LayoutParams.MATCH_PARENT);
        popHour.setHeight(dm.heightPixels * 24 / 25);
        popHour.setBackgroundDrawable(getResources().getDrawable(R.drawable.visiter_hour_shape));
        popHour.setFocusable(true);
        popHour.setAnimationStyle(R.style.Popup);
        popHour.setOutsideTouchable(true);
        popHour.setContentView(qrview);

    }


    /**
     * Back arrow on the main layout, found in init.
     */
    private ImageView iv_back;

    /**
     * Attaches every click handler. It needs the views, dialogs and popup that init creates.
     */
    private void listener() {

        tv_floor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the floor page only after a lift address has been chosen, because message
                // 1 sets lift_floor and addr only in that case.
                if (lift_floor != null && addr != null) {
                    Intent intent = new Intent();
                    intent.setClass(VisiterNewActivity.this, SelectFloorActivity.class);
                    intent.putExtra("addr", addr);
                    intent.putExtra("data", lift_floor);
                    startActivityForResult(intent, REQUESTFLOOR);
                }
            }
        });

        iv_backpop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popHour.isShowing()) {
                    popHour.dismiss();
                }
            }
        });

        iv_zhuan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the larger composite saved with the last drawn code. bitmap is set only
                // when a GETORDER reply draws a code.
                UMImage image = new UMImage(VisiterNewActivity.this, bitmap);
                new ShareAction(VisiterNewActivity.this)
                        .setDisplayList(displaylist)
                        .withMedia(image)
                        .setListenerList(umShareListener)
                        .open();

            }
        });
        // This listener is assigned after the forward button's handler is attached, but still
        // during onCreate. That handler reads the field at click time, so it gets this listener.
        umShareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {

                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>1");
                Toast.makeText(VisiterNewActivity.this, platform + " 分享成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {

                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>2");
                Toast.makeText(VisiterNewActivity.this, platform + " 分享失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {

                Log.i("tag", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>3");
                Toast.makeText(VisiterNewActivity.this, platform + " 分享取消", Toast.LENGTH_SHORT).show();
            }
        };

        // Checks, in order, that an address, a date and a time are chosen, plus a floor when a
        // lift applies. The first missing item shows a warning that a Timer closes after 500 ms.
        // Otherwise the button posts the request and is remembered as the popup's anchor.
        bt_code.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // qrControl stays null until message 1 has run once.
                if (qrControl == null) {
                    final CustomWarnProgress mDialog = CustomWarnProgress.show(VisiterNewActivity.this, "未选择开门地址", false, null);
                    TimerTask mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mDialog != null) {
                                mDialog.dismiss();//关闭提示框
                            }
                        }
                    };
                    new Timer().schedule(mTimerTask, 500);
                } else if (weixinDateTime == null) {
                    final CustomWarnProgress mDialog = CustomWarnProgress.show(VisiterNewActivity.this, "未选择截止日期", false, null);
                    TimerTask mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mDialog != null) {
                                mDialog.dismiss();//关闭提示框
                            }
                        }
                    };
                    new Timer().schedule(mTimerTask, 500);
                } else if (pushTime == null) {
                    final CustomWarnProgress mDialog = CustomWarnProgress.show(VisiterNewActivity.this, "未选择截止时间", false, null);
                    TimerTask mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mDialog != null) {
                                mDialog.dismiss();//关闭提示框
                            }
                        }
                    };
                    new Timer().schedule(mTimerTask, 500);
                } else if (qrLiftFloor == null && qrLiftId != null) {
                    final CustomWarnProgress mDialog = CustomWarnProgress.show(VisiterNewActivity.this, "未选择楼层", false, null);
                    TimerTask mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if (mDialog != null) {
                                mDialog.dismiss();//关闭提示框
                            }
                        }
                    };
                    new Timer().schedule(mTimerTask, 500);
                } else {
                    // The handler passed here treats the Action.GETORDER message as the reply;
                    // that branch dismisses the spinner shown next.
                    VolleyNet.loadRequest(VisiterNewActivity.this, handler, data, Action.GETORDER);
                    progress = CustomProgress.show(VisiterNewActivity.this, "", false, null);
                    // Saved so the reply branch can anchor the popup on this button.
                    view = v;
                }

            }
        });
        iv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_date.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                datePicker.show();
            }
        });
        tv_time.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                timePicker.show();
            }
        });
        tv_addr.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VisiterNewActivity.this, QRSelectAddrAcitivity.class);
                // Sends the current list to the address page. onActivityResult treats result code
                // 1 as the updated list.
                intent.putExtra("data", datas);
                startActivityForResult(intent, REQUEST);
            }
        });
    }

    /**
     * Dispatches on the result code set by the page that closed, not on the request code: 1
     * carries the address list and 2 the floor array text.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
                // Replaces the list, then message 1 on the handler rebuilds the fields derived
                // from it.
                datas = (ArrayList<QRAddr>) data.getSerializableExtra("data");
                handler.sendEmptyMessage(resultCode);
                // falls through: the case 2 lines run as well
            case 2:
                qrFloor = data.getStringExtra("data");
                handler.sendEmptyMessage(resultCode);
                break;
        }
        // Every result, whatever its codes, is also handed to UMShareAPI for the share SDK's own
        // use.
        UMShareAPI.get(VisiterNewActivity.this).onActivityResult(requestCode, resultCode, data);
    }

}
