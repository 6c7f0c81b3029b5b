/*
 * Loads address rows from the server, groups them by device ID under header rows, and lets the
 * user pick rows to return to the hosting activity. init does all the wiring: it sets up the
 * RecyclerView with QRdAddrAdapter and registers the finish button. It then creates a Handler that
 * parses the reply to the request sent right after it, and registers a row click listener. Two
 * lists are kept. datas is what the adapter shows, and its groups can be collapsed. datalist keeps
 * every parsed row, so collapsed rows can be put back and the full selection can be returned.
 * Selection toggles replace the row object in both lists so they stay in step.
 */
package com.velvovex.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.velvovex.adapter.QRdAddrAdapter;
import com.velvovex.domain.QRAddr;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.DividerItemDecoration;
import com.velvovex.util.LogUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgressGongGao;
import com.velvovex.view.CustomWarnProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class FragmentQrd extends Fragment{
    private RecyclerView rv_addr;
    private QRdAddrAdapter adapter;
    private SharedPreferences sp;
    private JSONArray addrs = new JSONArray();
    /**
     * Rows the adapter shows: each device group is a header row (extend 0 or 2) followed by its
     * address rows (extend 1); collapsing a header removes its rows from here only.
     */
    private ArrayList<QRAddr> datas = new ArrayList<>();
    /**
     * Indexes into the server's data array that have already become rows, so entries sharing a
     * device ID are grouped once, under the first of them; it holds boxed Integers, which
     * list.contains(i) matches through autoboxing.
     */
    private ArrayList<Object> list = new ArrayList<>();
    private Context context;
    private Handler handler;
    private FrameLayout fl_finish;
    private View view;
    /**
     * Result code handed to setResult when the selection is accepted.
     */
    public static final int RESULT = 0x01;
    /**
     * Every row parsed from the reply, headers included, in parse order; the finish button returns
     * it and expanding a header restores rows from it.
     */
    private ArrayList<QRAddr> datalist = new ArrayList<>();
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_select_qr_addrd, container, false);
        context = getContext();

        // init reads view and context, so both must be set before it runs.
        init();

        return view;
    }

    /**
     * Builds the list UI and starts loading; the handler is created before the request is sent so
     * the reply has a receiver, and the adapter exists before the item listener is attached to it.
     */
    public void init(){
        fl_finish = (FrameLayout) view.findViewById(R.id.fl_finish);
        rv_addr = (RecyclerView) view.findViewById(R.id.rv_addr);
        adapter = new QRdAddrAdapter(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_addr.setLayoutManager(linearLayoutManager);
        rv_addr.setHasFixedSize(false);
        rv_addr.setItemAnimator(new DefaultItemAnimator());
        rv_addr.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        rv_addr.setAdapter(adapter);

        // Checks the selection and, if it passes, hands it back to the host activity.
        fl_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // qrIds collects distinct device IDs among selected rows, skipping "000000".
                // selectedCount counts every selected row. Header rows are always built with flag
                // 0, so only address rows count.
                List<String> villages = new ArrayList<String>();
                List<String> qrIds = new ArrayList<String>();
                List<QRAddr> qlist = new ArrayList<QRAddr>();
                int selectedCount= 0;
                for (QRAddr item : datalist) {
                    if(!villages.contains(item.getCity() + item.getArea() + item.getVillage()) && (item.getFlag() == 1)
                            && !item.getQr_control().equals("000000")) {
                        villages.add(item.getCity() + item.getArea() + item.getVillage());
                    }
                    if(!qrIds.contains(item.getQr_control()) && (item.getFlag() == 1)
                            && !item.getQr_control().equals("000000")) {
                        qrIds.add(item.getQr_control());
                    }
                    if(item.getFlag() == 1){
                        selectedCount = selectedCount+1;
                    }
                }

                // With nothing selected a notice appears, and a Timer dismisses it after 1000 ms.
                if(selectedCount == 0){
                    final CustomProgressGongGao cpwp = CustomProgressGongGao.show(context,"最少选择一个门",false,null);
                    TimerTask task = new TimerTask(){
                        @Override
                        public void run() {
                            if(cpwp != null){
                                cpwp.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                }
                else if(qrIds.size() > 4){
                    final CustomProgressGongGao cpwp = CustomProgressGongGao.show(context,"最多只能选择四个分区",false,null);
                    TimerTask task = new TimerTask(){
                        @Override
                        public void run() {
                            if(cpwp != null){
                                cpwp.dismiss();
                            }
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                }
                else{

                    // The whole datalist is returned, headers and unselected rows included, so the
                    // receiver has to pick the rows whose flag is 1; type is sent as the string
                    // "2". Casting context to FragmentActivity requires the fragment to be
                    // attached to a FragmentActivity host.
                    Intent intent = new Intent();
                    intent.putExtra("data", datalist);
                    intent.putExtra("type", "2");
                    ((FragmentActivity) context).setResult(RESULT, intent);
                    ((FragmentActivity) context).finish();
                }

            }
        });

        // Only messages whose what is Action.JURI are handled; msg.obj must be a JSONObject with
        // an int result, otherwise the catch below shows the failure toast.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    switch (msg.what) {
                        case Action.JURI:
                            JSONObject jo = (JSONObject) msg.obj;
                            LogUtil.log(">>>>" + jo);
                            int result = jo.getInt("result");
                            // A result of 2 is the success path, and data holds one entry per
                            // address.
                            if (result == 2) {
                                JSONArray ja = jo.getJSONArray("data");
                                for (int i = 0; i < ja.length(); i++) {
                                    // An entry starts a new group only when powerType is "0" or
                                    // contains "3", type is 13, 14, 15 or 16, its index was not
                                    // already taken into an earlier group, and deviceId is not
                                    // "000000".
                                    if((ja.getJSONObject(i).getString("powerType").equals("0") || ja.getJSONObject(i).getString("powerType").contains("3"))
                                            && (ja.getJSONObject(i).getString("type").equals("13") || ja.getJSONObject(i).getString("type").equals("15")
                                            || ja.getJSONObject(i).getString("type").equals("16") || ja.getJSONObject(i).getString("type").equals("14"))
                                            && !list.contains(i) && !"000000".equals(ja.getJSONObject(i).getString("deviceId"))) {
                                        list.add(i);
                                        QRAddr header = new QRAddr();
                                        header.setQr_control(ja.getJSONObject(i).getString("deviceId"));
                                        header.setCity(ja.getJSONObject(i).getString("city"));
                                        header.setArea(ja.getJSONObject(i).getString("area"));
                                        header.setVillage(ja.getJSONObject(i).getString("village"));
                                        header.setFlag(0);
                                        // Only a group built from entry 0 gets extend 2, and later
                                        // headers get 0; the click listener treats both as
                                        // headers, since address rows use 1.
                                        if(i == 0){
                                            header.setExtend(2);
                                        }else{
                                            header.setExtend(0);
                                        }
                                        datas.add(header);

                                        // The entry that started the group becomes its first
                                        // address row, unselected (flag 0).
                                        QRAddr addr = new QRAddr();
                                        addr.setCity(ja.getJSONObject(i).getString("city"));
                                        addr.setArea(ja.getJSONObject(i).getString("area"));
                                        addr.setVillage(ja.getJSONObject(i).getString("village"));
                                        addr.setBuilding(ja.getJSONObject(i).getString("building"));
                                        addr.setUnit(ja.getJSONObject(i).getString("unit"));
                                        addr.setQr_control(ja.getJSONObject(i).getString("deviceId"));
                                        addr.setQr_floor(ja.getJSONObject(i).getString("liftFloor"));
                                        addr.setQr_key(ja.getJSONObject(i).getString("deviceKey"));
                                        addr.setQr_id(ja.getJSONObject(i).getInt("qrId"));
                                        addr.setLift_id(ja.getJSONObject(i).getString("deviceId"));
                                        addr.setQr_pass("88888888");
                                        addr.setQr_card(ja.getJSONObject(i).getString("card"));
                                        addr.setFlag(0);
                                        addr.setExtend(1);
                                        datas.add(addr);
                                        // Every later entry with the same deviceId joins this
                                        // group and has its index recorded, so the outer loop
                                        // skips it. These later entries are not checked against
                                        // the powerType and type filter. Entries A (device X), B
                                        // (device Y) and C (device X), all passing the filter,
                                        // give header X, A, C, header Y, B.
                                        for (int j = i+1; j < ja.length(); j++) {
                                            if(ja.getJSONObject(j).getString("deviceId").equals(ja.getJSONObject(i).getString("deviceId"))){
                                                list.add(j);

                                                QRAddr another = new QRAddr();
                                                another.setCity(ja.getJSONObject(j).getString("city"));
                                                another.setArea(ja.getJSONObject(j).getString("area"));
                                                another.setVillage(ja.getJSONObject(j).getString("village"));
                                                another.setBuilding(ja.getJSONObject(j).getString("building"));
                                                another.setUnit(ja.getJSONObject(j).getString("unit"));
                                                another.setQr_control(ja.getJSONObject(j).getString("deviceId"));
                                                another.setQr_floor(ja.getJSONObject(j).getString("liftFloor"));
                                                another.setQr_key(ja.getJSONObject(j).getString("deviceKey"));
                                                another.setQr_id(ja.getJSONObject(j).getInt("qrId"));
                                                another.setLift_id(ja.getJSONObject(i).getString("deviceId"));
                                                another.setQr_pass("88888888");
                                                another.setQr_card(ja.getJSONObject(j).getString("card"));
                                                another.setFlag(0);
                                                another.setExtend(1);
                                                datas.add(another);
                                            }
                                        }
                                    }
                                }
                                // When nothing passes the filter, a no-permission toast is shown,
                                // and the empty list still goes to the adapter below.
                                if(datas.isEmpty()){
                                    Toast.makeText(context, "无动态二维码权限", Toast.LENGTH_LONG).show();
                                }
                                // datalist receives the same objects as datas, and later toggles
                                // replace entries in both lists rather than editing them. If a
                                // parse step above throws, this copy and the adapter update are
                                // skipped, while rows already added to datas stay there.
                                for (int p = 0; p < datas.size(); p++) {
                                    datalist.add(datas.get(p));
                                }
                                adapter.setList(datas);
                                adapter.notifyDataSetChanged();
                            }else{
                                // Action.NETERRER marks a network failure and gets a warning
                                // dismissed after 800 ms; any other result besides 2 gets a toast.
                                if(Action.NETERRER == ((JSONObject) msg.obj).getInt("result")){
                                    final CustomWarnProgress cpwp = CustomWarnProgress.show(FragmentQrd.this.context,"网络连接失败",true,null);
                                    TimerTask task = new TimerTask(){
                                        @Override
                                        public void run() {
                                            if(cpwp != null){
                                                cpwp.dismiss();
                                            }
                                        }
                                    };
                                    Timer timer = new Timer();
                                    timer.schedule(task, 800);
                                }else{
                                    Toast.makeText(context,"获取失败请联系物业",Toast.LENGTH_SHORT).show();
                                }
                            }
                            break;
                    }
                }catch(Exception e){
                    Toast.makeText(context,"获取失败请联系物业",Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The phone number is the only request field; Action.JURI is passed as the code the
        // handler switches on.
        try {
            JSONObject jo = new JSONObject();
            jo.put("phone", UserUtil.getPhones(context));//客户的电话
            VolleyNet.newLoadRequest(context, handler,  jo, Action.JURI, "bleJuri");
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Tapping an address row toggles its selection; tapping a header collapses or expands its
        // group.
        adapter.setItemListener(new RecyclerViewItemListener() {
            @Override
            public void OnItemClickListener(int position) {
                // extend 1 marks an address row; any other value is a header.
                if(datas.get(position).getExtend() == 1){
                    if(datas.get(position).getFlag() == 0){
                        // A fresh copy with flag 1 replaces the row in datas. The datalist entry
                        // with the same device ID and qrId is then replaced too, so the selection
                        // survives collapsing and is what the finish button returns. The return
                        // ends the listener at the first match.
                        QRAddr addra = new QRAddr();
                        addra.setCity(datas.get(position).getCity());
                        addra.setArea(datas.get(position).getArea());
                        addra.setVillage(datas.get(position).getVillage());
                        addra.setBuilding(datas.get(position).getBuilding());
                        addra.setUnit(datas.get(position).getUnit());
                        addra.setQr_control(datas.get(position).getQr_control());
                        addra.setQr_floor(datas.get(position).getQr_floor());
                        addra.setQr_key(datas.get(position).getQr_key());
                        addra.setQr_id(datas.get(position).getQr_id());
                        addra.setQr_pass(datas.get(position).getQr_pass());
                        addra.setLift_id(datas.get(position).getLift_id());
                        addra.setQr_card(datas.get(position).getQr_card());
                        addra.setFlag(1);
                        addra.setExtend(1);
                        datas.remove(position);
                        datas.add(position, addra);
                        adapter.setList(datas);
                        adapter.notifyDataSetChanged();
                        for (int j = 0; j < datalist.size(); j++) {
                            if (datalist.get(j).getQr_control().equals(addra.getQr_control())
                                    && datalist.get(j).getQr_id() == addra.getQr_id()) {
                                datalist.remove(j);
                                datalist.add(j, addra);
                                return;
                            }
                        }
                    }else{
                        // Same steps with flag 0, which deselects the row.
                        QRAddr addra = new QRAddr();
                        addra.setCity(datas.get(position).getCity());
                        addra.setArea(datas.get(position).getArea());
                        addra.setVillage(datas.get(position).getVillage());
                        addra.setBuilding(datas.get(position).getBuilding());
                        addra.setUnit(datas.get(position).getUnit());
                        addra.setQr_control(datas.get(position).getQr_control());
                        addra.setQr_floor(datas.get(position).getQr_floor());
                        addra.setQr_key(datas.get(position).getQr_key());
                        addra.setLift_id(datas.get(position).getLift_id());
                        addra.setQr_id(datas.get(position).getQr_id());
                        addra.setQr_pass(datas.get(position).getQr_pass());
                        addra.setQr_card(datas.get(position).getQr_card());
                        addra.setFlag(0);
                        addra.setExtend(1);
                        datas.remove(position);
                        datas.add(position, addra);
                        adapter.setList(datas);
                        adapter.notifyDataSetChanged();
                        for (int j = 0; j < datalist.size(); j++) {
                            if (datalist.get(j).getQr_control().equals(addra.getQr_control())
                                    && datalist.get(j).getQr_id() == addra.getQr_id()) {
                                datalist.remove(j);
                                datalist.add(j, addra);
                                return;
                            }
                        }
                    }
                }else{
                    // Qrextend 1 on a header means the tap collapses the group, and any other
                    // value expands it. The header is rebuilt with the opposite Qrextend, copying
                    // only the fields headers are created with.
                    if(datas.get(position).getQrextend() == 1) {
                        QRAddr addr = new QRAddr();
                        addr.setQr_control(datas.get(position).getQr_control());
                        addr.setCity(datas.get(position).getCity());
                        addr.setArea(datas.get(position).getArea());
                        addr.setVillage(datas.get(position).getVillage());
                        addr.setExtend(datas.get(position).getExtend());//地址段落
                        addr.setFlag(0);
                        addr.setQrextend(0);
                        datas.remove(position);
                        datas.add(position, addr);
                        // Rows after the header sharing its device ID are counted, then removed at
                        // position + 1 once per count. Each device ID has one header, with its
                        // rows directly after it, so they form one block. A header at 3 with two
                        // rows gives count 2 and two removals at index 4.
                        int count = 0;
                        for(int j = position + 1; j < datas.size(); j++){
                            if(datas.get(j).getQr_control().equals(datas.get(position).getQr_control())){
                                count ++;
                            }
                        }
                        for (int i = 0; i < count; i++) {
                            datas.remove(position+1);
                        }
                        adapter.notifyItemRangeRemoved(position + 1, count);
                        adapter.setList(datas);
                        adapter.notifyItemRangeChanged(position ,count);
                    }else{
                        QRAddr addra = new QRAddr();
                        addra.setQr_control(datas.get(position).getQr_control());
                        addra.setExtend(datas.get(position).getExtend());//地址段落
                        addra.setCity(datas.get(position).getCity());
                        addra.setArea(datas.get(position).getArea());
                        addra.setVillage(datas.get(position).getVillage());
                        addra.setFlag(0);
                        addra.setQrextend(1);
                        datas.remove(position);
                        datas.add(position, addra);
                        int count = 0;
                        // datalist is walked backward and each matching address row is inserted at
                        // position + 1, which restores the original order. Rows A then C are
                        // inserted as C first, then A in front of it, giving A, C. These are the
                        // datalist objects, so they carry the current flags.
                        for (int j = datalist.size()-1; j >= 0; j--) {
                            if(datalist.get(j).getExtend() == 1){
                                if(datalist.get(j).getQr_control().equals(addra.getQr_control())){
                                    count ++;
                                    datas.add(position + 1, datalist.get(j));
                                }
                            }
                        }
                        // The adapter is told about the inserted block, then given the list and
                        // asked to refresh from the header onward.
                        adapter.notifyItemRangeInserted(position + 1, count);
                        adapter.setList(datas);
                        adapter.notifyItemRangeChanged(position, count);
                    }
                }

            }
        });

    }


}
