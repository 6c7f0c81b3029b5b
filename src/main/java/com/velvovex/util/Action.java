/*
 * Holds constants only: int codes and string names used to tag requests and their results,
 * covering areas such as loading, login, door opening, notices, repairs and neighbor posts. Each
 * int value here is distinct, so a code picks out one case. An int code and a string name can
 * travel as a pair, as BUG1 and BUG do when MyApp sends a crash report through VolleyNet.
 */
package com.velvovex.util;

/**
 * 类名，文件名 : Action.java <br>
 * 功能说明 : Action 命令  <br>
 */

public class Action {
	
	/**
	 * Small codes in the 1001 to 1007 range sit apart from the five-digit feature codes that start
	 * at 10001.
	 */
	public final static int LOAD=1002;
	public final static int REFRESH=1001;
	public final static int LOOP=1003;
	public final static int LOOPED=1004;
	
	public final static int NETERRER=202;
	
	public final static int FIRSTOPEN=1005;
	public final static int OPENDOORPOST=1007;
	public final static int SECONEDOPEN=1006;
	
	public final static int REGISTER=10001;
	public final static int LOGIN=10002;
	public final static int FINDPASS=10003;
	public final static int PHONE=10004;
	
	public final static int MAINADVERT=10005;
	public final static int COMMUNITYADVERT=10006;
	public final static int EDUADVERT=10007;
	public final static int STORELIST=10008;
	public final static int STORELISTED=10009;
	public final static int USERIMG=10010;  //用户头像
	public final static int USERIMGURL=10011;
	public final static int EDULIST=10012;	//教育
	public final static int FINDSTORE=10013;//超市
	public final static int VILLAGELIST=10014;//小区列表
	
	public final static int PROPERTYTELE=10016;//物业电话

	public final static int NOTICELIST=10017;//公告列表
	public final static int NOTICEDETAIL=10018;
	public final static int REPAIRLIST=10019;
	public final static int REPAIRDETAIL=10020;
	public final static int ADDREPAIR=10021;
	public final static int COMMUNICATION=10022;
	public final static int UPDATEUSERNAME=10023;
	public final static int ADDREPAIRPHONE=10024;
	public final static int ADDREPAIRPHONE1=10025;
	public final static int NEIGHBORLIST=10027;//邻居列表
	
	public final static int ADDNEIGHBOR=10028;//发表邻居图文信息
	public final static int ADDNEIGHBORS=10029;//发表邻居图片信息
	
	public final static int OPENDOOR=10031;
	public final static int FEEDBACK=10032;
	
	public final static int JURI=10043;//蓝牙密匙同步
	public final static int REMOTEOPEN=10044;//远程开门
	public final static int SENDMSM=10045;//远程开门(发送短信的回调)
	public final static int VERSION=10046;//版本升级检查
	public final static int GETPASSCODE=10047;//获取输密码（删除）
	public final static int DELETEPASSCODE=10048;//删除输密码(删除)
	public final static int LOGINEXECTIONNUM=10049;//异常登录开门次数
	
	/**
	 * BUG names the request and BUG1 is the int code sent with it by the crash handler in MyApp.
	 */
	public final static String BUG="bug";//bug反馈
	public final static int BUG1=100011;//bug反馈
	public final static String GETPASS_CODE="getNumPass";//获取输密码（编辑）
	public final static String DELETEPASS_CODE="deleteNumPass";//删除输密码(编辑)
	public final static String LOGINEXECTION="loginExecption";//异常登录开门日志上报（编辑）
	/**
	 * Same text as the database name MyApp passes to DbHelper, and the start of its Realm file
	 * name.
	 */
	public final static String SHAREPREFERENCES_NAME = "qingniu";
	public final static String UPDATE_VERSION = "program_update";//版本升级
	public final static int WEIXINLINK = 10034;//微信无绑定关闭时提示的相关信息
	
	public final static int REPAIRCOMMENT = 10035;
	public final static int NEIGHBORCOMMENT = 10036;
	
	public final static int POSTRECORD=10037;//进出小区
	public final static int VILLAGENEW=10038;//蓝牙密匙同步(new)
	public final static int VILLAGELISTS=10042;//小区列表(new)
	
	public final static int GETORDER=10040;//蓝牙密匙同步（二代机密码)
	
	public final static int LOGINNEW=10041;//登录（new)
	
	/**
	 * String names for the later versions of login, registration, password change, Bluetooth key
	 * sync and QR or remote door opening, as their comments say.
	 */
	public final static String LOGIN_NEW="loginV2";//登录（edit)
	public final static String REGISTER_NEW="register";//注册（edit)
	public final static String UPDATEPASS_NEW="updatePass";//修改密码（edit)
	public final static String BLEJURI_NEW="bleJuri";//蓝牙密码同步（new:编辑)
	public final static String REMOTEOPEN_NEW="qr_open_door";//二维码远程开门
	public final static String REMOTEOPEN_NEWs="remote_open_door";//远程开门
	
}
