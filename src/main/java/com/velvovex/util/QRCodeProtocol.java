package com.velvovex.util;

/**
 * 访客简码：手机号 + 截止时间 yyMMddHH，直接拼接。
 * 例如 13800000000 与 24061518 得到 "1380000000024061518"。
 */
public class QRCodeProtocol {
	public static String getCode(String phone, String time) {
		return phone + time;
	}
}
