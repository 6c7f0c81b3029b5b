/*
 * Encodes phone, IMSI and end time, joined as 38 hex digits, into 20 bytes: 19 data bytes, each
 * XORed with the matching byte of secret, then one checksum byte. Every argument must contain only
 * hex digits, or parseInt throws.
 */
package com.velvovex.base;

public class Protocol {
	public static byte[] pro(String phone, String imsi, String end_time, String secret) {
		byte[] send = new byte[20];
		String send_secret ="";
		int num = 0;
		String Data = phone + imsi + end_time;
		// 校验和：所有字节相加
		for (int i = 0; i < Data.length(); i += 2) {
			String substring = Data.substring(i, (i + 2));
			num += Integer.parseInt(substring, 16);
		}
		// 数据逐字节与密钥异或
		for (int i = 0; i < Data.length(); i += 2) {
			String substring = Data.substring(i, (i + 2));
			String keySubstring = secret.substring(i, (i + 2));
			int dataByte = Integer.parseInt(substring, 16);
			int keyByte = Integer.parseInt(keySubstring, 16);
			int xor = dataByte ^ keyByte;
			String hexString = Integer.toHexString(xor);
			if (hexString.length() < 2) {
				hexString = "0" + hexString;
			}
			send_secret += hexString;
		}
		// The checksum is the low byte of the sum of the unmasked bytes; a sum of 0x1A3 appends
		// "a3", and a sum of 0x7 appends "07".
		String hexString = Integer.toHexString(num);
		if (hexString.length() == 0) {
			send_secret += "00";
		} else if (hexString.length() == 1) {
			send_secret += "0" + hexString;
		} else {
			send_secret += hexString.substring(hexString.length() - 2);
		}
		for (int i = 0; i < send_secret.length(); i += 2) {
			send[i / 2] = (byte) Integer.parseInt(send_secret.substring(i, i + 2), 16);
		}
		return send;
	}
}
