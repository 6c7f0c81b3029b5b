/*
 * Shows a list of lifts fetched from the server and lets the user pick floors, returning the
 * choice to the calling screen. On creation it posts the user's phone number through VolleyNet,
 * and the Handler turns the JSON reply into parent rows (one per lift) and child rows (one per
 * non-zero floor). Two lists are shared: datas is what the RecyclerView shows and shrinks or grows
 * as parents collapse or expand, while datalist keeps every child row and records selection flags.
 * Both confirm buttons accept only when the flagged rows span exactly one lift id, then hand
 * datalist back through setResult.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.QRLiftAdapter;
import com.velvovex.domain.Lift;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.DividerItemDecoration;
import com.velvovex.util.LogUtil;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgressGongGao;
import com.velvovex.view.CustomWarnProgress;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * 二维码电梯选择
 */
@SuppressLint("HandlerLeak")
public class QRLiftAcitivity extends Activity {
    private RecyclerView rv_addr;
    private FrameLayout fl_finish;
    private ImageView iv_back;
    private TextView tv_post;
    /**
     * Rows currently displayed, in order: each parent row is followed by the child floor rows of
     * the same lift while it is expanded. Clicks replace, remove or insert entries here and then
     * pass the list back to the adapter.
     */
    private ArrayList<Lift> datas = new ArrayList<Lift>();

