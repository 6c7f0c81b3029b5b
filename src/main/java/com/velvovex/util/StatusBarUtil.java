/*
 * Sets FLAG_FULLSCREEN on the activity's window, which hides the status bar for that window only.
 */
package com.velvovex.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 隐藏手机状态栏，在 setContentView 之前调用
 */
public class StatusBarUtil {
	public static void barNot(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
