/*
 * Drives RegisterActivity against the test AppServer by typing a phone number and both password
 * fields, asking for an SMS code and registering, then checks the toast or dialog each outcome
 * shows. The tests cover the local checks made before any request, the 120-second countdown that
 * locks the code button, the server's rate limit, and a wrong code. They also cover an
 * unauthorised number, an unreachable server and a phone that is already registered.
 */
package com.velvovex.activity;

import android.widget.TextView;

import com.velvovex.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import server.AppServer;
import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends AccountCase {

	/** 13800000002: authorised by the property office, not registered yet. */
	private static final String NEW = "13800000002";

	/**
	 * Sets all three fields on every call, so each check starts from a complete set of values and
	 * not from whatever the previous step left behind.
	 */
	private static void fill(RegisterActivity reg, String phone, String password, String again) {
		type(reg, R.id.et_phone, phone);
		type(reg, R.id.et_password, password);
		type(reg, R.id.et_passworded, again);
	}

	@Test
	public void registerWithTheSmsCode() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(reg, NEW, "abcdef", "abcdef");
		tap(reg, R.id.bt_clickcode);
		waitUntil(dialogShows("验证码已发送"));
		type(reg, R.id.et_code, AppServer.lastSmsCode(NEW));
		tap(reg, R.id.bt_register);
		waitUntil(dialogShows("注册成功"));
		waitUntil(finishing(reg));
	}

	@Test
	public void checksAndTheCodeAnswersWithTheCountdown() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		TextView hint = (TextView) reg.findViewById(R.id.tv_codetext);
		fill(reg, "", "abcdef", "abcdef");
		tap(reg, R.id.bt_clickcode);
		assertEquals("用户名或密码为空", ShadowToast.getTextOfLatestToast());
		// An eleven-digit string that still fails the phone-number check, so this toast appears
		// before any request is sent.
		fill(reg, "23800000002", "abcdef", "abcdef");
		tap(reg, R.id.bt_clickcode);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		fill(reg, NEW, "abc", "abc");
		tap(reg, R.id.bt_clickcode);
		assertEquals("密码小于六位数", ShadowToast.getTextOfLatestToast());
		fill(reg, NEW, "abcdef", "abcdeg");
		tap(reg, R.id.bt_clickcode);
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());

		// This number passes every local check, and only the server refuses it. The countdown
		// still starts, so the button is locked and the hint shows the remaining seconds.
		fill(reg, "13900000009", "abcdef", "abcdef");
		tap(reg, R.id.bt_clickcode);
		waitUntil(dialogShows("该手机号未授权，请联系管理员授权后注册"));
		assertFalse(reg.findViewById(R.id.bt_clickcode).isClickable());
		assertTrue(hint.getText().toString().matches("如果未收到验证码，请在\\d+秒后重试"));
		// After 119 of the 120 seconds the button is still locked. One more second, 119 + 1 = 120,
		// ends the countdown and restores the hint and the button.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(119));
		assertFalse(reg.findViewById(R.id.bt_clickcode).isClickable());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("请点击获取验证码", hint.getText().toString());
		assertTrue(reg.findViewById(R.id.bt_clickcode).isClickable());

		fill(reg, NEW, "abcdef", "abcdef");
		tap(reg, R.id.bt_clickcode);
		waitUntil(dialogShows("验证码已发送"));
		// After a code has really been sent, the full 120 seconds pass so the button works again.
		// The second request inside five minutes is then refused by the server.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(120));
		tap(reg, R.id.bt_clickcode);
		waitUntil(dialogShows("您的操作太频繁，请五分钟后再试"));
	}

	@Test
	public void eachAnswerToRegistering() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		fill(reg, NEW, "abcdef", "abcdef");
		tap(reg, R.id.bt_register);
		assertEquals("验证码为空", ShadowToast.getTextOfLatestToast());
		tap(reg, R.id.bt_clickcode);
		waitUntil(dialogShows("验证码已发送"));
		String code = AppServer.lastSmsCode(NEW);
		// Picks a code that is certain to differ from the one sent: if the server sent "000000",
		// it types "111111", and otherwise it types "000000".
		type(reg, R.id.et_code, code.equals("000000") ? "111111" : "000000");
		tap(reg, R.id.bt_register);
		waitUntil(toastShows("验证码错误"));
		assertTrue(reg.findViewById(R.id.bt_register).isClickable());
		fill(reg, "13900000009", "abcdef", "abcdef");
		tap(reg, R.id.bt_register);
		waitUntil(toastShows("管理员未给用户授权，请联系管理员授权"));

		String server = Url.URL;
		// Port 0 lets the system choose a free loopback port. The port is recorded and the socket
		// closed, so the URL points at a port with nothing listening and the request fails to
		// connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Url.URL = "http://127.0.0.1:" + closed.getLocalPort() + "/app/";
		closed.close();
		tap(reg, R.id.bt_register);
		waitUntil(dialogShows("网络连接失败"));
		assertTrue(reg.findViewById(R.id.bt_register).isClickable());
		// Url.URL is static, so it must be restored for the last step to reach the test server
		// again.
		Url.URL = server;

		// PHONE from the base case belongs to a user who is already registered, so the server
		// answers with this dialog and the screen finishes.
		fill(reg, PHONE, "abcdef", "abcdef");
		tap(reg, R.id.bt_register);
		waitUntil(dialogShows("用户已经注册"));
		waitUntil(finishing(reg));
	}
}
