package com.velvovex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.velvovex.AppCase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import velvovex.com.qingniu.R;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the account screens' tests share: typing, tapping, and reading what a screen shows. */
public abstract class AccountCase extends AppCase {

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	static void logIn(LoginActivity login, String phone, String password) {
		type(login, R.id.et_user_name, phone);
		type(login, R.id.et_password, password);
		tap(login, R.id.bt_login);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("qingniu", Context.MODE_PRIVATE);
	}

	/** The message of the dialog shown last (the app's progress, warning and success dialogs). */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? null : ((TextView) d.findViewById(R.id.view_message)).getText().toString();
	}

	static Callable<Boolean> dialogShows(final String message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(dialog());
			}
		};
	}

	static Callable<Boolean> toastShows(final String message) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return message.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** Holds once the screen has started another (the code starts some from a Timer's thread). */
	static Callable<Boolean> started(final Activity screen) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(screen).peekNextStartedActivity() != null;
			}
		};
	}

	static Callable<Boolean> finishing(final Activity screen) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		};
	}
}
