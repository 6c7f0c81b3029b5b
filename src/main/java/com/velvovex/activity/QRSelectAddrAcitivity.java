/*
 * Shows a list of QR address rows in a RecyclerView, lets the user select or deselect rows, and
 * returns the whole list as the activity result once the selection passes a set of limits. The
 * rows come from the launching Intent's "data" extra if that list is non-empty. Otherwise init
 * sends a VolleyNet request, and the handler turns the JSON reply into header rows followed by
 * entry rows. The handler, the item listener and the two confirm listeners all read or change the
 * same datas list, which the adapter displays. The list field records which reply indices have
 * already been placed in a group.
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

import com.velvovex.adapter.QRSelectAddrAdapter;
import com.velvovex.domain.QRAddr;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.DividerItemDecoration;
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
 * Turns off the lint warning for the anonymous Handler subclass that init creates and stores in a
 * field.
 */
@SuppressLint("HandlerLeak")
public class QRSelectAddrAcitivity extends Activity {

    private FrameLayout fl_finish;
    private ImageView iv_back;
    private TextView tv_post;
    private RecyclerView rv_addr;

    /**
     * Rows shown by the adapter and returned as the result. init replaces this empty list with the
     * Intent's "data" extra, and both the handler and the item listener then change that same list
     * in place.
     */
    private ArrayList<QRAddr> datas = new ArrayList();
    private QRSelectAddrAdapter adapter;
    private Handler handler;
    private Context context = this;
    /**
     * Indices into the current JSON reply array that are already placed in a group. Each index is
     * stored as a boxed Integer. Nothing in this class clears it, so indices marked by one reply
     * stay marked for any later reply.
     */
    private ArrayList<Object> list = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstancedState) {
        super.onCreate(savedInstancedState);
        StatusBarUtil.barNot(this);
        // The layout must be set before init, because init looks up every view with findViewById.
        setContentView(R.layout.activity_select_qr_addr);
        init();
        MyApp.getInstance().addActivity(this);

    }

    /**
     * Order matters here: the views and adapter are set up first, then the click listeners, then
     * the handler, and only then is data loaded. The request passes the handler, so it must
     * already exist. The item listener is attached last, after datas has been replaced.
     */
    private void init() {
        fl_finish = findViewById(R.id.fl_finish);
        iv_back = findViewById(R.id.iv_back);
        tv_post = findViewById(R.id.tv_post);
        rv_addr = findViewById(R.id.rv_addr);
        // The adapter is attached before any data exists. Each later fill calls setList followed
        // by notifyDataSetChanged.
        adapter = new QRSelectAddrAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_addr.setLayoutManager(manager);
        rv_addr.setHasFixedSize(false);
        rv_addr.setItemAnimator(new DefaultItemAnimator());
        rv_addr.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        rv_addr.setAdapter(adapter);

        // Checks the selection and, if it passes, returns the result. The tv_post listener below
        // repeats these same rules.
        fl_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> districts = new ArrayList<>();
                ArrayList<String> areas = new ArrayList<>();
                ArrayList<String> liftIds = new ArrayList<>();
                int selectedCount = 0;
                // Counts distinct selections among rows with flag 1. Districts key on the
                // city+area+village string and areas on qr_control, both ignoring rows whose
                // qr_control is "000000". liftIds key on lift_id and ignore a lift_id of
                // "000000". selectedCount counts every selected row with no exclusion.
                for (QRAddr qr : datas) {
                    // Example: three selected rows in the same city, area and village, with
                    // qr_control A, B, A and lift_id L1 on each. This gives districts = 1, areas =
                    // 2, liftIds = 1 and selectedCount = 3, so the selection passes every check.
                    if (!districts.contains(qr.getCity() + qr.getArea() + qr.getVillage()) && qr.getFlag() == 1 && !qr.getQr_control().equals("000000")) {
                        districts.add(qr.getCity() + qr.getArea() + qr.getVillage());
                    }

                    if (!areas.contains(qr.getQr_control()) && qr.getFlag() == 1 && !qr.getQr_control().equals("000000")) {
                        areas.add(qr.getQr_control());
                    }

                    // This check looks only at lift_id, so a selected row whose qr_control is
                    // "000000" still counts here when its lift_id is something else.
                    if (!liftIds.contains(qr.getLift_id()) && qr.getFlag() == 1 && !qr.getLift_id().equals("000000")) {
                        liftIds.add(qr.getLift_id());
                    }
                    // Header rows are created with flag 0 and the item listener never changes
                    // them, so in data built by the handler only entry rows can be counted.
                    if (qr.getFlag() == 1) {
                        ++selectedCount;
                    }
                }

                // The checks run in order and only the first failure is reported. For example, two
                // villages and five qr_control values together only bring up the village message.
                if (selectedCount == 0) {
                    // The warning cannot be cancelled and is closed about 1000 ms later by a
                    // one-shot Timer. Nothing is returned, and the activity stays open.
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "最少选择一个小区", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else if (districts.size() > 1) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "请仅选择一个小区", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else if (areas.size() > 4) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "最多只能选择四个分区", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else if (liftIds.size() > 1) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "最多只能选择一个电梯", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else {
                    Intent intent = new Intent();
                    // The whole list goes back, including header rows and unselected rows. The
                    // caller has to pick out the rows with flag 1 itself.
                    intent.putExtra("data", datas);
                    // The result code is RESULT (1), not RESULT_OK, so the caller must compare
                    // against 1.
                    QRSelectAddrAcitivity.this.setResult(RESULT, intent);
                    finish();
                }
            }
        });

        // Same counting, check order and result as the fl_finish listener. A change to one
        // listener has to be made in the other as well.
        tv_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> districts = new ArrayList<>();
                ArrayList<String> areas = new ArrayList<>();
                ArrayList<String> liftIds = new ArrayList<>();
                int selectedCount = 0;
                for (QRAddr qr : datas) {
                    if (!districts.contains(qr.getCity() + qr.getArea() + qr.getVillage()) && qr.getFlag() == 1 && !qr.getQr_control().equals("000000")) {
                        districts.add(qr.getCity() + qr.getArea() + qr.getVillage());
                    }

                    if (!areas.contains(qr.getQr_control()) && qr.getFlag() == 1 && !qr.getQr_control().equals("000000")) {
                        areas.add(qr.getQr_control());
                    }

                    if (!liftIds.contains(qr.getLift_id()) && qr.getFlag() == 1 && !qr.getLift_id().equals("000000")) {
                        liftIds.add(qr.getLift_id());
                    }
                    if (qr.getFlag() == 1) {
                        ++selectedCount;
                    }
                }

                if (selectedCount == 0) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "最少选择一个小区", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else if (districts.size() > 1) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "请仅选择一个小区", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else if (areas.size() > 4) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "最多只能选择四个分区", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else if (liftIds.size() > 1) {
                    final CustomProgressGongGao customWarnProgress = CustomProgressGongGao.show(QRSelectAddrAcitivity.this, "最多只能选择一个电梯", false, null);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if (customWarnProgress != null) {
                                customWarnProgress.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("data", datas);
                    QRSelectAddrAcitivity.this.setResult(RESULT, intent);
                    finish();
                }

            }
        });

        // Closes without calling setResult, so the caller gets the default RESULT_CANCELED and no
        // data.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The no-argument Handler constructor binds to the looper of the thread running init, and
        // onCreate runs on the main thread. This is why handleMessage can update the adapter and
        // show toasts.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Messages with any other what value are ignored.
                    if (msg.what == Action.VILLAGENEW) {
                        JSONObject data = (JSONObject) msg.obj;
                        // A result of 1 means the reply holds a "data" array, which is read by two
                        // passes. The first pass builds one group per qr_control value. The second
                        // puts all leftover indices into one group.
                        if (data.getInt("result") == 1) {
                            JSONArray arrays = data.getJSONArray("data");
                            // Group entries by qr_control: a header row followed by its entries
                            for (int i = 0; i < arrays.length(); i++) {
                                // If the first index holding a value has qr_control "000000", it
                                // is skipped without being marked, so the second pass can still
                                // pick it up.
                                if (!list.contains(i)) {
                                    if ("000000".equals(arrays.getJSONObject(i).getString("qr_control"))) {
                                        continue;
                                    }
                                    // The current index is marked before the inner scan, so the
                                    // outer loop will not start a group at it again.
                                    list.add(i);
                                    // Header row: it copies only qr_control and lift_id from its
                                    // first entry.
                                    QRAddr address = new QRAddr();
                                    address.setQr_control(arrays.getJSONObject(i).getString("qr_control"));
                                    address.setLift_id(arrays.getJSONObject(i).getString("lift_id"));
                                    address.setFlag(0);
                                    // extend marks the row kind: 2 for a header at index 0, 0 for
                                    // any other group header, and 1 for an entry row. If index 0
                                    // is skipped as "000000", no header gets 2.
                                    if (i == 0) {
                                        address.setExtend(2);
                                    } else {
                                        address.setExtend(0);
                                    }
                                    datas.add(address);
                                    // The group's first entry row copies every field of the JSON
                                    // object.
                                    QRAddr qrAddr = new QRAddr();
                                    qrAddr.setCity(arrays.getJSONObject(i).getString("city"));
                                    qrAddr.setArea(arrays.getJSONObject(i).getString("area"));
                                    qrAddr.setVillage(arrays.getJSONObject(i).getString("village"));
                                    qrAddr.setBuilding(arrays.getJSONObject(i).getString("building"));
                                    qrAddr.setUnit(arrays.getJSONObject(i).getString("unit"));
                                    qrAddr.setQr_control(arrays.getJSONObject(i).getString("qr_control"));
                                    qrAddr.setQr_floor(arrays.getJSONObject(i).getString("qr_floor"));
                                    qrAddr.setQr_key(arrays.getJSONObject(i).getString("qr_key"));
                                    // qr_id is read as an int, and any field that is missing
                                    // raises JSONException, which the catch below handles.
                                    qrAddr.setQr_id(arrays.getJSONObject(i).getInt("qr_id"));
                                    qrAddr.setLift_id(arrays.getJSONObject(i).getString("lift_id"));
                                    qrAddr.setQr_pass(arrays.getJSONObject(i).getString("qr_pass"));
                                    qrAddr.setQr_card(arrays.getJSONObject(i).getString("qr_card"));
                                    qrAddr.setFlag(0);
                                    qrAddr.setExtend(1);
                                    datas.add(qrAddr);
                                    // Adds every later index with the same qr_control. Example:
                                    // with qr_control values [A, B, A], index 0 gives header A
                                    // with entries 0 and 2, and index 1 gives header B with entry
                                    // 1. Index 2 is then skipped because it is already marked.
                                    for (int j = i + 1; j < arrays.length(); j++) {
                                        if (arrays.getJSONObject(j).getString("qr_control").equals(arrays.getJSONObject(i).getString("qr_control"))) {
                                            list.add(j);
                                            QRAddr qr = new QRAddr();
                                            qr.setCity(arrays.getJSONObject(j).getString("city"));
                                            qr.setArea(arrays.getJSONObject(j).getString("area"));
                                            qr.setVillage(arrays.getJSONObject(j).getString("village"));
                                            qr.setBuilding(arrays.getJSONObject(j).getString("building"));
                                            qr.setUnit(arrays.getJSONObject(j).getString("unit"));
                                            qr.setQr_control(arrays.getJSONObject(j).getString("qr_control"));
                                            qr.setQr_floor(arrays.getJSONObject(j).getString("qr_floor"));
                                            qr.setQr_key(arrays.getJSONObject(j).getString("qr_key"));
                                            qr.setQr_id(arrays.getJSONObject(j).getInt("qr_id"));
                                            qr.setLift_id(arrays.getJSONObject(j).getString("lift_id"));
                                            qr.setQr_pass(arrays.getJSONObject(j).getString("qr_pass"));
                                            qr.setQr_card(arrays.getJSONObject(j).getString("qr_card"));
                                            qr.setFlag(0);
                                            qr.setExtend(1);
                                            datas.add(qr);
                                        }
                                    }
                                }

                            }

                            // Remaining entries with a floor go into a single group
                            for (int i = 0; i < arrays.length(); i++) {
                                // Only indices the first pass left out reach this loop, which in
                                // practice means qr_control "000000". A row whose qr_floor is also
                                // "000000" is left out of both passes and never shown.
                                if (!list.contains(i)) {
                                    if ("000000".equals(arrays.getJSONObject(i).getString("qr_floor"))) {
                                        continue;
                                    }
                                    list.add(i);
                                    QRAddr qrAddr = new QRAddr();
                                    qrAddr.setQr_control(arrays.getJSONObject(i).getString("qr_control"));
                                    qrAddr.setLift_id(arrays.getJSONObject(i).getString("lift_id"));
                                    qrAddr.setFlag(0);
                                    // extend 3 marks the single header for this leftover group.
                                    // Because of the break below, at most one such header exists
                                    // per reply.
                                    qrAddr.setExtend(3);
                                    datas.add(qrAddr);

                                    QRAddr qr = new QRAddr();
                                    qr.setCity(arrays.getJSONObject(i).getString("city"));
                                    qr.setArea(arrays.getJSONObject(i).getString("area"));
                                    qr.setVillage(arrays.getJSONObject(i).getString("village"));
                                    qr.setBuilding(arrays.getJSONObject(i).getString("building"));
                                    qr.setUnit(arrays.getJSONObject(i).getString("unit"));
                                    qr.setQr_control(arrays.getJSONObject(i).getString("qr_control"));
                                    qr.setQr_floor(arrays.getJSONObject(i).getString("qr_floor"));
                                    qr.setQr_key(arrays.getJSONObject(i).getString("qr_key"));
                                    qr.setQr_id(arrays.getJSONObject(i).getInt("qr_id"));
                                    qr.setLift_id(arrays.getJSONObject(i).getString("lift_id"));
                                    qr.setQr_pass(arrays.getJSONObject(i).getString("qr_pass"));
                                    qr.setQr_card(arrays.getJSONObject(i).getString("qr_card"));
                                    qr.setFlag(0);
                                    qr.setExtend(1);
                                    datas.add(qr);
                                    // Adds every later index that is not yet marked and whose
                                    // qr_floor is not "000000", whatever its qr_control. So all
                                    // leftovers land under one header.
                                    for (int k = i + 1; k < arrays.length(); k++) {
                                        if (list.contains(k)) {
                                            continue;
                                        }
                                        if ("000000".equals(arrays.getJSONObject(k).getString("qr_floor"))) {
                                            continue;
                                        }
                                        list.add(k);
                                        QRAddr q = new QRAddr();
                                        q.setCity(arrays.getJSONObject(k).getString("city"));
                                        q.setArea(arrays.getJSONObject(k).getString("area"));
                                        q.setVillage(arrays.getJSONObject(k).getString("village"));
                                        q.setBuilding(arrays.getJSONObject(k).getString("building"));
                                        q.setUnit(arrays.getJSONObject(k).getString("unit"));
                                        q.setQr_control(arrays.getJSONObject(k).getString("qr_control"));
                                        q.setQr_floor(arrays.getJSONObject(k).getString("qr_floor"));
                                        q.setQr_key(arrays.getJSONObject(k).getString("qr_key"));
                                        q.setQr_id(arrays.getJSONObject(k).getInt("qr_id"));
                                        q.setLift_id(arrays.getJSONObject(k).getString("lift_id"));
                                        q.setQr_pass(arrays.getJSONObject(k).getString("qr_pass"));
                                        q.setQr_card(arrays.getJSONObject(k).getString("qr_card"));
                                        q.setFlag(0);
                                        q.setExtend(1);
                                        datas.add(q);
                                    }
                                    // The first qualifying index has already gathered every other
                                    // leftover, so the outer loop stops here.
                                    break;
                                }
                            }

                            // Rows were appended to the same list the adapter holds, so the
                            // adapter is told the data has changed.
                            adapter.setList(datas);
                            adapter.notifyDataSetChanged();
                        } else if (Action.NETERRER == ((JSONObject) msg.obj).getInt("result")) {
                            final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(QRSelectAddrAcitivity.this, "网络连接失败", true, null);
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
                            Toast.makeText(QRSelectAddrAcitivity.this, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // A missing key, a type mismatch or a cast failure while parsing lands here
                    // and shows the same toast as a non-success result.
                    Toast.makeText(QRSelectAddrAcitivity.this, "获取失败请联系物业", Toast.LENGTH_SHORT).show();
                }
            }
        };
        try {
            // The Intent extra replaces the field's initial empty list, so this list is the one
            // the handler and the listeners change. If the extra is missing, the size call throws,
            // the catch below logs it, and no request is sent.
            datas = (ArrayList<QRAddr>) getIntent().getSerializableExtra("data");
            // A non-empty list from the caller is shown as it is, with its earlier flags kept.
            // This is how a previous selection comes back when the screen is opened again.
            if (datas.size() > 0) {
                adapter.setList(datas);
                adapter.notifyDataSetChanged();
            } else {
                // The only request field is the user's phone number. The reply arrives at handler
                // with what set to Action.VILLAGENEW.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phone", UserUtil.getPhones(context));
                VolleyNet.loadRequest(QRSelectAddrAcitivity.this, handler, jsonObject, Action.VILLAGENEW);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // A click toggles one entry row between selected and unselected. The listeners above read
        // the new state when the user confirms.
        adapter.setItemListener(new RecyclerViewItemListener() {
            @Override
            public void OnItemClickListener(int position) {
                // Header rows (extend 0, 2 or 3) do nothing when clicked, so only entry rows can
                // be selected.
                if (datas.get(position).getExtend() == 1) {
                    if (datas.get(position).getFlag() == 0) {
                        // A new QRAddr that copies every field with flag 1 takes the clicked row's
                        // place. Any other field the copy does not set would fall back to the
                        // QRAddr default.
                        QRAddr qrAddr = new QRAddr();
                        qrAddr.setCity(datas.get(position).getCity());
                        qrAddr.setArea(datas.get(position).getArea());
                        qrAddr.setVillage(datas.get(position).getVillage());
                        qrAddr.setBuilding(datas.get(position).getBuilding());
                        qrAddr.setUnit(datas.get(position).getUnit());
                        qrAddr.setQr_control(datas.get(position).getQr_control());
                        qrAddr.setQr_floor(datas.get(position).getQr_floor());
                        qrAddr.setQr_key(datas.get(position).getQr_key());
                        qrAddr.setQr_id(datas.get(position).getQr_id());
                        qrAddr.setQr_pass(datas.get(position).getQr_pass());
                        qrAddr.setLift_id(datas.get(position).getLift_id());
                        qrAddr.setQr_card(datas.get(position).getQr_card());
                        qrAddr.setFlag(1);
                        qrAddr.setExtend(1);
                        // The row is removed and a new one inserted at the same position, so the
                        // order of rows and every other index stay the same.
                        datas.remove(position);
                        datas.add(position, qrAddr);
                        adapter.setList(datas);
                        adapter.notifyDataSetChanged();
                    } else {
                        QRAddr qrAddr = new QRAddr();
                        qrAddr.setCity(datas.get(position).getCity());
                        qrAddr.setArea(datas.get(position).getArea());
                        qrAddr.setVillage(datas.get(position).getVillage());
                        qrAddr.setBuilding(datas.get(position).getBuilding());
                        qrAddr.setUnit(datas.get(position).getUnit());
                        qrAddr.setQr_control(datas.get(position).getQr_control());
                        qrAddr.setQr_floor(datas.get(position).getQr_floor());
                        qrAddr.setQr_key(datas.get(position).getQr_key());
                        qrAddr.setLift_id(datas.get(position).getLift_id());
                        qrAddr.setQr_id(datas.get(position).getQr_id());
                        qrAddr.setQr_pass(datas.get(position).getQr_pass());
                        qrAddr.setQr_card(datas.get(position).getQr_card());
                        // Deselecting builds the same copy with flag 0, so a second click reverses
                        // the first.
                        qrAddr.setFlag(0);
                        qrAddr.setExtend(1);
                        datas.remove(position);
                        datas.add(position, qrAddr);
                        adapter.setList(datas);
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        });
    }

    /**
     * Value 1, which equals Activity.RESULT_FIRST_USER. Both confirm listeners pass it to
     * setResult.
     */
    public static final int RESULT = 0x0001;
}
