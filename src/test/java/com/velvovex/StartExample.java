package com.velvovex;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovex.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 * Starts the server stand-in, launches the manifest's launcher as the phone would, follows each
 * screen it starts and prints what the screen on top shows; then taps the guide's button and
 * starts the app a second time. With -Dscreen=NAME (a screen of com.velvovex.activity that
 * nothing in this version starts), it logs in on the login screen with the seed account instead,
 * then starts that screen the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Url.URL = AppServer.start();
		String screen = System.getProperty("screen");
		if (screen != null) {
			AppCase.login();
			System.out.println("-- logged in as " + AppCase.PHONE);
			shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // its main screen, which the named one stands for
			show(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.velvovex.activity." + screen));
			return;
		}
		Activity top = launch();
		ViewPager guide = (ViewPager) find(top.getWindow().getDecorView(), ViewPager.class);
		if (guide != null) {
			guide.setCurrentItem(guide.getAdapter().getCount() - 1);
			View button = top.findViewById(velvovex.com.qingniu.R.id.now_click);
			System.out.println("-- tapping \"" + ((TextView) button).getText() + "\"");
			button.performClick();
			System.out.println("-- starting the app again");
			launch();
		}
	}

	private static Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setComponent(new ComponentName(launcher.activityInfo.packageName, launcher.activityInfo.name));
		return show(main);
	}

	/** Starts the screen, follows each screen it starts and prints the one on top. */
	private static Activity show(Intent intent) throws Exception {
		Activity top = start(intent);
		Intent next;
		while ((next = shadowOf(top).getNextStartedActivity()) != null) {
			top = start(next);
		}
		System.out.println("== " + top.getClass().getSimpleName());
		print(top.getWindow().getDecorView(), "  ");
		return top;
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? "#" + view.getResources().getResourceEntryName(view.getId()) : "";
		String line = indent + view.getClass().getSimpleName() + id;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
			line += " page " + (((ViewPager) view).getCurrentItem() + 1) + " of " + ((ViewPager) view).getAdapter().getCount();
		}
		System.out.println(line);
		if (view instanceof ViewGroup && !(view instanceof ViewPager)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
