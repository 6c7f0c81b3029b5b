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
		String cmdd="";
		int s=0;
		String cmds="";
		for (int i = 0; i < cmd.length(); i+=2) {
			s+=Integer.parseInt(cmd.substring(i, i+2), 16);//把16进制转换成10进制的 int
		}
		String substring = Integer.toHexString(s);//把和转换成16进制的
	
		//已经取得了和的字符串03
		if(substring.length()==0){//直接拼接00
			cmds=cmd+"00";
		}else if(substring.length()==1){
			cmds=cmd+"0"+substring;//拼接0加abc
		}else{
			int length=substring.length();
			cmds=cmd+substring.substring(length-2);//拼接abc
		}
		
		for (int i = 0; i < cmds.length(); i+=2) {
			String substring2 = Integer.toHexString(Integer.parseInt(cmds.substring(i, i+2), 16)^0xAA);//异或加密
			if(substring2.length()<2){
				substring2="0"+substring2;
			}
			cmdd+=substring2;
		}
		return cmdd.toUpperCase();
	}
	
	
	public static String createLong(String lift, String sum, String startFloor) {
		LogUtil.log(lift+sum+startFloor);
		String cmd=lift+sum+startFloor;
		LogUtil.log(cmd.length()+"::::");
		String cmdd="";
		int s=0;
		String cmds="";
		for (int i = 0; i < cmd.length(); i+=2) {
			s+=Integer.parseInt(cmd.substring(i, i+2), 16);//把16进制转换成10进制的 int
		}
		String substring = Integer.toHexString(s);//把和转换成16进制的
	
		//已经取得了和的字符串03
		if(substring.length()==0){//直接拼接00
			cmds=cmd+"00";
		}else if(substring.length()==1){
			cmds=cmd+"0"+substring;//拼接0加abc
		}else{
			int length=substring.length();
			cmds=cmd+substring.substring(length-2);//拼接abc
		}
		
		for (int i = 0; i < cmds.length(); i+=2) {
			String substring2 = Integer.toHexString(Integer.parseInt(cmds.substring(i, i+2), 16)^0xAA);//异或加密
			if(substring2.length()<2){
				substring2="0"+substring2;
			}
			cmdd+=substring2;
		}
		return cmdd.toUpperCase();
	}
	
	public static void main(String[] args) {
		String a="8888888812345678000001111100000411110000031111000002111188888888";
		String b="2011111111";
		String c="041111110000000000000001";
		createLong(a, b, c);
		
	}
}
