/*
 * Dims the whole activity window through its alpha, for example 0.5 while a popup shows and 1 to
 * restore it; the Context must be an Activity.
 */
package com.velvovex.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * 弹窗时让窗口变暗：alpha 为 1 时恢复
 */
public class BackgroundDark {
	public static void setBackgroundViewDark(float alpha, Context context) {
		Activity activity = (Activity) context;
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.alpha = alpha;
		activity.getWindow().setAttributes(lp);
	}
}
