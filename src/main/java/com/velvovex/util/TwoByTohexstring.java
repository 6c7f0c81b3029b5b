package com.velvovex.util;

/**
 * 楼层位串（"0"/"1"，最右为第一层）转大写十六进制。
 * 左侧补 0 到至少 32 位，即至少 8 个十六进制字符，梯号(6)+楼层(8) 共 14 位。
 */
public class TwoByTohexstring {
	public static String Tohexstring(String bits) {
		// Rounds the bit count up to a multiple of 4, never below 32: 5 bits pad to 32 and give 8
		// hex digits, while 35 bits pad to 36 and give 9.
		int length = Math.max(32, (bits.length() + 3) / 4 * 4);
		String padded = PadUtil.padLeft(bits, length, '0');
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < padded.length(); i += 4) {
			hex.append(Integer.toHexString(Integer.parseInt(padded.substring(i, i + 4), 2)));
		}
		return hex.toString().toUpperCase();
	}
}
