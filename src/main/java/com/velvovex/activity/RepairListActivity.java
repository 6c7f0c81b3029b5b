/*
 * Shows the repair reports for the user's community, taken from the saved address, as a
 * server-paged list with pull-to-refresh and load-more. Every request carries city, area, village
 * and page. The action passed last to loadRequestAction selects the handler branch for the reply,
 * so refreshes, appended pages and a comment result are each handled separately from the first
 * load. page holds the next page to ask for: a fresh first page sets it to 2, and each appended
 * page moves it on by one. onCreate registers this activity as AddRepairPhoneActivity's finish
 * callback, so a call to fnish from there reloads page 1.
 */
package com.velvovex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.RepairAdapter;
import com.velvovex.domain.UserAddr;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserAddrUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

/**
 * 报修列表页
 */
@SuppressLint({"HandlerLeak", "InflateParams"})
public class RepairListActivity extends Activity implements AddRepairPhoneActivity.AddFinsh{
    private ImageView iv_add, tv_back;
    private TextView tv_village;
    // City, area and village from the saved address; set once in init and sent with every list
    // request.
    private String city,area,village;
    
    private RecyclerView recyclerView;
    private RepairAdapter adapter;
    // Rows the adapter shows; replaced by a first page and appended to by later pages.
    private JSONArray data = new JSONArray();
    private SwipeRefreshLayout swipeRefreshLayout;
    // Page number the next request uses; it starts at 1 for the first load.
    private int page=1;

    // Loading dialog shown by postData and dismissed only in the REPAIRLIST branch of the handler.
    private CustomProgress customProgress;

    // Static, so a single holder is shared by every instance and stays set until setGetHeight
    // replaces it.
    public static   GetHeight getHeight;

    private DisplayMetrics displayMetrics;
    private Handler handler;
    // Adapter position of the last row on screen, kept current by onScrolled.
    private int lastVisibleItem = 0;

    // Root view inflated in onCreate and passed to the adapter.
    private View view;

    public static GetHeight getGetHeight() {
        return getHeight;
    }

    public static void setGetHeight(GetHeight getHeight) {
        RepairListActivity.getHeight = getHeight;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        // Inflating here, rather than passing the layout id, keeps a reference to the root view
        // for the adapter built in init.
        view = LayoutInflater.from(this).inflate(R.layout.repair_list,
                null);
        setContentView(view);

        // init must run first, because postData reads the address fields it fills and needs the
        // handler it builds.
        init();
        postData();
        // Registers this instance with AddRepairPhoneActivity, which can later call fnish on it.
        AddRepairPhoneActivity.setAddFinsh(this);

        MyApp.getInstance().addActivity(this);



    }



