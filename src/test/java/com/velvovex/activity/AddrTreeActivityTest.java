/*
 * Tests the door picker reached from the password screen. The server's doors are listed under
 * their community, a search text narrows the rows, and a tap stores the chosen door in the
 * "qingniu" preferences and finishes the picker. The helpers find text views and list rows by
 * walking the view tree. They also wait for the loading HUD or a dialog closed by a Timer, and
 * replay the password screen's return through its lifecycle. choose bundles opening the picker,
 * tapping a door and coming back into one call.
 */
package com.velvovex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovex.AppCase;
import com.velvovex.svprogresshud.SVProgressHUD;
import com.velvovex.util.Url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddrTreeActivityTest extends AppCase {

	@Test
	public void doorsAreGroupedByCommunitySearchedAndATapStoresTheChoiceAndReturns() throws Exception {
		loggedIn();
		ActivityController<PassOpenActivity> pass = PassOpenActivityTest.open();
		pass.get().findViewById(R.id.tv_addr).performClick();
		AddrTreeActivity tree = loaded(follow(pass.get(), AddrTreeActivity.class));
		View list = tree.findViewById(R.id.expand_list);
		// texts walks the expandable list depth-first, so each community name is followed by its
		// doors, in display order.
		assertEquals(Arrays.asList("翠竹花园", "1幢1单元", "东门人行门", "绿洲小区", "2幢1单元"), texts(list));

		((EditText) tree.findViewById(R.id.et_content)).setText("东门");
		// Idling runs what the text change posted to the main looper before the list is read
		// again.
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList("翠竹花园", "东门人行门"), texts(list));

		tap(tree, "东门人行门");
		assertTrue(tree.isFinishing());
		SharedPreferences sp = tree.getSharedPreferences("qingniu", Context.MODE_PRIVATE);
		// The five stored values are joined with spaces, so one assertion checks them all and
		// shows any value that differs.
		assertEquals("11 100002 102 2 翠竹花园东门人行门", sp.getString("passType", "") + " " + sp.getString("passDevice", "") + " "
				+ sp.getString("passAddrId", "") + " " + sp.getString("passId", "") + " " + sp.getString("passAddr", ""));
		// The picker has finished, so the password screen is brought back through its lifecycle,
		// and on that return it shows the stored door.
		back(pass);
		assertEquals("翠竹花园东门人行门", text(pass.get(), R.id.tv_addr));
		assertEquals(View.VISIBLE, pass.get().findViewById(R.id.tv_pass_record).getVisibility());
	}

	@Test
	public void noPermissionOrNoServerIsSaidAndTheListStaysEmpty() throws Exception {
		loggedIn();
		// Overwriting the stored phone with one other than PHONE makes the reply a no-permission
		// answer, seen as the toast below.
		getPrefs().edit().putString("phone", "13900000009").commit();
		AddrTreeActivity tree = loaded(Robolectric.buildActivity(AddrTreeActivity.class).setup().get());
		assertEquals("无蓝牙权限，请联系管理员添加权限", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), texts(tree.findViewById(R.id.expand_list)));

		// Nothing answers on port 1 of the local host, so the request fails and the network-error
		// dialog is shown.
		Url.URL = "http://127.0.0.1:1/app/";
		tree = loaded(Robolectric.buildActivity(AddrTreeActivity.class).setup().get());
		assertEquals("网络错误", message());
		assertEquals(Collections.emptyList(), texts(tree.findViewById(R.id.expand_list)));
	}

	/** Picks the door in the address screen, reached from the password screen, and comes back. */
	static void choose(ActivityController<PassOpenActivity> pass, String door) throws Exception {
		pass.get().findViewById(R.id.tv_addr).performClick();
		tap(loaded(follow(pass.get(), AddrTreeActivity.class)), door);
		back(pass);
	}

	private static void tap(AddrTreeActivity tree, String door) {
		for (ListView rows : all(tree.findViewById(R.id.expand_list), ListView.class)) {
			for (int i = 0; i < rows.getChildCount(); i++) {
				if (texts(rows.getChildAt(i)).contains(door)) {
					// Every laid-out row in any group whose texts include the door is clicked,
					// with its index passed as both position and id; rows not yet laid out as
					// children are never searched.
					rows.performItemClick(rows.getChildAt(i), i, i);
				}
			}
		}
		shadowOf(getMainLooper()).idle();
	}

	private static void back(ActivityController<PassOpenActivity> pass) {
		// This replays the lifecycle of coming back after the picker finishes, and idling then
		// runs whatever that return posted.
		pass.pause().stop().restart().start().resume();
		shadowOf(getMainLooper()).idle();
	}

	/** Waits until the screen's loading HUD is gone (its reply has arrived). */
	static <T extends Activity> T loaded(final T activity) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The screen shows SVProgressHUD while its request runs, so the HUD disappearing
				// marks the reply as handled.
				return !SVProgressHUD.isShowing(activity);
			}
		});
		// A further idle runs anything still queued on the main looper after the HUD is hidden,
		// such as list updates.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	static SharedPreferences getPrefs() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", Context.MODE_PRIVATE);
	}

	/** The text of the latest app dialog (warning, copied, ...). */
	static String message() throws Exception {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.view_message)).getText().toString();
		// the screen closes it a second later from a Timer thread: let that happen within this test
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !dialog.isShowing();
			}
		});
		return text;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts shown under a view, in order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		for (TextView tv : all(view, TextView.class)) {
			out.add(tv.getText().toString());
		}
		return out;
	}

	/**
	 * The view is collected before its children, depth-first, so results come out in view-tree
	 * order; a view that matches and is also a group is kept and searched.
	 */
	static <T extends View> List<T> all(View view, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(all(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
