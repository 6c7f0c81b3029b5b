package com.velvovex.util;

import java.util.regex.Pattern;

/**
 * 手机号格式校验
 */
public class Patern {
	// 大陆手机号：11 位，1 开头，第二位 3-9
	public static boolean isMobileNO(String mobiles) {
		return Pattern.matches("1[3-9]\\d{9}", mobiles);
	}

	// 台湾手机号：10 位，09 开头
	public static boolean isMobileNOTaiWan(String mobiles) {
		return Pattern.matches("09\\d{8}", mobiles);
	}
}
