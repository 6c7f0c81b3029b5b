/*
 * Formats and compares times as yyyy-MM-dd HH:mm:ss strings in the default time zone.
 */
package com.velvovex.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间工具，格式 "yyyy-MM-dd HH:mm:ss"
 */
public class DateUtil {
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	// 当前时间
	public static String getdate() {
		return getDateString(new Date());
	}

	public static String getDateString(Date date) {
		// Builds a new SimpleDateFormat on every call, because one instance holds mutable state
		// and cannot be shared between threads.
		return new SimpleDateFormat(PATTERN).format(date);
	}

	// first 晚于 second 时为 true
	public static boolean after(String first, String second) throws ParseException {
		SimpleDateFormat df = new SimpleDateFormat(PATTERN);
		// Equal times give false, and a string that does not match the pattern throws
		// ParseException.
		return df.parse(first).after(df.parse(second));
	}
}
