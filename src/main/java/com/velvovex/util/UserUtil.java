/*
 * Reads the saved phone from the private "qingniu" preferences; the empty default means nobody is
 * logged in.
 */
package com.velvovex.util;

import android.content.Context;

/**
 * 当前登录的手机号（"qingniu" 配置中的 phone），未登录时为空串
 */
public class UserUtil {
	public static String getPhones(Context context) {
		return context.getSharedPreferences("qingniu", Context.MODE_PRIVATE).getString("phone", "");
	}
}
