/*
 * Application subclass that sets up networking, crash handling and the Realm database at start-up,
 * then registers push-message listeners. Each listener writes the incoming JSON into the local
 * SQLite database through DbHelper: notices go to the notice table, while repair and neighbor
 * messages both go to the repair table, told apart by the falg column. A static instance from
 * getInstance keeps a list of activities so exit can finish them all and end the process. A
 * separate handler set up in onCrash sends the stack trace as a request before passing the crash
 * on.
 */
package com.velvovex.util;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.velvovex.activity.ForceCloseHandler;
import com.velvovex.db.DbHelper;
import com.velvovex.net.RequestManager;
import com.velvovex.net.VolleyNet;
import com.velvovex.service.MyReceiver;
import com.umeng.socialize.PlatformConfig;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MyApp extends Application {
	public static Context context;
	public static int num;
	public static boolean flag;
	public static MyApp myapp;
	// 保存activity
	private List<Activity> activityList = new ArrayList<Activity>();

	// 单例模式获取唯一的MyApplication实例
	public static MyApp getInstance() {
		// Fills myapp with a directly constructed MyApp on the first call and returns that same
		// object afterwards; exit works on that object's activity list.
		if (null == myapp) {
			myapp = new MyApp();
		}
		return myapp;
	}

	// 添加Activity到容器中
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
	
	private SharedPreferences sp;
	
	
	// 遍历所有Activity并finish
	public void exit() {
		// Finishes each non-null tracked activity, then System.exit(0) ends the process, so
		// nothing after this call runs.
		for (Activity activity : activityList) {
			if (activity != null) {
				activity.finish();
			}
		}
		System.exit(0);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		RequestManager.createInstance(getApplicationContext());
		// 捕获异常
		ForceCloseHandler.getInstance().init(getApplicationContext());

		Realm.init(this);
		// deleteRealmIfMigrationNeeded makes Realm delete the stored data instead of migrating it
		// when the model schema changes.
		RealmConfiguration config = new RealmConfiguration.Builder().name("qingniu.realm").deleteRealmIfMigrationNeeded().build();
		Realm.setDefaultConfiguration(config);

		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID","YOUR_WEIXIN_APP_SECRET");
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		jPush();
	}

	/**
	 * Captured when the instance is built, before onCrash replaces the default handler, so the
	 * custom handler can hand the crash back to the previous one.
	 */
	final Thread.UncaughtExceptionHandler defaultHandler = Thread
			.getDefaultUncaughtExceptionHandler();// 获取系统默认的UncaughtException处理器
	// 处理崩溃异常
	private void onCrash() {

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
					long timeMillis = System.currentTimeMillis();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String date = sdf.format(new Date(timeMillis));
					StringBuilder sb = new StringBuilder(date).append(":" + "\n")
							.append(ex.getMessage()).append("\n");
					StringWriter sw = new StringWriter();
					PrintWriter pw = new PrintWriter(sw);
					ex.printStackTrace(pw);
					String content=sb.append(sw.toString()).toString();
					// Any exception in this block is only printed, and the previous handler is
					// then not called; on success the two-second sleep comes before the crash is
					// passed on.
					try {
						String phone = sp.getString("phone", "未登录设备");//获取被收集者手机号
						JSONObject o = new JSONObject();
						o.put("mobile",phone);
						o.put("content",content);
						o.put("model",Build.MODEL);
						o.put("system",Build.VERSION.RELEASE);
						LogUtil.log(o+"<>>>>>>>>");
						VolleyNet.newLoadRequest(getApplicationContext(), null, o, Action.BUG1,Action.BUG);
						LogUtil.log("<>>>>>>>>");
						Thread.sleep(2000);
						// 将自定义的ExceptionHandler返回原先的系统处理
						defaultHandler.uncaughtException(thread, ex);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		});

	}

	/**
	 * Notice messages go to notice, owner repair and property-to-owner messages go to repair, and
	 * both neighbor kinds go to neighbor.
	 */
	private void jPush(){
		MyReceiver.setInsertNoticeMessage(new MyReceiver.InsertNoticeMessage() {
			@Override
			public void Receiver(JSONObject o) {// 社区公告
				notice(o);
			}
		});
		MyReceiver.setInsertRepairMessage(new MyReceiver.InsertRepairMessage() {
			@Override
			public void Receiver(JSONObject o) {// 业主报修对话消息
				repair(o);
			}
		});
		MyReceiver.setInsertNeighborMessage(new MyReceiver.InsertNeighborMessage() {
			@Override
			public void Receiver(JSONObject o) {// 业主->业主咨询 消息
				neighbor(o);
			}
		});
		MyReceiver.setInsertWuyeNeighborMessage(new MyReceiver.InsertWuyeNeighborMessage() {
			@Override
			public void Receiver(JSONObject o) {// 业主->物业咨询消息
				neighbor(o);
			}
		});
		MyReceiver.setInsertWuyeRepairMessage(new MyReceiver.InsertWuyeRepairMessage() {
			@Override
			public void Receiver(JSONObject o) {// 物业->业主咨询消息
				repair(o);
			}
		});
	}

	private void neighbor(JSONObject result){
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();

		// getString throws on a missing key, and the catch still lets the insert run with only the
		// columns put before that key.
		try {
			values.put("no",result.getString("no"));
			values.put("comment_persion",result.getString("comment_persion"));
			values.put("content",result.getString("content"));
			values.put("date",result.getString("date"));
			// Neighbor fields reuse the repair_content and repair_img columns; falg 1 marks these
			// rows as neighbor messages, against 0 from repair.
			values.put("repair_content",result.getString("neighbor_content"));
			values.put("repair_img",result.getString("neighbor_img"));
			values.put("url",result.getString("url"));
			values.put("state", 0);
			values.put("falg", 1);
		}catch (Exception e){
			e.printStackTrace();
		}

		db.insert("repair", null, values);
		// A new helper and database are opened for each message and closed after its single
		// insert.
		if(db != null){
			db.close();
		}
		if(helper != null){
			helper.close();
		}
	}
	private void repair(JSONObject result){
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();

		try{
			// The repair id comes from repair_no, while neighbor reads no; both land in the same
			// no column.
			values.put("no",result.getString("repair_no"));
			values.put("comment_persion",result.getString("comment_persion"));
			values.put("content",result.getString("content"));
			values.put("date",result.getString("date"));
			values.put("repair_content",result.getString("repair_content"));
			values.put("repair_img",result.getString("repair_img"));
			values.put("url",result.getString("url"));
			values.put("state", 0);
			values.put("falg", 0);
		}catch (Exception e){
			e.printStackTrace();
		}

		db.insert("repair", null, values);
		if(db != null){
			db.close();
		}
		if(helper != null){
			helper.close();
		}
	}
	private void notice(JSONObject result){
		DbHelper helper = new DbHelper(this, "qingniu", null, DbHelper.version);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();

		try {
			values.put("date",result.getString("date"));
			values.put("content",result.getString("content"));
			values.put("title",result.getString("title"));
			values.put("no",result.getString("no"));
			// New notices are stored with state 0, as are repair and neighbor rows.
			values.put("state", 0);
		}catch (Exception e){
			e.printStackTrace();
		}

		db.insert("notice", null, values);
		if(db != null){
			db.close();
		}
		if(helper != null){
			helper.close();
		}
	}

}
