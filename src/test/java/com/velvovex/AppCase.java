package com.velvovex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.velvovex.activity.LoginActivity;
import com.velvovex.activity.SelectAddrActivity;
import com.velvovex.util.Url;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import server.AppServer;
import velvovex.com.qingniu.R;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the server stand-in in-process with its seed data, and waiting for replies. */
public abstract class AppCase {

	public static final String PHONE = "13800000001";
	/** The account's communities, in the order the address picker lists them. */
	public static final int CUIZHU = 0, LVZHOU = 1;

	@Before
	public void startServer() throws Exception {
		Url.URL = AppServer.start();
		AppServer.reset();
	}

	/** Closes the dialogs a test leaves open: a timer that closes one later would do it in the next test. */
	@After
	public void closeDialogs() {
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing()) {
				shown.dismiss();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (replies arrive from Volley's threads). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts the activity the given one started last, through its lifecycle, as the phone would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		Assert.assertNotNull("nothing started", next);
		Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The state a successful login leaves behind. */
	public static void loggedIn() {
		RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", Context.MODE_PRIVATE).edit()
				.putString("phone", PHONE).putString("name", "张三").putString("id", "0")
				.putInt("login", 1).putInt("isFirstRun", 1).commit();
	}

	/** Logs in on the login screen, which keeps the account's row in the user table. */
	public static void login() throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_user_name)).setText(PHONE);
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.bt_login).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
	}

	/** Taps a community once the address picker lists them, as a user does: its address becomes the user's. */
	public static void chooseCommunity(SelectAddrActivity select, int community) throws Exception {
		final ListView list = (ListView) select.findViewById(R.id.lv_addr);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0;
			}
		});
		shadowOf(list).performItemClick(community);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The same, on the address picker started on its own. */
	public static void chooseCommunity(int community) throws Exception {
		chooseCommunity(Robolectric.buildActivity(SelectAddrActivity.class).setup().get(), community);
	}
}
