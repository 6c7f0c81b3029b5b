/*
 * Builds an encoded hex command: the hex parts are joined, the low byte of the sum of all bytes is
 * appended as a checksum, and each byte is XORed with 0xAA and written as two uppercase hex
 * digits. create and createLong differ only in how many parts they join.
 */
package com.velvovex.util;

/**   
 * 类名，文件名 : LiftUtil.java <br> 
 * 功能说明 : 指令拼接  <br>
 */
public class LiftUtil {
	/**
	 * 拼接指令，追加校验和后逐字节异或加密
	 */
	public static String create(String lift, String sum, String startFloor, String endFloor, String yijifloor, String erjifloor, String fault, String version, String mima) {
		LogUtil.log(lift+sum+startFloor+endFloor+yijifloor+erjifloor+fault+version+mima);
		String cmd=lift+sum+startFloor+endFloor+yijifloor+erjifloor+fault+version+mima;
		String encrypted="";
		int s=0;
		String cmdWithSum="";
		// Reads the joined string two hex digits at a time, so it must have even length and only
		// hex digits, or substring or parseInt throws.
		for (int i = 0; i < cmd.length(); i+=2) {
			s+=Integer.parseInt(cmd.substring(i, i+2), 16);//把16进制转换成10进制的 int
		}
		String sumHex = Integer.toHexString(s);//把和转换成16进制的
	
		//已经取得了和的字符串03
		if(sumHex.length()==0){//直接拼接00
			cmdWithSum=cmd+"00";
		}else if(sumHex.length()==1){
			cmdWithSum=cmd+"0"+sumHex;//拼接0加abc
		}else{
			int length=sumHex.length();
			// Keeps only the last two hex digits, which is the sum modulo 256: a sum of 0x1F3
			// becomes f3, while a sum of 3 takes the branch above and becomes 03.
			cmdWithSum=cmd+sumHex.substring(length-2);//拼接abc
		}
		
		for (int i = 0; i < cmdWithSum.length(); i+=2) {
			// For example cmdWithSum 010203 gives AB A8 A9; a result below 0x10, such as 0xA0^0xAA
			// = 0x0A, is padded to 0a.
			String byteHex = Integer.toHexString(Integer.parseInt(cmdWithSum.substring(i, i+2), 16)^0xAA);//异或加密
			if(byteHex.length()<2){
				byteHex="0"+byteHex;
			}
			encrypted+=byteHex;
		}
		return encrypted.toUpperCase();
	}
	
	
	public static String createLong(String lift, String sum, String startFloor) {
		LogUtil.log(lift+sum+startFloor);
		String cmd=lift+sum+startFloor;
		LogUtil.log(cmd.length()+"::::");
		String encrypted="";
		int s=0;
		String cmdWithSum="";
		for (int i = 0; i < cmd.length(); i+=2) {
			s+=Integer.parseInt(cmd.substring(i, i+2), 16);//把16进制转换成10进制的 int
		}
		String sumHex = Integer.toHexString(s);//把和转换成16进制的
	
		//已经取得了和的字符串03
		if(sumHex.length()==0){//直接拼接00
			cmdWithSum=cmd+"00";
		}else if(sumHex.length()==1){
			cmdWithSum=cmd+"0"+sumHex;//拼接0加abc
		}else{
			int length=sumHex.length();
			cmdWithSum=cmd+sumHex.substring(length-2);//拼接abc
		}
		
		for (int i = 0; i < cmdWithSum.length(); i+=2) {
			String byteHex = Integer.toHexString(Integer.parseInt(cmdWithSum.substring(i, i+2), 16)^0xAA);//异或加密
			if(byteHex.length()<2){
				byteHex="0"+byteHex;
			}
			encrypted+=byteHex;
		}
		return encrypted.toUpperCase();
	}
	
	public static void main(String[] args) {
		String lift="8888888812345678000001111100000411110000031111000002111188888888";
		String sum="2011111111";
		String startFloor="041111110000000000000001";
		createLong(lift, sum, startFloor);
		
	}
}
