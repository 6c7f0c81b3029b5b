/*
 * Covers the two ways of leaving the main screen. The exit menu item, once its popup is confirmed,
 * finishes the screen, sets the login flag to 0 and leads to the login screen, as a fresh
 * LeadActivity then does too. Two presses of Back show a hint toast, then finish the screen and
 * call System.exit, which a temporary SecurityManager stops.
 */
package com.velvovex.activity;

import android.view.KeyEvent;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import velvovex.com.qingniu.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLogoutTest extends AccountCase {

	@Test
	public void logOutFromTheMenuAndTheNextStartAsksForTheLogin() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(main, R.id.ll_my_exit);
		PopupWindow ask = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(ask.isShowing());
		// Confirming in the popup is what finishes the screen and clears the flag; showing the
		// popup alone does neither.
		ask.getContentView().findViewById(R.id.tv_ensure).performClick();
		assertTrue(main.isFinishing());
		assertEquals(0, prefs().getInt("login", 1));
		follow(main, LoginActivity.class);
		// With the flag at 0, a newly started LeadActivity goes to the login screen as well.
		follow(Robolectric.buildActivity(LeadActivity.class).setup().get(), LoginActivity.class);
	}

	@Test
	public void twoPressesOfBackLeaveTheApp() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// MyApp.exit ends with System.exit(0): stop it there so the test's JVM lives on
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed in finally, so later tests run without it even if an
			// assertion here fails.
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());
	}
}
