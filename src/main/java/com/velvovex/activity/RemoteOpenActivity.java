/*
 * Lists the door stations the signed-in phone may open remotely, and sends an open request when
 * one is tapped. init wires the views and builds the handler, then post asks the bleJuri endpoint
 * for the phone's permissions. The JURI reply is filtered into allStation, which acts as a local
 * cache. pageShow pages and searches that cache on the client, twenty rows per page, and hands the
 * result to the adapter as showStation, so pull-to-refresh, scrolling to the end and typing in the
 * search box only re-slice the cache. A tap looks up its station in showStation by position, so
 * the adapter's rows and showStation must stay the same array.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velvovex.adapter.RemoteOpenListAdapter;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.Action;
import com.velvovex.util.LogUtil;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomProgressOpenSeccess;
import com.velvovex.view.CustomWarnProgress;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class RemoteOpenActivity extends Activity {

    /**
     * Holds the activity itself, so code inside the listeners can reach it without the outer-class
     * qualifier.
     */
    private Context context=this;
    private SwipeRefreshLayout mSwipeRefreshWidget;
    private ImageView iv_back;
    private RecyclerView recyclerView;
    private RemoteOpenListAdapter adapter;
    private Handler handler;
    /**
     * Every station that passed the JURI filter; pageShow only reads it and builds showStation
     * from it.
     */
    private JSONArray allStation=new JSONArray();
    /**
     * Rows currently given to the adapter, rebuilt on each pageShow call; item click positions
     * index into this array.
     */
    private JSONArray showStation=new JSONArray();

    /**
     * Number of 20-row pages to show, counted from 1; pageShow rolls it back when it runs past the
     * cache.
     */
    private int page=1;

    private String addrId="";

    /**
     * Adapter position of the last row on screen, updated on every scroll so the idle check can
     * tell whether the end of the list is visible.
     */
    private int lastVisibleItem=0;

    private EditText et_find;
    /**
     * Current search text, matched as a substring in pageShow.
     */
    private String remark="";
    private SharedPreferences sp;
    /**
     * Created on the first open request and shown again for later ones; the REMOTEOPEN reply
     * dismisses it.
     */
    private CustomProgress remoteOpenProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_remote);
        init();

    }

    /**
     * Order matters here: the adapter must exist before setonclick registers its listener on it,
     * and the handler must exist before post passes it to the request.
     */
    private void init() {

        iv_back=(ImageView)findViewById(R.id.iv_back);
        sp=context.getSharedPreferences("qingniu",Context.MODE_PRIVATE);
        et_find=(EditText)findViewById(R.id.et_content);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.srf_list);
        mSwipeRefreshWidget.setColorSchemeColors(getResources().getColor(R.color.red), getResources().getColor(R.color.blue));
        mSwipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh only rebuilds from the cached list, and pageShow's finally block turns
                // the spinner off again within the same call.
                mSwipeRefreshWidget.setRefreshing(true);
                page=1;
                pageShow();
            }
        });
        mSwipeRefreshWidget.setProgressViewOffset(true, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));//设置刷新圆圈的位置
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(false);//每个item的大小不固定
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator()); //设置增加或删除条目的动画
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Shows one more page once scrolling stops with the last row visible; if pageShow
                // finds the new page starts past the cache, it steps page back and shows a toast.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && (lastVisibleItem )+1 == adapter.getItemCount()) {
                    mSwipeRefreshWidget.setRefreshing(true);
                    page++;
                    pageShow();
                }


            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            }
        });

         adapter=new RemoteOpenListAdapter(context);
        recyclerView.setAdapter(adapter);
         // Built on the main thread, so replies handled here can touch views directly. Any
         // exception, including a missing JSON key, is printed and the rest of that message is
         // dropped.
         handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    JSONObject object=(JSONObject)msg.obj;
                    // Only result 2 is treated as a permission list; any other result empties the
                    // cache and shows an empty list.
                    if (msg.what==Action.JURI) {
                        if (object.getInt("result") == 2) {



                            JSONArray array=object.getJSONArray("data");
                            for (int i=0;i<array.length();i++){
                                // Keeps a station when powerType is exactly "0" or contains a "2",
                                // and linkFlag is "1". For example, powerType "12" with linkFlag
                                // "1" is kept, while powerType "1", or any entry with linkFlag
                                // "0", is left out.
                                if (array.getJSONObject(i).getString("powerType").equals("0")||array.getJSONObject(i).getString("powerType").contains("2")) {
                                    if (array.getJSONObject(i).getString("linkFlag").equals("1")) {
                                        // Appends to whatever allStation already holds; the array
                                        // is only replaced in the branch for a non-2 result.
                                        allStation.put(array.getJSONObject(i));
                                    }
                                }
                            }

                            // When nothing is kept, the list is left as it was and only an error
                            // HUD is shown.
                            if(allStation.length()==0){
                                SVProgressHUD.showErrorWithStatus(context,"暂无数据");
                            }else {
                                page=1;
                                pageShow();
                            }

                        } else {

                            allStation = new JSONArray();
                            page = 1;
                            pageShow();
                        }
                    }else if(msg.what==Action.REMOTEOPEN){
                        JSONObject jsonObject=(JSONObject)msg.obj;

                        // Dismissed before the result is read, so the spinner goes away even if
                        // the reply has no result key.
                        if(remoteOpenProgress!=null) {
                            remoteOpenProgress.dismiss();
                        }
                        String info="";
                        boolean isOpenSuccess=true;

                        // Only result 1 counts as success. Results 2 and 3 both read as a timeout,
                        // and a code outside -8 to 3 is a failure with an empty message.
                        if(jsonObject.getInt("result")==3){
                            info="开门超时";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==2){
                            info="开门超时";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==1){
                            // 开启 成功
                            info="开门成功";
                        }else if(jsonObject.getInt("result")==0){
                            info="未知错误";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-1){
                            info="二维码错误";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-2){
                            info="设备离线";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-3){
                            info="用户无权限";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-4){
                            info="可用次数为0";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-5){
                            info="未到使用期";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-6){
                            info="权限超期";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-7){
                            info="次数错误";
                            isOpenSuccess=false;
                        }else if(jsonObject.getInt("result")==-8){
                            info="设备不存在";
                            isOpenSuccess=false;
                        }else {
                            isOpenSuccess=false;
                        }


                        // 开门成功

                        if (isOpenSuccess) {
                            final CustomProgressOpenSeccess remoteProgressSuccess = CustomProgressOpenSeccess.show(RemoteOpenActivity.this, "开门成功",
                                    false, null);
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (remoteProgressSuccess != null) {
                                        remoteProgressSuccess.dismiss();
                                    }
                                }
                            };
                            Timer timer = new Timer();
                            timer.schedule(task, 1000);
                        }else {
                            final CustomWarnProgress customWarnProgress=CustomWarnProgress.show(RemoteOpenActivity.this,info,false,null);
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
                        }

                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        post();
        setonclick();
    }

    /**
     * Rebuilds showStation from allStation for the current page and search text, then hands it to
     * the adapter. The finally block stops the refresh spinner on every path, including a rejected
     * page and an exception.
     */
    private void pageShow() {
        try {
            // Page 1 is always shown; a later page is allowed while its first index is below the
            // cache size. With 45 entries, page 3 passes (40 < 45) and page 4 fails (60 > 45).
            // With exactly 40 entries, page 3 fails and the page stays at 2.
            if(page==1||page*20-20<allStation.length()) {
                int limit = page * 20;
                showStation=new JSONArray();

                for (int i=0;i<allStation.length();i++) {

                    // The cap counts the rows shown, so a search term still finds entries
                    // past the first page*20.
                    if(limit==showStation.length()){
                        break;
                    }
                    // A station is shown when the search text appears in any one of its village,
                    // unit or building strings. For example, remark "3" matches a row whose unit
                    // is "13" even if its village and building lack a "3".
                    if(!allStation.getJSONObject(i).getString("village").contains(remark)&&!allStation.getJSONObject(i).getString("unit").contains(remark)&&!allStation.getJSONObject(i).getString("building").contains(remark)){
                        continue;
                    }

                    showStation.put(allStation.getJSONObject(i));
                }
                adapter.setData(showStation);
                adapter.notifyDataSetChanged();
            }else {
                // Undoes the increment made by the scroll listener, so the next scroll to the end
                // asks for the same page again.
                page--;
                Toast.makeText(context,"没有更多了",Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            mSwipeRefreshWidget.setRefreshing(false);
        }
    }

    /**
     * Asks for the stations this phone may use; the reply arrives at the handler under
     * Action.JURI.
     */
    private void post() {

        try {

            JSONObject object=new JSONObject();

            object.put("phone", UserUtil.getPhones(context));
            LogUtil.log(object+">>>>");
            VolleyNet.newLoadRequest(this, handler, object, Action.JURI,"bleJuri");

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private void setonclick() {

        adapter.setItemListener(new RecyclerViewItemListener() {
            @Override
            public void OnItemClickListener(int position) {

                try {

                    // A station whose link is "0" is refused locally with a toast, and no request
                    // is sent. The JURI filter checked linkFlag, a different key, so such rows can
                    // still be listed.
                    if (showStation.getJSONObject(position).getString("link").equals("0")){
                        Toast.makeText(context, "设备离线", Toast.LENGTH_LONG).show();
                    }else {

                        JSONObject object = new JSONObject();
                        object.put("phone", UserUtil.getPhones(context));
                        // The station's addrId is sent as id, and the reply is handled in the
                        // REMOTEOPEN branch of the handler.
                        object.put("id", showStation.getJSONObject(position).getString("addrId"));
                        VolleyNet.newLoadRequest(context, handler, object, Action.REMOTEOPEN, "remote_open_door");

                        // The dialog is shown after the request is queued; the reply is handled on
                        // the main thread only after this listener returns, so it finds
                        // remoteOpenProgress already set.
                        if (remoteOpenProgress != null) {
                            remoteOpenProgress.show();
                        } else {
                            remoteOpenProgress = CustomProgress.show(context, "正在开门", false, null);
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            }

        });

        et_find.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke resets to page 1 and filters the whole cache again.
                remark=s.toString();
                page = 1;
                pageShow();
            }
        });

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoteOpenActivity.this.finish();
            }
        });


    }
}
