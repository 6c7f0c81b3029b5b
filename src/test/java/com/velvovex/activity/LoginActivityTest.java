/*
 * Drives the login screen under Robolectric through the inherited helpers. It covers a good login
 * that saves the account and opens the main screen, the local field checks, each server answer
 * with its toast, dialog or next screen, and a refused connection. The first two tests need the
 * server at Url.URL to answer for PHONE and the other numbers used here. The third test points
 * Url.URL at a loopback port that has just been closed.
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

import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AccountCase {

	@Test
	public void logInStoresNameAndPhoneAndOpensTheMainScreen() throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the fields are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, PHONE, "123456");
		// The login answer is not handled at once, so the saved values are read only after the
		// screen has started its next activity.
		waitUntil(started(login));
		assertEquals("张三", prefs().getString("name", null));
		assertEquals(PHONE, prefs().getString("phone", null));
		// The login flag is an int: 1 after a good login, while MainActivityLogoutTest expects 0
		// after logging out.
		assertEquals(1, prefs().getInt("login", 0));
		MainActivity main = follow(login, MainActivity.class);
		assertEquals("张三", ((TextView) main.findViewById(R.id.et_update_username)).getText().toString());
	}

	@Test
	public void checksTheFieldsThenHandlesEachAnswer() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The next three are refused on the screen itself with a toast, checked with no wait: an
		// empty field, a number the screen rejects, and a five-character password. None of them
		// leaves a dialog up.
		logIn(login, "", "123456");
		assertEquals("用户名或密码为空", ShadowToast.getTextOfLatestToast());
		logIn(login, "23800000001", "123456");
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		logIn(login, PHONE, "12345");
		assertEquals("密码小于六位数", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());

		// An unknown number and a wrong password come back from the server as toasts, so each
		// check has to poll.
		logIn(login, "13900000009", "123456");
		waitUntil(toastShows("帐号不存在，请联系管理员登记添加权限"));
		logIn(login, PHONE, "654321");
		waitUntil(toastShows("密码错误"));
		// This number is expected to be unregistered: a dialog shows and RegisterActivity is
		// started.
		logIn(login, "13800000002", "123456");
		waitUntil(started(login));
		assertEquals("帐号未注册", dialog());
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// 首次登录把帐号绑在这台手机上；另一台手机（另一个标识）登录时要先验证
		logIn(login, PHONE, "123456");
		waitUntil(started(login));
		// Drains the intent this login started, so it is not taken for the one checked further
		// down.
		shadowOf(login).getNextStartedActivity();
		// With the saved imsi removed, the second screen's login counts as coming from another
		// phone.
		prefs().edit().remove("imsi").commit();
		LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(other, PHONE, "123456");
		waitUntil(started(other));
		assertEquals("帐号已被其他手机绑定，请验证后登录", dialog());
		assertEquals(FindPasswordActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNothingListeningTheScreenShowsTheNetworkFailure() throws Exception {
		// Port 0 lets the system pick a free loopback port. Closing the socket right away leaves
		// nothing listening there, so the request fails at once instead of hanging.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Url.URL = "http://127.0.0.1:" + closed.getLocalPort() + "/app/";
		closed.close();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		logIn(login, PHONE, "123456");
		waitUntil(dialogShows("网络连接失败"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
