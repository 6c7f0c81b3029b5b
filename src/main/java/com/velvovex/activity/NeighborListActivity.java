/*
 * Shows a paged list of neighbourhood posts for the user's city, area and village. Each request
 * goes out through VolleyNet, and every reply comes back through one Handler that branches on the
 * message type. postData loads the first page under a progress dialog. Pull-to-refresh, the fnish
 * callback and a successful NEIGHBORCOMMENT reply each reload page 1 as REFRESH. Stopping at the
 * bottom of the list requests the current page as LOAD, which appends to the rows already shown.
 * The page counter is shared by all these paths, and the handler must exist before the adapter and
 * any request are created, since both receive it.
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
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.NeighborHelpAdapter;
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

@SuppressLint({"HandlerLeak", "InflateParams"})
public class NeighborListActivity extends Activity implements
		AddNeighborHelpActivity.AddFinsh {

	// Root layout, inflated once; it is set as the content view and also passed to the adapter.
	private View view;
	private RecyclerView recyclerView;
	private NeighborHelpAdapter adapter;
	private DisplayMetrics displayMetrics;
	private ImageView tv_back, iv_add;
	private TextView tv_village;
	private Handler handler;
	// Rows currently shown: replaced on a first-page or REFRESH success, and extended in place on
	// a LOAD success.
	private JSONArray data = new JSONArray();
	private CustomProgress customProgress;
	// page is the next page to request; lastVisibleItem is refreshed on every scroll and checked
	// when scrolling stops.
	private int page = 1, lastVisibleItem = 0;
	private SwipeRefreshLayout swipeRefreshLayout;
	// Read once in init and sent unchanged in every request.
	private String city, area, village;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.barNot(this);
		view = LayoutInflater.from(this).inflate(R.layout.repair_list, null);
		setContentView(view);
		// init must run before postData, which needs the handler and the address fields that init
		// sets.
		init();
		postData();
		// Registers this instance as AddNeighborHelpActivity's AddFinsh, so that screen can
		// trigger fnish and reload page 1.
		AddNeighborHelpActivity.setAddFinsh(this);
		MyApp.getInstance().addActivity(this);
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// 获取手机尺寸
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		UserAddr userAddr = UserAddrUtil.addr(this);
		city = userAddr.getCity();
		area = userAddr.getArea();
		village = userAddr.getVillage();
		tv_back = (ImageView) findViewById(R.id.iv_back);
		tv_village = (TextView) findViewById(R.id.tv_title);
		tv_village.setText(village);
		iv_add = (ImageView) findViewById(R.id.iv_add);
		recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        
		// Every branch casts msg.obj to a JSONObject and reads "result": 1 is success,
		// Action.NETERRER shows a warning for 800 ms, and any other value shows a toast. Any
		// exception is printed and ignored.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if (msg.what == Action.NEIGHBORLIST) {
						if(customProgress != null){
							// Only the first load opens customProgress, so only this branch closes
							// it.
							customProgress.dismiss();
			            }
						if(1 == ((JSONObject)msg.obj).getInt("result")){
							data = ((JSONObject)msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// Page 1 is now on screen, so the next load-more asks for page 2.
							page =2;
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NeighborListActivity.this,"网络连接失败",true,null);
			    			TimerTask task1 = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null){ 
										customWarnProgress.dismiss();
									}
								}
							};
							// A one-shot Timer closes the warning 800 ms after it appears.
							new Timer().schedule(task1,800);
						}else{
							Toast.makeText(NeighborListActivity.this,"小区论坛暂无人发表",Toast.LENGTH_SHORT).show();
						}
					} else if (msg.what == Action.REFRESH) {
						if(1 == ((JSONObject)msg.obj).getInt("result")){
							// The reply replaces the whole list, so rows from earlier pages are
							// dropped.
							data = new JSONArray();
							data =((JSONObject)msg.obj).getJSONArray("data");
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							page = 2;
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NeighborListActivity.this,"网络连接失败",true,null);
			    			TimerTask task1 = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null){ 
										customWarnProgress.dismiss();
									}
								}
							};
							new Timer().schedule(task1,800);
						}else{
							Toast.makeText(NeighborListActivity.this,"小区论坛暂无人发表",Toast.LENGTH_SHORT).show();
						}
						// Stops the circle whatever the result.
						swipeRefreshLayout.setRefreshing(false);
					} else if (msg.what == Action.LOAD) {
						if(1 == ((JSONObject)msg.obj).getInt("result")){
							JSONArray new_data = ((JSONObject)msg.obj).getJSONArray("data");
							for(int i = 0;i < new_data.length();i++){
								// Each new row is put onto the existing array, so the adapter
								// always receives the full list, for example 20 + 20 = 40 rows
								// after one load.
								data.put(new_data.getJSONObject(i));
							}
							adapter.setData(data);
							adapter.notifyDataSetChanged();
							// page advances only when its page arrived, so a failed or empty
							// load-more asks for the same page on the next scroll to the bottom.
							page += 1;
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NeighborListActivity.this,"网络连接失败",true,null);
			    			TimerTask task1 = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null){ 
										customWarnProgress.dismiss();
									}
								}
							};
							new Timer().schedule(task1,800);
						}else{
							Toast.makeText(NeighborListActivity.this,"没有更多了",Toast.LENGTH_SHORT).show();
						}
						// Clears the circle started when the load was requested; until then,
						// scroll stops do not request another page.
						swipeRefreshLayout.setRefreshing(false);
					}else if(msg.what == Action.NEIGHBORCOMMENT){
						if(1 == ((JSONObject)msg.obj).getInt("result")){
							// After a successful comment, the list is reloaded from page 1 as
							// REFRESH; the REFRESH branch then sets page to 2.
							page = 1;
							JSONObject object = new JSONObject();
							object.put("city", city);
							object.put("area", area);
							object.put("village", village);
							object.put("page", page);
							VolleyNet.loadRequestAction(NeighborListActivity.this,handler,object,Action.NEIGHBORLIST,Action.REFRESH);
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NeighborListActivity.this,"网络连接失败",true,null);
			    			TimerTask task1 = new TimerTask() {
								@Override
								public void run() {
									if(customWarnProgress != null){ 
										customWarnProgress.dismiss();
									}
								}
							};
							new Timer().schedule(task1,800);
						}else{
							Toast.makeText(NeighborListActivity.this,"评论失败",Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		// 下拉刷新控件
		swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.srf_list);
		// 设置圆圈的颜色
		swipeRefreshLayout.setColorSchemeResources(R.color.dark_red, R.color.blues);
		// Pulling down resets page to 1 and reloads from scratch through the REFRESH branch.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						page = 1;
						JSONObject object = new JSONObject();
						try {
							object.put("city", city);
							object.put("area", area);
							object.put("village", village);
							object.put("page", page);
						} catch (Exception e) {
							e.printStackTrace();
						}
						VolleyNet.loadRequestAction(NeighborListActivity.this,handler, object, Action.NEIGHBORLIST, Action.REFRESH);
					}
				});
		// The adapter is built after the handler, because it is given that handler and the root
		// view.
		adapter = new NeighborHelpAdapter(this,view,handler);
		recyclerView.setHasFixedSize(false);
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView,int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						// This fires only when scrolling stops with the last item visible. For
						// example, with 20 items lastVisibleItem must be 19. On an empty list the
						// position is -1, so an idle stop also requests a page. While the circle
						// turns, a page is already on its way and no other is asked for.
						if (newState == RecyclerView.SCROLL_STATE_IDLE&& lastVisibleItem + 1 == adapter.getItemCount() && !swipeRefreshLayout.isRefreshing()) {
							JSONObject object = new JSONObject();
							try {
								object.put("city", city);
								object.put("area", area);
								object.put("village", village);
								object.put("page", page);
							} catch (Exception e) {
								e.printStackTrace();
							}
							VolleyNet.loadRequestAction(NeighborListActivity.this, handler, object, Action.NEIGHBORLIST,Action.LOAD);
							// Shows the circle while the appended page is loading; the handler's
							// LOAD branch turns it off.
							swipeRefreshLayout.setRefreshing(true);
						}
					}

					@Override
					public void onScrolled(RecyclerView recyclerView, int dx,
							int dy) {
						super.onScrolled(recyclerView, dx, dy);
						// Stored for the idle check in onScrollStateChanged, which does not have
						// this position itself.
						lastVisibleItem = linearLayoutManager
								.findLastVisibleItemPosition();
					}
				});
		setClick();
	}

	private void setClick() {
		// 点击添加
		iv_add.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the add screen; when it calls fnish, this list reloads.
						startActivity(new Intent().setClass(NeighborListActivity.this,AddNeighborHelpActivity.class));
					}
				});

		// 点击返回
		tv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// The first request uses loadRequest with no second action, so its reply arrives as
	// NEIGHBORLIST; page is still 1 from the field initialiser.
	private void postData() {
		JSONObject object = new JSONObject();
		try {
			object.put("city", city);
			object.put("area", area);
			object.put("village", village);
			object.put("page", page);
			VolleyNet.loadRequest(this, handler, object, Action.NEIGHBORLIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The progress dialog is kept in a field so the NEIGHBORLIST branch can dismiss it.
        customProgress = CustomProgress.show(this,"正在加载中",true,null);
	}

	// Callback type carrying an int height. A single listener is held in the static field below
	// and shared by every instance.
	public interface GetHeight {
		void height(int height);
	}

	public static GetHeight getHeight;

	public static GetHeight getGetHeight() {
		return getHeight;
	}

	public static void setGetHeight(GetHeight getHeight) {
		NeighborListActivity.getHeight = getHeight;
	}
	
	// Same page-1 REFRESH request as pull-to-refresh, but no circle is started; the REFRESH branch
	// still calls setRefreshing(false).
	@Override
	public void fnish() {
		page = 1;
		JSONObject object = new JSONObject();
		try {
			object.put("city", city);
			object.put("area", area);
			object.put("village", village);
			object.put("page", page);
		} catch (Exception e) {
			e.printStackTrace();
		}
		VolleyNet.loadRequestAction(NeighborListActivity.this,handler,object, Action.NEIGHBORLIST, Action.REFRESH);
	}
}
