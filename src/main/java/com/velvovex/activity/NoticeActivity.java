/*
 * Shows the notice list for the user's city, area and village, with pull-to-refresh, load-more
 * paging and a popup that offers to call the property phone number. onCreate builds the views and
 * the handler in init, wires the popup buttons, then postdata sends the first page request and the
 * phone lookup. Replies are handled by the handler passed to VolleyNet, which switches on
 * msg.what. data holds every row shown and page the last page merged in: refresh replaces both,
 * while load-more appends and advances page. After each successful list reply, getNotice marks
 * stored notices read and passes the unread ids to the adapter.
 */
package com.velvovex.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.OnScrollListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velvovex.adapter.NoticeListAdapter;
import com.velvovex.db.DbHelper;
import com.velvovex.domain.UserAddr;
import com.velvovex.interfaces.RecyclerViewItemListener;
import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.BackgroundDark;
import com.velvovex.util.MyApp;
import com.velvovex.util.StatusBarUtil;
import com.velvovex.util.UserAddrUtil;
import com.velvovex.view.CustomProgress;
import com.velvovex.view.CustomWarnProgress;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import velvovex.com.qingniu.R;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility", "HandlerLeak" })
public class NoticeActivity extends Activity {
	private RecyclerView recyclerView;
	private NoticeListAdapter adapter;
	// Rows currently shown, in page order. Item clicks index into it by adapter position, so it
	// must match what was last given to adapter.setData.
	private JSONArray data = new JSONArray();
	private Handler handler;
	private CustomProgress customProgress;
	private ImageView tv_back;
	// phone_num stays null until the PROPERTYTELE reply sets it. city, area and village come from
	// the stored user address and go into every request.
	private String phone_num = null,city,area,village;
	private View view = null;
	private TextView tv_phone_text,tv_cancel,tv_call;
	private PopupWindow popupwindow;
	// width is the popup width. page is the last page merged into data and starts at 1.
	// lastVisibleItem is updated on every scroll.
	private int width,page=1,lastVisibleItem=0;
	private SwipeRefreshLayout mSwipeRefreshWidget;//刷新
	private ImageView iv_phone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		StatusBarUtil.barNot(this);
		
		setContentView(R.layout.notice_list);
		// The call popup's content is inflated once here, so initcallphone can find its buttons
		// and init can hand the same view to the popup.
		view = LayoutInflater.from(this).inflate(R.layout.call_phone, null);
		
