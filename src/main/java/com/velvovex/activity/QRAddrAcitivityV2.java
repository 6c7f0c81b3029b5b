/*
 * An activity with two tabs, tv_qr and tv_qrd, each of which swaps a new FragmentQr or FragmentQrd
 * into frame_order and recolors both labels so the active tab uses main_activity_top and the other
 * uses black. It opens with FragmentQr. It then sends a "bleJuri" request carrying the user's
 * phone number through VolleyNet. The handler built in init reads messages tagged Action.JURI and
 * either reveals the tv_qrd tab, briefly shows a network-failure warning, or shows a toast. The
 * handler must be assigned before the request is sent because it is passed into that call.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.fragment.FragmentQr;
import com.velvovex.fragment.FragmentQrd;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.LogUtil;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint("HandlerLeak")
public class QRAddrAcitivityV2 extends FragmentActivity {

    private TextView tv_qr, tv_qrd;
    private FragmentQr fragmentQr;
    private FragmentQrd fragmentQrd;
    /**
     * Holds the activity itself; the click listeners cast it to FragmentActivity to reach the
     * support fragment manager.
     */
    private Context context = QRAddrAcitivityV2.this;
    private View view;
    private ImageView iv_back;
    private SharedPreferences sp;
    private Handler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.addr_activity_fragment);
        init();
        MyApp.getInstance().addActivity(this);
        init();
    }

    private void init() {
        tv_qr = findViewById(R.id.tv_qr);
        tv_qrd = findViewById(R.id.tv_qrd);
        iv_back = findViewById(R.id.iv_back);
        sp = getSharedPreferences("qingniu", Context.MODE_PRIVATE);

        fragmentQr = new FragmentQr();
        FragmentTransaction fra = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment currently sits in frame_order, so only one tab's
        // fragment is shown at a time.
        fra.replace(R.id.frame_order, fragmentQr);
        fra.commit();
        tv_qrd.setTextColor(getResources().getColor(R.color.black));
        tv_qr.setTextColor(getResources().getColor(R.color.main_activity_top));
        tv_qrd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a new FragmentQrd rather than reusing the previous one, so the
                // tab's fragment starts fresh on every switch.
                fragmentQrd = new FragmentQrd();
                FragmentTransaction fra = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
                fra.replace(R.id.frame_order, fragmentQrd);
                fra.commit();
                tv_qr.setTextColor(getResources().getColor(R.color.black));
                tv_qrd.setTextColor(getResources().getColor(R.color.main_activity_top));
            }
        });

        tv_qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with the other tab, a new FragmentQr replaces the current one on every click,
                // even if this tab is already selected.
                fragmentQr = new FragmentQr();
                FragmentTransaction fra = ((FragmentActivity)context).getSupportFragmentManager().beginTransaction();
                fra.replace(R.id.frame_order,fragmentQr);
                fra.commit();
                tv_qrd.setTextColor(getResources().getColor(R.color.black));
                tv_qr.setTextColor(getResources().getColor(R.color.main_activity_top));
            }
        });



        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the tv_qrd tab when any returned entry has qrFlag "2"
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    JSONObject object;
                    if (msg.what == Action.JURI) {
                        object = (JSONObject) msg.obj;
                        LogUtil.log(">>>>" + object);
                        // A result of 2 is the only case that reads the data array; each entry's
                        // qrFlag is compared as a string.
                        if (object.getInt("result") == 2) {
                            JSONArray array = object.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object2 = array.getJSONObject(i);
                                // The tab is only ever made visible here and never hidden again,
                                // so one match is enough; for flags "1","2","1" it becomes visible
                                // at index 1, and the later entry changes nothing.
                                if (object2.getString("qrFlag").equals("2")) {
                                    tv_qrd.setVisibility(View.VISIBLE);
                                }
                            }

                        } else if (Action.NETERRER == ((JSONObject) msg.obj).getInt("result")) {
                            final CustomWarnProgress warnProgress = CustomWarnProgress.show(context, "网络连接失败", true, null);
                            // The Timer runs its task once after 800 ms on its own thread,
                            // dismisses the warning, and then cancels itself so the timer thread
                            // ends.
                            final Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (warnProgress != null) {
                                        warnProgress.dismiss();
                                    }
                                    timer.cancel();
                                }
                            };
                            timer.schedule(task, 800);
                        } else {
                            Toast.makeText(context, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                }
            }
        };
        try {
            JSONObject object = new JSONObject();
            // The request body carries only the phone number; Action.JURI is the message code the
            // handler matches, which ties the reply to the branch above.
            object.put("phone", UserUtil.getPhones(context));
            VolleyNet.newLoadRequest(context, handler, object, Action.JURI, "bleJuri");
        } catch (Exception ex) {
            // JSONObject.put can throw JSONException; in that case the trace is printed and no
            // request is sent, so tv_qrd stays in its layout-defined visibility.
            ex.printStackTrace();
        }
    }
}
