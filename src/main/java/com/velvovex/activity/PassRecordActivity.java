/*
 * Shows locally stored pass records in a RecyclerView, 20 at a time, with pull-to-refresh going
 * back to the first 20 and scrolling to the end adding 20 more. One Handler built in init carries
 * all events: the adapter sends what 101 with a record id to open the delete prompt, the network
 * reply comes back as DELETEPASSCODE, and the swipe and scroll listeners send 3 and 2. A delete
 * sends the id to the server. Only a result of 1 removes the local row and reloads the list. init
 * must run before either refresh method, because both use the adapter and swipe layout it creates.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.RecordPassAdapter;
import com.velvovex.db.impl.PassNumDaoImpl;
import com.velvovex.net.VolleyNet;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.Action;
import com.velvovex.util.LogUtil;
import com.velvovex.util.StatusBarUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import velvovex.com.qingniu.R;

public class PassRecordActivity extends Activity {

    public static final String TAG = "baseTest";
    private Context context;
    private RecyclerView recyclerView;
    private RecordPassAdapter adapter;
    private Handler handler;
    /**
     * How many 20-record pages are on screen. downRefresh sets it back to 1, and upRefresh raises
     * it only when more records remain.
     */
    private int page = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int num = 0;
    private ImageView iv_back;
    private TextView tv_device;
    private TextView tv_test_num;
    /**
     * Last visible adapter position, updated in onScrolled and read when scrolling stops to decide
     * whether to load more.
     */
    private int lastVisibleItem = 0;
    private TextView tv_data_fail;
    private TextView tv_link;
    private TextView tv_test;
    private TextView tv_service;
    private TextView tv_clean;
    private boolean flag = false;
    private TextView tv_success_num;
    private TextView tv_fail_num;
    private TextView tv_allNum;
    private TextView tv_success_probability;
    /**
     * Set from a what 101 message before the dialog opens. It is sent to the server and, on
     * success, also removed from the local DAO.
     */
    private String deleteId;
    private Date date;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.barNot(this);
        setContentView(R.layout.activity_pass_record);
        context = this;
        // Runs before onclick and downRefresh, which use the views, handler and adapter assigned
        // here.
        init();
        onclick();
        downRefresh();
    }



    /*
    * 删除时的弹窗
    * */
    private void deleteShow() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("删除提示");
        builder.setMessage("是否要删除密码");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    SVProgressHUD.showWithStatus(context, "密码删除中");
                    getSharedPreferences("qingniu", Context.MODE_PRIVATE);
                    JSONObject jsonObject = new JSONObject();
                    // The request body holds only the id. The reply arrives on handler with what
                    // equal to DELETEPASSCODE, where the progress HUD is dismissed.
                    jsonObject.put("id", deleteId);
                    LogUtil.log(jsonObject + ">>>>");
                    VolleyNet.newLoadRequest(context, handler, jsonObject, Action.DELETEPASSCODE, "deleteNumPass");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    private void init(){
        // Created in onCreate on the main thread, so this Handler uses the main looper and every
        // branch below may update views and show toasts.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                JSONObject jsonObject = (JSONObject) msg.obj;
                LogUtil.log(jsonObject+"::::"+msg.what);
                try {
                    if (msg.what == 101) {
                        // The adapter was given this handler and sends what 101 with a JSON object
                        // whose "id" picks the record to delete.
                        deleteId = jsonObject.getString("id");
                        deleteShow();
                    } else if (msg.what == Action.DELETEPASSCODE) {
                        if (SVProgressHUD.isShowing(context)) {
                            SVProgressHUD.dismiss(context);
                        }
                        // Result 0 shows "device offline", -1 shows "unknown error" and 1 means
                        // success. Any other value only dismisses the progress HUD.
                        if (jsonObject.getInt("result") == 0) {
                            Toast.makeText(context,"设备离线",Toast.LENGTH_LONG).show();
                        } else if (jsonObject.getInt("result") == -1) {
                            Toast.makeText(context,"未知错误",Toast.LENGTH_LONG).show();
                        } else if (jsonObject.getInt("result") == 1) {
                            Toast.makeText(context,"删除成功",Toast.LENGTH_LONG).show();
                            PassNumDaoImpl passNumDao = new PassNumDaoImpl(context);
                            // The local row is deleted only after the server confirms. downRefresh
                            // then reloads from page 1, so the removed record is no longer listed.
                            passNumDao.deleteId(deleteId);
                            downRefresh();
                        }
                    } else if (msg.what == 2) {
                        upRefresh();
                    } else if (msg.what == 3) {
                        downRefresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        iv_back = findViewById(R.id.iv_back);
        tv_test_num = findViewById(R.id.tv_test_num);
        tv_device = findViewById(R.id.tv_device);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        swipeRefreshLayout = findViewById(R.id.srf_list);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.dark_red), getResources().getColor(R.color.blues));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Goes through the handler as message 3 rather than calling downRefresh directly,
                // the same path as the other refresh triggers.
                handler.sendEmptyMessage(3);
            }
        });
        adapter = new RecordPassAdapter(this,handler);
        recyclerView = findViewById(R.id.rv_list);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when scrolling stops on the final item. For example, with 20 items
                // and lastVisibleItem 19, 19 + 1 == 20 sends message 2 to load the next page.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount()) {
                    handler.sendEmptyMessage(2);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void onclick(){
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

//    --------------------------------------------------------------上拉刷新
    public void upRefresh() {
        try {
            swipeRefreshLayout.setRefreshing(true);
            PassNumDaoImpl passNumDao = new PassNumDaoImpl(context);
            List all = passNumDao.getAllNumPass();
            LogUtil.log("记录数："+all.size());
            // Targets one page beyond the current one: with page 1, i is 40.
            int i = (page + 1) * 20;
            List passRecordBeans = new ArrayList<>();
            // If i covers the whole list, every record is copied. Otherwise the loop copies the
            // first i and stops at index i - 1. For example, with 55 records and page 1, i is 40,
            // so 40 are copied.
            for (int j = 0; j < all.size(); j++) {
                if (i >= all.size()) {
                    passRecordBeans.add(all.get(j));
                } else if (j + 1 == i) {
                    passRecordBeans.add(all.get(j));
                    break;
                } else {
                    passRecordBeans.add(all.get(j));
                }
            }
            // With 55 records, the first call (i 40) raises page to 2. The next call has i 60 ≥
            // 55, so it copies all 55 and shows "reached the bottom". With exactly 40 records, i
            // equals the size, so everything is shown and page stays the same.
            if (all.size() <= 20) {
                Toast.makeText(context,"到底了",Toast.LENGTH_LONG).show();
            } else if (i < all.size())
            {
                page++;
            } else {
                Toast.makeText(context,"到底了",Toast.LENGTH_LONG).show();
            }
            LogUtil.log(passRecordBeans.size()+"::::");
            // The adapter's data is replaced by a new list holding the first records, not appended
            // to, so each refresh rebuilds the visible list from the DAO.
            adapter.setData(passRecordBeans);
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downRefresh() {
        try {
            // Resetting page first makes i equal 20, so this always shows the first 20 records, or
            // every record if there are fewer, for example all 7 of 7.
            page = 1;
            swipeRefreshLayout.setRefreshing(true);
            PassNumDaoImpl passNumDao = new PassNumDaoImpl(context);
            List all = passNumDao.getAllNumPass();
            LogUtil.log("记录数："+all.size());
            int i = page * 20;
            List passRecordBeans = new ArrayList<>();
            for (int j = 0; j < all.size(); j++) {
                if (i >= all.size()) {
                    passRecordBeans.add(all.get(j));
                } else if (j + 1 == i) {
                    passRecordBeans.add(all.get(j));
                    break;
                } else {
                    passRecordBeans.add(all.get(j));
                }
            }
            LogUtil.log(passRecordBeans.size()+"::::");
            adapter.setData(passRecordBeans);
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
