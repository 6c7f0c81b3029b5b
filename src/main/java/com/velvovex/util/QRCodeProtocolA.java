package com.velvovex.util;

/**
 * 访客简码（指定门禁）：手机号 + 截止时间 yyMMddHHmm + 门禁蓝牙名，直接拼接。
 * 时间与蓝牙名定长（10 位、6 位），从末尾即可拆开。
 */
public class QRCodeProtocolA {
	public static String getCode(String phone, String time, String bluetoothName) {
		return phone + time + bluetoothName;
	}
}
