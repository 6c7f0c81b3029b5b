package com.velvovex.util;

/**
 * 类名，文件名 : Url.java <br>
 * 功能说明 : 服务器地址（本机；可用 -Dqingniu.url=... 改，测试可直接赋值）  <br>
 */
public class Url {
	public static String URL = System.getProperty("qingniu.url", "http://127.0.0.1:18080/app/");
}
