package com.velvovex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velvovex.util.Url;

import org.junit.Assert;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the server stand-in in-process with its seed data, and waiting for replies. */
public abstract class AppCase {

	public static final String PHONE = "13800000001";

	@Before
	public void startServer() throws Exception {
		Url.URL = AppServer.start();
		AppServer.reset();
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
}