		// init must run before postdata, because it creates the handler and reads the address that
		// the requests carry.
		init();
		initcallphone();
		postdata();
		
		
		MyApp.getInstance().addActivity(this);
	}
	
   private void init() {
	   mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.srf_list); 
       mSwipeRefreshWidget.setColorSchemeResources(R.color.dark_red, R.color.blues);
       //刷新
       mSwipeRefreshWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
           @Override
           public void onRefresh() {
        	   // Refresh restarts from the first page, and its REFRESH reply replaces data rather
        	   // than appending to it.
        	   page=1;
        	   
        	   JSONObject obj = new JSONObject();
       			try {
       				obj.put("city", city);
       				obj.put("area", area);
       				obj.put("village", village);
       				obj.put("page",page);
       				VolleyNet.loadRequestAction(NoticeActivity.this, handler, obj,Action.NOTICELIST,Action.REFRESH);
       			} catch (Exception e) {
       				e.printStackTrace();
       			}
           }
       });
       // The spinner travels from the top down to 24 dp, converted to pixels for this screen.
       mSwipeRefreshWidget.setProgressViewOffset(true, 0, (int) TypedValue
               .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
                       .getDisplayMetrics()));
		recyclerView = (RecyclerView) findViewById(R.id.rv_list);
		recyclerView.setHasFixedSize(false);
		final  LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());//保证增加去除item有动画效果
		recyclerView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				   // Fires only once scrolling settles and the last row is visible, and not
				   // while the spinner shows a request still on its way.
				   // lastVisibleItem comes from onScrolled, since this callback carries no
				   // position.
				   if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItem + 1 == adapter.getItemCount() && !mSwipeRefreshWidget.isRefreshing()) {
					  
					   JSONObject obj = new JSONObject();
						try {
							obj.put("city", city);
							obj.put("area", area);
							obj.put("village", village);
							// Asks for the page after the last one shown. page advances only when
							// that page arrives.
							obj.put("page",page+1);
							VolleyNet
									.loadRequestAction(NoticeActivity.this, handler, obj,Action.NOTICELIST,Action.LOAD);
						} catch (Exception e) {
							e.printStackTrace();
						}
			           // Turning the spinner on here is also what blocks further load requests
			           // until the LOAD reply turns it off.
			           mSwipeRefreshWidget.setRefreshing(true);
				   }
			}
		
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// With 10 rows the last position is 9, so the load fires when this is 9 and
				// adapter.getItemCount() is 10.
				lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
			}
		});	
		
		
	    DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// For example, a 1080 px wide screen gives a 720 px popup.
		width = dm.widthPixels*2/3;
		
		 // The scroll and refresh listeners read city, area and village when they fire, so setting
		 // them after the listeners are attached is enough.
		 UserAddr addr=UserAddrUtil.addr(NoticeActivity.this);//当前用户地址
         city=addr.getCity();
         area=addr.getArea();
         village=addr.getVillage();
		
		tv_back = (ImageView) findViewById(R.id.iv_back);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		adapter = new NoticeListAdapter(this);
		recyclerView.setAdapter(adapter);
		
		
		popupwindow = new PopupWindow(NoticeActivity.this);
		popupwindow.setWidth(width);
		popupwindow.setOutsideTouchable(true);//设置点击区域外的消失事件
	    popupwindow.setTouchable(true);
		popupwindow.setHeight(LayoutParams.WRAP_CONTENT);
		Drawable drawable=getResources().getDrawable(R.drawable.openpopshape);
		popupwindow.setBackgroundDrawable(drawable); 
		popupwindow.setContentView(view);
		// Cancel, call and outside touches all end here, which restores the brightness dimmed by
		// the phone icon.
		popupwindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				BackgroundDark.setBackgroundViewDark(1f, NoticeActivity.this);
			}
		});
		setonclick();
		
		// Result 0 means an empty answer, Action.NETERRER means a failed request, and any other
		// value means rows under data. Any JSON error is caught and only printed.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
					if(msg.what==Action.NOTICELIST){
						// Only the first load shows the progress dialog, so only this branch
						// dismisses it.
						if (customProgress != null) {
							customProgress.dismiss();
						}    
						if(((JSONObject)msg.obj).getInt("result") ==0){
							Toast.makeText(NoticeActivity.this, "该小区暂无公告", Toast.LENGTH_SHORT).show();
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NoticeActivity.this, "网络连接失败", true, null);
							TimerTask timerTask = new TimerTask() {
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							// The warning closes itself after 800 ms.
							timer.schedule(timerTask, 800);
						}else{
							// The first load replaces data, and page stays 1.
							data= ((JSONObject) msg.obj).getJSONArray("data");
							adapter.setData(data);
							getNotice();
							adapter.notifyDataSetChanged();
						}
					}else if(msg.what==Action.REFRESH){
						if(((JSONObject)msg.obj).getInt("result") ==0){
							Toast.makeText(NoticeActivity.this, "该小区暂无公告", Toast.LENGTH_SHORT).show();
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NoticeActivity.this, "网络连接失败", true, null);
							TimerTask timerTask = new TimerTask() {
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(timerTask, 800);
						}else{
							data= ((JSONObject) msg.obj).getJSONArray("data");
							getNotice();
							adapter.setData(data);
							adapter.notifyDataSetChanged();
						}
						// The spinner is cleared whatever the result, so a later pull or scroll
						// can send again.
						mSwipeRefreshWidget.setRefreshing(false);
					}else if(msg.what==Action.LOAD){
						if(((JSONObject)msg.obj).getInt("result") ==0){
							Toast.makeText(NoticeActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NoticeActivity.this, "网络连接失败", true, null);
							TimerTask timerTask = new TimerTask() {
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(timerTask, 800);
						}else{
							// For example, with page 2 shown the request asked for page 3; on
							// success its rows are appended and page becomes 3. On result 0 or a
							// failure page is unchanged, so the next load asks for page 3 again.
							JSONArray more = ((JSONObject) msg.obj).getJSONArray("data");
							for (int i = 0; i < more.length(); i++) data.put(more.get(i));
							page++;
							getNotice();
							adapter.setData(data);
							adapter.notifyDataSetChanged();
						}
						mSwipeRefreshWidget.setRefreshing(false);
					}else if(msg.what==Action.PROPERTYTELE){
						if(((JSONObject)msg.obj).getInt("result") ==0){
							Toast.makeText(NoticeActivity.this, "暂无物业电话", Toast.LENGTH_SHORT).show();
						}else if(Action.NETERRER == ((JSONObject)msg.obj).getInt("result")){
							final CustomWarnProgress customWarnProgress = CustomWarnProgress.show(NoticeActivity.this, "网络连接失败", true, null);
							TimerTask timerTask = new TimerTask() {
								public void run() {
									if (customWarnProgress != null) {
										customWarnProgress.dismiss();
									}
								}
							};
							Timer timer = new Timer();
							timer.schedule(timerTask, 800);
						}else{
							JSONArray array= ((JSONObject) msg.obj).getJSONArray("data");
							// Only the first entry's tele is used, and it also becomes the number
							// dialed.
							phone_num = array.getJSONObject(0).getString("tele");
							tv_phone_text.setText(phone_num);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

	}

	@SuppressWarnings("deprecation")
	private void setonclick() {
		adapter.setItemListener(new RecyclerViewItemListener() {  
            @Override  
            public void OnItemClickListener(int position) {  
            	try {
					Intent intent=new Intent();
					intent.putExtra("title", data.getJSONObject(position).getString("title"));
					// These extras are read back by NoticeDetailActivity. time keeps its first 19
					// characters; a shorter string throws, the catch swallows it and no screen
					// opens.
					intent.putExtra("time", data.getJSONObject(position).getString("time").substring(0, 19));
					intent.putExtra("content", data.getJSONObject(position).getString("content"));
					intent.setClass(NoticeActivity.this, NoticeDetailActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }  
		});
		
		tv_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		iv_phone.setOnClickListener(new OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				  //设置背景变暗
		  	      BackgroundDark.setBackgroundViewDark(0.4f, NoticeActivity.this);
				//显示窗口 
		  	      popupwindow.showAtLocation(v, Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置  
			}
		});
		

	}
	
	
	@SuppressWarnings("deprecation")
	private void initcallphone() {
		tv_phone_text = (TextView) view.findViewById(R.id.tv_phone_num);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_call = (TextView) view.findViewById(R.id.tv_call);
		
		// phone_num is still null at this point, and the PROPERTYTELE reply sets the text later.
		tv_phone_text.setText(phone_num);
		//点击“取消”按钮
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popupwindow.dismiss();
			}
		});
		//点击“拨号”按钮
		tv_call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            // This only checks whether CALL_PHONE is already granted to this package and never
	            // prompts; if it is not granted, only a toast is shown.
	            int permission = getPackageManager().checkPermission(Manifest.permission.CALL_PHONE, getPackageName());
	            boolean canUsephone =  permission == PackageManager.PERMISSION_GRANTED;

				
				if (canUsephone) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone_num));
					startActivity(intent);
				}else{
					Toast.makeText(NoticeActivity.this, "拨打电话权限被禁止", Toast.LENGTH_SHORT).show();
				}
				
				// The popup closes whether or not the call was placed.
				popupwindow.dismiss();
			}
		});
		
		

	}

	private void postdata() {
		// The loading dialog shown here is dismissed by the NOTICELIST branch of the handler.
		customProgress = CustomProgress.show(NoticeActivity.this, "正在加载中",
				true, null);
		JSONObject obj = new JSONObject();
		try {
			obj.put("city", city);
			obj.put("area", area);
			obj.put("village", village);
			obj.put("page",page);
			VolleyNet
					.loadRequest(NoticeActivity.this, handler, obj,Action.NOTICELIST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The phone lookup sends the same address without a page.
		JSONObject phoneObj = new JSONObject();
		try {
			phoneObj.put("city", city);
			phoneObj.put("area", area);
			phoneObj.put("village", village);
			VolleyNet
					.loadRequest(NoticeActivity.this, handler, phoneObj,Action.PROPERTYTELE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 公告
	 */
	private ArrayList getNotice() {
		// Collects the no of every stored notice with state 0 and marks all of them read. For
		// example, with rows a and b at state 0 the first call gives the adapter [a, b], and the
		// next call gives it an empty list unless rows were stored with state 0 in between.
		ArrayList list = new ArrayList();
		DbHelper helper=new DbHelper(NoticeActivity.this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db =helper.getReadableDatabase();
		Cursor c = db.rawQuery("select no from notice where state = 0",null);
		 while(c.moveToNext()) //判断数据库指针是否有效，若是，指向下一行  
	     {  
	           list.add(c.getString(c.getColumnIndex("no")));
	     }  
		c.close();
		
		ContentValues values = new ContentValues();  
		try {   
	        values.put("state", "1");  
	        // A null where clause sets state on every row of notice, not only on the rows read
	        // above.
	        db.update("notice", values, null, null); 
	        // The listener is told only after the update, so it sees the rows already marked read.
	        if (notice!=null) {
	        	notice.notices();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        if(db!=null)
        {
        	db.close();
        }
        if(helper!=null)
        {
        	helper.close();
        }
		adapter.setList(list);
		return list;
	}
    // This static listener is set through setNotice and is called by getNotice whenever notices
    // are marked read.
    public static Notice notice;
	
	public static void setNotice(Notice notice) {
		NoticeActivity.notice = notice;
	}

	public interface Notice{
		void notices();
	}
}
