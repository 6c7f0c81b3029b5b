/*
 * Crash reporter for the whole process. init stores the context, opens the "qingniu" preferences,
 * keeps the previous default uncaught-exception handler and installs this singleton in its place.
 * When a crash reaches it, the handler builds a report holding a timestamp, the exception message
 * and stack trace, the stored "phone" or a not-logged-in placeholder, the device brand, model and
 * Android release, and the app versionCode. It sends the report through VolleyNet to "bug" under
 * Action.BUG1 with no reply handler, waits two seconds, then hands the exception to the previous
 * handler.
 */
package com.velvovex.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velvovex.net.VolleyNet;
import com.velvovex.util.Action;
import com.velvovex.util.LogUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ForceCloseHandler implements Thread.UncaughtExceptionHandler {
	
	// 系统默认的UncaughtException处理类 
    private Thread.UncaughtExceptionHandler mExceptionHandler;
    public static final String LOG_FILE_NAME = "forceclose.log";
    private static ForceCloseHandler inst;
    private Context mContext;
    private JSONObject jsonObject;
    private SharedPreferences sp;
    
	/**
	 * Lazily creates the single instance on first call; the constructor is private, so this is the
	 * only way to obtain one.
	 */
	public static ForceCloseHandler getInstance(){
		if(inst == null){
			inst = new ForceCloseHandler();
		}
		return inst;
	}
	
	private ForceCloseHandler(){
		
	}
	
	/**
	 * Must run before any uncaught exception arrives, because handleUncaughtException reads sp and
	 * mContext and uncaughtException forwards to the handler saved here.
	 */
	public void init(Context context){
		mContext = context;
		sp = mContext.getSharedPreferences("qingniu", Context.MODE_PRIVATE);
		mExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	private void handleUncaughtException(Throwable ex){
		if(ex==null){
			return ;
		}
		
		try {
			if(jsonObject == null){
				jsonObject = new JSONObject();
			}
			long exceTime = System.currentTimeMillis();
			//Time
			SimpleDateFormat formatter = new SimpleDateFormat
					("yyyy/MM/dd HH:mm:ss");
			String date = formatter.format(new Date(exceTime));
			StringBuilder sb = new StringBuilder(date);
			sb.append(":\n");
			//Msg
			String exMsg = ex.getMessage();
			sb.append(exMsg).append("\n");
			StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            exMsg = writer.toString();
            sb.append(exMsg);
            
            // Falls back to a not-logged-in placeholder when no phone has been saved in
            // preferences.
            String mobile = sp.getString("phone", "未登录设备");
            
            
            JSONObject js = new JSONObject();
            js.put("mobile",mobile );
            js.put("content",sb.toString() );
            js.put("model", Build.BRAND + Build.MODEL+" "+"Android:"+Build.VERSION.RELEASE);
            js.put("system", packageCode(mContext));
            LogUtil.log(js+"<>>>>>>>>");
            VolleyNet.newLoadRequest(mContext, null,js,Action.BUG1,"bug");//传递日志
            LogUtil.log( "<>>>>>>>>");
            // Gives the asynchronous upload two seconds before the previous handler takes over,
            // since that handler usually ends the process.
            Thread.sleep(2000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//取app的版本号
	public static int packageCode(Context context) {
		PackageManager manager = context.getPackageManager();
		int code = 0;
		try {
			code = manager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return code;
	}
	

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		handleUncaughtException(ex);
		if(ex != null){
			ex.printStackTrace();
		}
		// Forwarding keeps the platform's normal crash behaviour after the report is attempted.
		mExceptionHandler.uncaughtException(thread, ex);
	}
	
	public void saveDeviceInfo() throws JSONException {

		TelephonyManager mTm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		
}
}
