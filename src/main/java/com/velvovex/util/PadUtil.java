package com.velvovex.util;

/**
 * 左侧补字符到指定长度，已够长的不变
 */
public class PadUtil {
	/**
	 * Example: padLeft("101", 6, '0') gives "000101"; a str of 6 or more characters comes back
	 * unchanged.
	 */
	public static String padLeft(String str, int length, char c) {
		StringBuilder sb = new StringBuilder();
		for (int i = str.length(); i < length; i++) {
			sb.append(c);
		}
		return sb.append(str).toString();
	}
}
