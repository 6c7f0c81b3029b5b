package com.velvovex.util;

import android.util.Log;

/**   
 * 类名，文件名 : LogUtil.java <br> 
 * 功能说明 : 日志打印  <br>
 */
public class LogUtil {
	public static void log(String log){
		

			Log.i("tag", ">>>>>>>"+log);
		
	}
}
