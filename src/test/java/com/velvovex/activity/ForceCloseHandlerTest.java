/*
 * Checks that ForceCloseHandler, once installed, sends an uncaught exception to the server as a
 * bug report. The report carries the stored phone, the exception text and a system field of 1. The
 * test then checks that the exception is still handed to the handler that was in place before.
 */
package com.velvovex.activity;

import com.velvovex.AppCase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForceCloseHandlerTest extends AppCase {

	@Test
	public void anUncaughtExceptionReachesTheServerAsABugReportWithTheStoredPhone() throws Exception {
		loggedIn();
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		// The previous default handler is kept and put back in finally, so later tests run with
		// the usual one.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// installed as MyApp.onCreate does, in front of a handler that stands for the system's
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				handedOn.add(e);
			}
		});
		try {
			ForceCloseHandler.getInstance().init(RuntimeEnvironment.getApplication());
			Thread crashing = new Thread(new Runnable() {
				public void run() {
					throw new IllegalStateException("boom");
				}
			});
			crashing.start();
			// The report reaches the server asynchronously, so the server's list of reports is
			// polled until one arrives.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return AppServer.bugReports().length() > 0;
				}
			});
			JSONObject bug = AppServer.bugReports().getJSONObject(0);
			assertEquals(PHONE, bug.getString("mobile"));
			assertTrue(bug.getString("content").contains("java.lang.IllegalStateException: boom"));
			assertEquals(1, bug.getInt("system"));
			// Joining the crashed thread makes sure the handler chain has finished, so handedOn is
			// complete before it is read.
			crashing.join(10000);
			assertEquals("boom", handedOn.get(0).getMessage());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
