/*
 * Tests the launch screen. On a first run it shows four guide pages whose start button shows only
 * on the last page and leads to login; a later run goes to login directly. When logged in, it
 * starts the main screen. On a return without the location permission it asks for it. If refused,
 * it shows a HUD for five seconds and then opens the app's settings page, and once the permission
 * is granted it goes on to the main screen.
 */
package com.velvovex.activity;

import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.velvovex.AppCase;
import com.velvovex.svprogresshud.SVProgressHUD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeadActivityTest extends AppCase {

	@Test
	public void firstRunShowsFourGuidePagesThenLoginAndLaterStartsSkipTheGuide() throws Exception {
		LeadActivity lead = Robolectric.buildActivity(LeadActivity.class).setup().get();
		ViewPager pager = (ViewPager) lead.findViewById(R.id.vp_lead);
		View start = lead.findViewById(R.id.now_click);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(4, ((ViewGroup) lead.findViewById(R.id.viewGroup)).getChildCount());
		assertEquals(View.INVISIBLE, start.getVisibility());
		// The start button follows the current page: it is visible on the last index, 3, and
		// hidden again on 2.
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, start.getVisibility());
		pager.setCurrentItem(2);
		assertEquals(View.INVISIBLE, start.getVisibility());
		pager.setCurrentItem(3);
		start.performClick();
		follow(lead, LoginActivity.class);

		// A second launch, after the guide was finished, goes straight to login.
		LeadActivity again = Robolectric.buildActivity(LeadActivity.class).setup().get();
		follow(again, LoginActivity.class);
	}

	@Test
	public void loggedInStartsGoToTheMainScreenAndComingBackChecksTheLocationPermission() throws Exception {
		loggedIn();
		ActivityController<LeadActivity> controller = Robolectric.buildActivity(LeadActivity.class).setup();
		LeadActivity lead = controller.get();
		assertEquals(MainActivity.class.getName(), shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
		// The screen stays open under the main screen, so the later lifecycle steps act on the
		// same instance.
		assertFalse(lead.isFinishing());

		// back on this screen without the permission: it asks; refused, it sends the user to the settings after 5 s
		String location = android.Manifest.permission.ACCESS_COARSE_LOCATION;
		// Robolectric gives the app every permission its manifest names: take this one out of the list
		String[] held = shadowOf(lead.getPackageManager()).getInternalMutablePackageInfo(lead.getPackageName()).requestedPermissions;
		int index = Arrays.asList(held).indexOf(location);
		// Nulling the entry, rather than removing it, keeps the array's length and the index, so
		// the permission can be put back later.
		held[index] = null;
		// Pause, stop and restart replay a return to this screen, which is when the permission
		// check runs.
		controller.pause().stop().restart();
		ShadowActivity.PermissionsRequest asked = shadowOf(lead).getLastRequestedPermission();
		assertEquals(1, asked.requestCode);
		assertEquals(location, asked.requestedPermissions[0]);
		// Robolectric records the request without answering it, so the denial is delivered by hand
		// with the same request code.
		lead.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(SVProgressHUD.isShowing(lead));
		// Advancing the looper clock by five seconds fires the delayed step that hides the HUD and
		// opens the settings page.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(SVProgressHUD.isShowing(lead));
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(lead).getNextStartedActivity().getAction());

		// back from the settings with the permission granted: on to the main screen
		held[index] = location;
		// Resume and pause close out the previous visit before restart replays another return, now
		// with the permission held.
		controller.resume().pause().stop().restart();
		assertEquals(MainActivity.class.getName(), shadowOf(lead).getNextStartedActivity().getComponent().getClassName());
	}
}