    private QRLiftAdapter adapter;
    private Handler handler;
    /**
     * JSON array indices already converted into rows, compared as boxed Integers, so a repeated
     * reply with the same indices adds no duplicates. Indices of skipped "000000" entries are
     * never stored.
     */
    private ArrayList<Object> list = new ArrayList<Object>();
    private Context context = this;
    /**
     * Full model that outlives collapsing: it starts as a copy of every row in datas, keeps child
     * rows' selection flags, and is the source used to re-insert children on expand and the
     * payload returned on confirm.
     */
    private ArrayList<Lift> datalist = new ArrayList<Lift>();
    /**
     * Result code passed to setResult when a valid selection is confirmed.
     */
    public static final int RESULT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_select_qr_addr);
        init();
        MyApp.getInstance().addActivity(this);
    }

    private void init() {
        fl_finish = (FrameLayout) findViewById(R.id.fl_finish);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_post = (TextView) findViewById(R.id.tv_post);

        rv_addr = (RecyclerView) findViewById(R.id.rv_addr);
        // The adapter starts with no rows; rows arrive only once the network reply reaches the
        // handler.
        adapter = new QRLiftAdapter(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv_addr.setLayoutManager(layoutManager);
        rv_addr.setHasFixedSize(false);
        rv_addr.setItemAnimator(new DefaultItemAnimator());
        //设置分隔线
        rv_addr.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rv_addr.setAdapter(adapter);

        // Confirm handler; its logic is repeated exactly by tv_post below, so changes to the
        // selection rules must be made in both places.
        fl_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects distinct lift ids over rows with flag 1, so several floors of one lift
                // count once. For example, floors 3 and 5 of lift L1 give [L1], which is accepted,
                // while one floor of L1 plus one of L2 gives [L1, L2], which is rejected.
                ArrayList<String> liftIds = new ArrayList<String>();
                for (Lift lift : datalist) {
                    if (!liftIds.contains(lift.getLift_id()) && lift.getFlag() == 1) {
                        if(!lift.getLift_id().equals("000000")){
                            liftIds.add(lift.getLift_id());
                        }
                    }
                }
                // Nothing selected: a warning dialog is shown and dismissed after 1000 ms.
                if (liftIds.size() == 0) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRLiftAcitivity.this, "最少选择一个电梯", false, null);
                    // Each warning gets its own Timer; the task dismisses the dialog and then
                    // cancels that Timer so its background thread ends.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 1000);
                } else if (liftIds.size() > 1) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRLiftAcitivity.this, "最多只能选择一个电梯", false, null);
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 1000);
                } else {
                    Intent intent = new Intent();
                    // ArrayList is Serializable, so this resolves to putExtra(String,
                    // Serializable); the Lift elements must also serialize when the Intent is
                    // marshalled.
                    intent.putExtra("data", datalist);
                    setResult(RESULT, intent);
                    finish();
                }

            }
        });


        // Same validation and result as the fl_finish handler above.
        tv_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> liftIds = new ArrayList<String>();
                for (Lift lift : datalist) {
                    if (!liftIds.contains(lift.getLift_id()) && lift.getFlag() == 1) {
                        if(!lift.getLift_id().equals("000000")){
                            liftIds.add(lift.getLift_id());
                        }
                    }
                }
                if (liftIds.size() == 0) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRLiftAcitivity.this, "最少选择一个电梯", false, null);
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 1000);
                } else if (liftIds.size() > 1) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRLiftAcitivity.this, "最多只能选择一个电梯", false, null);
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 1000);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("data", datalist);
                    setResult(RESULT, intent);
                    finish();
                }
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the caller receives Activity.RESULT_CANCELED.
                finish();
            }
        });

        // Handles the lift-list reply. Any exception is swallowed; if parsing fails partway, rows
        // already added to datas stay, but the copy into datalist and the adapter refresh are
        // skipped.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    if (msg.what == Action.VILLAGENEW) {
                        JSONObject result = (JSONObject) msg.obj;
                        int state = result.getInt("result");
                        // A result of 1 means success and the data array is parsed.
                        if (state == 1) {
                            JSONArray jsonArray = result.getJSONArray("data");
                            LogUtil.log(jsonArray.toString());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (!list.contains(i)) {
                                    // Entries with lift_id "000000" produce no rows at all.
                                    if(!"000000".equals(jsonArray.getJSONObject(i).getString("lift_id"))){//不使用000000
                                        list.add(i);
                                        Lift addrBean = new Lift();
                                        addrBean.setLift_id(jsonArray.getJSONObject(i).getString("lift_id"));
                                        addrBean.setCity(jsonArray.getJSONObject(i).getString("city"));
                                        addrBean.setArea(jsonArray.getJSONObject(i).getString("area"));
                                        addrBean.setVillage(jsonArray.getJSONObject(i).getString("village"));
                                        addrBean.setBuilding(jsonArray.getJSONObject(i).getString("building"));
                                        addrBean.setUnit(jsonArray.getJSONObject(i).getString("unit"));
                                        addrBean.setQr_floor(jsonArray.getJSONObject(i).getString("qr_floor"));
                                        addrBean.setFlag(0);
                                        // The parent of the first entry gets extend 2 and the
                                        // others get 0; because neither is 1, the click listener
                                        // treats both as parent rows.
                                        if (i == 0) {
                                            addrBean.setExtend(2);
                                        } else {
                                            addrBean.setExtend(0);
                                        }
                                        datas.add(addrBean);
                                        // qr_floor is read as a JSON array of floor numbers; each
                                        // non-zero value becomes a child row with extend 1. For
                                        // example, [0, 3, 5] yields child rows for floors 3 and 5.
                                        JSONArray floors = jsonArray.getJSONObject(i).getJSONArray("qr_floor");
                                        for (int j = 0; j < floors.length(); j++) {
                                            if(floors.getInt(j) != 0) {
                                                Lift addr = new Lift();
                                                addr.setCity(jsonArray.getJSONObject(i).getString("city"));
                                                addr.setArea(jsonArray.getJSONObject(i).getString("area"));
                                                addr.setVillage(jsonArray.getJSONObject(i).getString("village"));
                                                addr.setBuilding(jsonArray.getJSONObject(i).getString("building"));
                                                addr.setUnit(jsonArray.getJSONObject(i).getString("unit"));
                                                addr.setQr_control(jsonArray.getJSONObject(i).getString("qr_control"));
                                                addr.setQr_floor(jsonArray.getJSONObject(i).getString("qr_floor"));
                                                addr.setQr_key(jsonArray.getJSONObject(i).getString("qr_key"));
                                                addr.setQr_id(jsonArray.getJSONObject(i).getInt("qr_id"));
                                                addr.setLift_id(jsonArray.getJSONObject(i).getString("lift_id"));
                                                addr.setQr_pass(jsonArray.getJSONObject(i).getString("qr_pass"));
                                                addr.setQr_card(jsonArray.getJSONObject(i).getString("qr_card"));
                                                addr.setCurrentFloor(floors.getInt(j));
                                                addr.setFlag(0);
                                                addr.setExtend(1);
                                                datas.add(addr);
                                            }
                                        }
                                    }
                                }
                            }
                            // datalist receives the same Lift references as datas; clicks later
                            // replace entries with new copies, so the two lists can then hold
                            // different objects for the same row.
                            for (int i = 0; i < datas.size(); i++) {
                                datalist.add(datas.get(i));
                            }
                            adapter.setList(datas);
                            adapter.notifyDataSetChanged();
                        } else if (Action.NETERRER == ((JSONObject) msg.obj).getInt("result")) {
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(QRLiftAcitivity.this, "网络连接失败",  true, null);
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (customWarnProgress != null) {
                                        customWarnProgress.dismiss();
                                    }
                                }
                            };
                            Timer timer = new Timer();
                            timer.schedule(task, 800);
                        } else {
                            // Any other result code only shows a toast.
                            Toast.makeText(QRLiftAcitivity.this, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                }
            }
        };

        // The request is keyed by the user's phone number; the handler reacts only to messages
        // whose what equals Action.VILLAGENEW.
        try {
            JSONObject jb = new JSONObject();
            jb.put("phone", UserUtil.getPhones(context));
            VolleyNet.loadRequest(QRLiftAcitivity.this, handler, jb, Action.VILLAGENEW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Row clicks: child rows toggle selection, and parent rows collapse or expand their
        // children.
        adapter.setItemListener(new RecyclerViewItemListener() {
            @Override
            public void OnItemClickListener(int position) {

                // Child row: a fresh Lift copy with the toggled flag replaces the row in datas and
                // the matching row in datalist, so both lists agree on the selection.
                if (datas.get(position).getExtend() == 1) {  //点击的子类
                    if (datas.get(position).getFlag() == 0) {  //选中
                        Lift lift = new Lift();
                        lift.setCity(datas.get(position).getCity());
                        lift.setArea(datas.get(position).getArea());
                        lift.setVillage(datas.get(position).getVillage());
                        lift.setBuilding(datas.get(position).getBuilding());
                        lift.setUnit(datas.get(position).getUnit());
                        lift.setQr_control(datas.get(position).getQr_control());
                        lift.setQr_floor(datas.get(position).getQr_floor());
                        lift.setQr_key(datas.get(position).getQr_key());
                        lift.setQr_id(datas.get(position).getQr_id());
                        lift.setQr_pass(datas.get(position).getQr_pass());
                        lift.setLift_id(datas.get(position).getLift_id());
                        lift.setQr_card(datas.get(position).getQr_card());
                        lift.setCurrentFloor(datas.get(position).getCurrentFloor());
                        lift.setFlag(1);
                        lift.setExtend(1);
                        datas.remove(position);
                        datas.add(position, lift);
                        adapter.setList(datas);
                        adapter.notifyDataSetChanged();
                        // The datalist row is matched by lift id plus current floor, and only the
                        // first match is replaced.
                        for (int i = 0; i < datalist.size(); i++) {
                            if(datalist.get(i).getLift_id().equals(lift.getLift_id())&&datalist.get(i).getCurrentFloor()==lift.getCurrentFloor()){
                                datalist.remove(i);
                                datalist.add(i, lift);
                                break;
                            }
                        }
                    } else {                  //取消选中
                        Lift lift = new Lift();
                        lift.setCity(datas.get(position).getCity());
                        lift.setArea(datas.get(position).getArea());
                        lift.setVillage(datas.get(position).getVillage());
                        lift.setBuilding(datas.get(position).getBuilding());
                        lift.setUnit(datas.get(position).getUnit());
                        lift.setQr_control(datas.get(position).getQr_control());
                        lift.setQr_floor(datas.get(position).getQr_floor());
                        lift.setQr_key(datas.get(position).getQr_key());
                        lift.setLift_id(datas.get(position).getLift_id());
                        lift.setQr_id(datas.get(position).getQr_id());
                        lift.setQr_pass(datas.get(position).getQr_pass());
                        lift.setQr_card(datas.get(position).getQr_card());
                        lift.setCurrentFloor(datas.get(position).getCurrentFloor());
                        // Unselect mirrors the select branch above, with flag set back to 0.
                        lift.setFlag(0);
                        lift.setExtend(1);
                        datas.remove(position);
                        datas.add(position, lift);
                        adapter.setList(datas);
                        adapter.notifyDataSetChanged();
                        for (int i = 0; i < datalist.size(); i++) {
                            if(datalist.get(i).getLift_id().equals(lift.getLift_id())&&datalist.get(i).getCurrentFloor()==lift.getCurrentFloor()){
                                datalist.remove(i);
                                datalist.add(i, lift);
                                break;
                            }
                        }
                    }
                } else {    //点击的父类
                    // A parent with qrextend 1 is expanded and gets collapsed. The replacement
                    // parent copies only address fields and gets flag 0 and qrextend 0.
                    if (datas.get(position).getQrextend() == 1) {//收起
                        Lift lift = new Lift();
                        lift.setLift_id(datas.get(position).getLift_id());
                        lift.setExtend(datas.get(position).getExtend());
                        lift.setCity(datas.get(position).getCity());
                        lift.setArea(datas.get(position).getArea());
                        lift.setVillage(datas.get(position).getVillage());
                        lift.setBuilding(datas.get(position).getBuilding());
                        lift.setUnit(datas.get(position).getUnit());
                        lift.setQr_floor(datas.get(position).getQr_floor());
                        lift.setFlag(0);
                        lift.setQrextend(0);
                        datas.remove(position);
                        datas.add(position, lift);
                        int start = position + 1;
                        int count = 0;
                        // Counts every row after the parent whose lift id matches, then removes
                        // that many rows starting right after it. For example, with the parent at
                        // position 2 and two children, positions 3 and 4 are removed.
                        for (int i = start; i < datas.size(); i++) {
                            if (datas.get(i).getLift_id().equals(datas.get(position).getLift_id())) {
                                count++;
                            }
                        }
                        for (int j = 0; j < count; j++) {
                            datas.remove(start);
                        }
                        // Removal is reported to the adapter before the updated list is handed
                        // over.
                        adapter.notifyItemRangeRemoved(start, count);
                        adapter.setList(datas);
                        adapter.notifyItemRangeChanged(position, count);
                    } else {                                         //展开
                        // Expand: the parent is replaced with qrextend 1, and that lift's child
                        // rows are re-inserted from datalist, carrying any selection flags they
                        // hold there.
                        Lift lift = new Lift();
                        lift.setLift_id(datas.get(position).getLift_id());
                        lift.setExtend(datas.get(position).getExtend());
                        lift.setCity(datas.get(position).getCity());
                        lift.setArea(datas.get(position).getArea());
                        lift.setVillage(datas.get(position).getVillage());
                        lift.setBuilding(datas.get(position).getBuilding());
                        lift.setUnit(datas.get(position).getUnit());
                        lift.setQr_floor(datas.get(position).getQr_floor());
                        lift.setFlag(0);
                        lift.setQrextend(1);
                        datas.remove(position);
                        datas.add(position, lift);
                        int start = position + 1;
                        int count = 0;
                        // Walks datalist backwards, inserting each match at position + 1, so
                        // children keep datalist order. With children A, B, C, inserting C, then
                        // B, then A yields A, B, C after the parent.
                        for (int i = datalist.size() - 1; i >= 0; i--) {
                            if (datalist.get(i).getExtend() == 1 && datalist.get(i).getLift_id().equals(lift.getLift_id())) {
                                count++;
                                datas.add(position + 1, datalist.get(i));
                            }
                        }
                        // Inserted rows occupy position + 1 through position + count.
                        adapter.notifyItemRangeInserted(start, count);
                        adapter.setList(datas);
                        adapter.notifyItemRangeChanged(position, count);
                    }

                }
            }
        });
    }
}
