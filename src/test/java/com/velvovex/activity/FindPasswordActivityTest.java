/*
 * Tests the two-step password reset. The first screen sends an SMS code for a phone and leads to
 * the second. The second takes the code and the new password twice and, on success, leads to
 * login, where the new password works. The second test runs each local check in turn. It then
 * covers the server's answers for an unknown user, a wrong code and no connection.
 */
package com.velvovex.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velvovex.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest extends AccountCase {

	/**
	 * This fills the second step's three fields and taps confirm; the idle inside tap runs the
	 * local checks, so a toast can be read right after.
	 */
	private static void fill(FindPasswordNextActivity next, String code, String password, String again) {
		type(next, R.id.et_code, code);
		type(next, R.id.et_password, password);
		type(next, R.id.et_password_ensure, again);
		tap(next, R.id.bt_ensure);
	}

	@Test
	public void resetThePasswordInTwoStepsThenLogInWithIt() throws Exception {
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		assertEquals(View.GONE, find.findViewById(R.id.bt_next).getVisibility());
		type(find, R.id.et_phone, PHONE);
		tap(find, R.id.bt_send);
		waitUntil(dialogShows("验证码已发送"));
		assertFalse(find.findViewById(R.id.bt_send).isClickable());
		tap(find, R.id.bt_next);
		FindPasswordNextActivity next = follow(find, FindPasswordNextActivity.class);
		// AppServer.lastSmsCode returns the code the server issued for this phone, so the reset
		// uses the real value.
		fill(next, AppServer.lastSmsCode(PHONE), "654321", "654321");
		waitUntil(dialogShows("验证成功，请以新密码登录"));
		// The login screen is started from a Timer's thread, so the test waits for it instead of
		// reading the next activity at once.
		waitUntil(started(next));
		LoginActivity login = follow(next, LoginActivity.class);
		logIn(login, PHONE, "654321");
		waitUntil(started(login));
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void checksAndAnswersOfBothSteps() throws Exception {
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		tap(find, R.id.bt_send);
		assertEquals("手机号为空", ShadowToast.getTextOfLatestToast());
		type(find, R.id.et_phone, "1380000000");
		tap(find, R.id.bt_send);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

		// The server has no account for this phone; the local checks below still come first, in
		// the order the toasts show.
		Intent unknown = new Intent().putExtra("phone", "13900000009");
		FindPasswordNextActivity next = Robolectric.buildActivity(FindPasswordNextActivity.class, unknown).setup().get();
		fill(next, "", "", "");
		assertEquals("用户名或密码为空", ShadowToast.getTextOfLatestToast());
		fill(next, "", "12345", "12345");
		assertEquals("密码小于六位数", ShadowToast.getTextOfLatestToast());
		fill(next, "", "123456", "123457");
		assertEquals("密码不一致", ShadowToast.getTextOfLatestToast());
		fill(next, "", "123456", "123456");
		assertEquals("验证码为空", ShadowToast.getTextOfLatestToast());
		fill(next, "123456", "123456", "123456");
		waitUntil(dialogShows("用户不存在"));

		next = Robolectric.buildActivity(FindPasswordNextActivity.class, new Intent().putExtra("phone", PHONE)).setup().get();
		// No code was requested for this phone in this test, so the server reports a wrong code.
		fill(next, "123456", "654321", "654321");
		waitUntil(dialogShows("验证码错误"));

		// Nothing answers on port 1, so the request fails and the network-error dialog appears.
		Url.URL = "http://127.0.0.1:1/app/";
		fill(next, "123456", "654321", "654321");
		waitUntil(dialogShows("网络连接失败"));
		for (Dialog d : ShadowDialog.getShownDialogs()) { // the progress closes too
			assertFalse(d.isShowing() && "正在修改密码...".equals(((TextView) d.findViewById(R.id.view_message)).getText().toString()));
		}
	}
}