    private void init() {

        // Filled with the default display's size in pixels.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        UserAddr addr=UserAddrUtil.addr(this);

        city=addr.getCity();
        area=addr.getArea();
        village=addr.getVillage();
        tv_back = (ImageView)findViewById(R.id.iv_back);

        tv_village = (TextView)findViewById(R.id.tv_title);
        tv_village.setText(village);
        iv_add = (ImageView)findViewById(R.id.iv_add);
        // Branches on msg.what. In every branch, result 0 means there is nothing to show and
        // Action.NETERRER shows a network-failure warning that closes after 800 ms. An exception,
        // such as a missing key, is printed and the rest of that branch is skipped.
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // First load from postData. The dialog is dismissed on every result, but this
                    // branch never touches the refresh spinner.
                    if(msg.what==Action.REPAIRLIST){
                        if (customProgress != null) {
                            customProgress.dismiss();
                        }

                        if(((JSONObject)msg.obj).getInt("result")==0){
                            Toast.makeText(RepairListActivity.this, "该小区暂无报修", Toast.LENGTH_SHORT).show();
                        }else  if(Action.NETERRER==((JSONObject)msg.obj).getInt("result")){
                            final CustomWarnProgress customWarnProgress=CustomWarnProgress.show(RepairListActivity.this,"网络连接失败", true, null);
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
                        }else {
                            data=((JSONObject)msg.obj).getJSONArray("data");
                            adapter.setData(data);
                            adapter.notifyDataSetChanged();
                            // Page 1 is now loaded, so the next load-more asks for page 2.
                            page = 2;
                        }
                    }else if(msg.what==Action.REFRESH)
                    {
                        if(((JSONObject)msg.obj).getInt("result")==0){
                            Toast.makeText(RepairListActivity.this, "该小区暂无报修", Toast.LENGTH_SHORT).show();
                        }else  if(Action.NETERRER==((JSONObject)msg.obj).getInt("result")){
                            final CustomWarnProgress customWarnProgress=CustomWarnProgress.show(RepairListActivity.this,"网络连接失败", true, null);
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
                        }else {
                            // Refresh replaces the whole list with page 1, so rows appended by
                            // earlier loads are dropped.
                            data = new JSONArray();
                            data=((JSONObject)msg.obj).getJSONArray("data");
                            adapter.setData(data);
                            adapter.notifyDataSetChanged();
                            page = 2;
                        }
                        // Stops the spinner for every result code, but not when the branch throws,
                        // because this call is inside the try.
                        swipeRefreshLayout.setRefreshing(false);
                    }else if(msg.what==Action.LOAD)
                    {
                        if(((JSONObject)msg.obj).getInt("result")==0){
                            Toast.makeText(RepairListActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
                        }else  if(Action.NETERRER==((JSONObject)msg.obj).getInt("result")){
                            final CustomWarnProgress customWarnProgress=CustomWarnProgress.show(RepairListActivity.this,"网络连接失败", true, null);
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
                        }else {
                            JSONArray array=((JSONObject)msg.obj).getJSONArray("data");

                            for(int i=0;i<array.length();i++){
                                // Appends to data in place, so rows from earlier pages stay ahead
                                // of the new ones.
                                data.put(array.getJSONObject(i));
                            }
                            adapter.setData(data);
                            adapter.notifyDataSetChanged();
                            // page advances only here; after "no more" (0) or a network failure
                            // (202) the same page is asked for again.
                            page++;
                        }
                        // Clearing the spinner also re-enables load-more, which the scroll
                        // listener blocks while the spinner is showing.
                        swipeRefreshLayout.setRefreshing(false);
                    }else if(msg.what==Action.REPAIRCOMMENT){
                        if(((JSONObject)msg.obj).getInt("result")==0){
                            Toast.makeText(RepairListActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
                        }else  if(Action.NETERRER==((JSONObject)msg.obj).getInt("result")){
                            final CustomWarnProgress customWarnProgress=CustomWarnProgress.show(RepairListActivity.this,"网络连接失败", true, null);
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
                        }else {
                            page=1;
                            JSONObject object=new JSONObject();
                            object.put("city",city);
                            object.put("area",area);
                            object.put("village",village);
                            object.put("page",page);
                            VolleyNet.loadRequestAction(RepairListActivity.this,handler,object,Action.REPAIRLIST,Action.REFRESH);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.srf_list);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.dark_red), getResources().getColor(R.color.blues));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // Pull-to-refresh asks for page 1 under REFRESH; if building the JSON fails, the
            // request is still sent with whatever keys were already added.
            @Override
            public void onRefresh() {

                page=1;
                JSONObject object=new JSONObject();
                try {
                    object.put("city",city);
                    object.put("area",area);
                    object.put("village",village);
                    object.put("page",page);
                }catch (Exception e){
                    e.printStackTrace();
                }
                VolleyNet.loadRequestAction(RepairListActivity.this,handler,object,Action.REPAIRLIST,Action.REFRESH);
            }
        });
        // The adapter receives this handler and the root view; no request in this class asks for
        // REPAIRCOMMENT.
        adapter=new RepairAdapter(this,view,handler);
        recyclerView=(RecyclerView)findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(false);//每个item的大小不固定
        final LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator()); //设置增加或删除条目的动画
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Requests the current page when scrolling stops on the last row, unless the
                // spinner shows that a request is still on its way. The 1002 reply appends it and
                // moves page forward.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem )+1 == adapter.getItemCount() && !swipeRefreshLayout.isRefreshing()) {
                    JSONObject object=new JSONObject();
                    try{
                        object.put("city",city);
                        object.put("area",area);
                        object.put("village",village);
                        object.put("page",page);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    VolleyNet.loadRequestAction(RepairListActivity.this,handler,object,Action.REPAIRLIST,Action.LOAD);
                    // Turning the spinner on after sending marks the request as in flight, so the
                    // isRefreshing test above blocks a second load until the LOAD reply turns it
                    // off.
                    swipeRefreshLayout.setRefreshing(true);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

            }
        });



        setClick();
    }

    private void setClick() {
        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();

                // Opens the add-report screen; AddRepairPhoneActivity already holds this activity
                // as its finish callback from onCreate.
                RepairListActivity.this.startActivity(intent.setClass(RepairListActivity.this,AddRepairPhoneActivity.class));
            }
        });
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RepairListActivity.this.finish();
            }
        });
    }



    // Sends the first-page request under the plain REPAIRLIST action, then shows the loading
    // dialog. The reply is handled on the main thread only after onCreate returns, so the dialog
    // exists by the time it is dismissed.
    private void postData() {
        JSONObject object=new JSONObject();
        try{
            object.put("city",city);
            object.put("area",area);
            object.put("village",village);
            object.put("page",page);
            VolleyNet.loadRequest(this,handler,object,Action.REPAIRLIST);
        }catch (Exception e){
            e.printStackTrace();
        }
        customProgress = CustomProgress.show(this, "正在加载中", true, null);

    }

    @Override
    public void fnish() {
        page=1;
        JSONObject object=new JSONObject();
        try{
            object.put("city",city);
            object.put("area",area);
            object.put("village",village);
            object.put("page",page);
        }catch (Exception e){
            e.printStackTrace();
        }
        VolleyNet.loadRequestAction(this,handler,object,Action.REPAIRLIST,Action.REFRESH);

    }

    // Callback taking a single height value; a holder is kept in the static getHeight field.
    public interface  GetHeight{
        public void height(int height);

    }
}
