/*
 * Keeps at most one HUD dialog per Context in a weak map. show first dismisses any dialog already
 * stored for that Context, then builds a dialog that cannot be cancelled, shows either the spinner
 * or the error icon, and stores it. showErrorWithStatus also posts a delayed dismiss to the
 * main-thread handler.
 */
package com.velvovex.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.WeakHashMap;

import velvovex.com.qingniu.R;

/**
 * 提示浮层：每个 Context（界面）最多一个。
 * showWithStatus 转圈等待，直到 dismiss；showErrorWithStatus 显示错误，两秒后自己消失。
 */
public class SVProgressHUD {

    private static final long ERROR_DURATION = 2000;

    /**
     * Weak keys: an activity with no other references drops out of the map without dismiss being
     * called.
     */
    private static final Map<Context, Dialog> huds = new WeakHashMap<Context, Dialog>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void showWithStatus(Context context, String status) {
        show(context, status, false);
    }

    public static void showErrorWithStatus(final Context context, String status) {
        final Dialog hud = show(context, status, true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 只关这一次的错误提示，期间换成别的提示就不动
                if (huds.get(context) == hud) {
                    dismiss(context);
                }
            }
        }, ERROR_DURATION);
    }

    public static boolean isShowing(Context context) {
        Dialog hud = huds.get(context);
        return hud != null && hud.isShowing();
    }

    public static void dismiss(Context context) {
        // Removes the entry before dismissing; when nothing is stored for this Context, nothing
        // happens.
        Dialog hud = huds.remove(context);
        if (hud != null) {
            hud.dismiss();
        }
    }

    private static Dialog show(Context context, String status, boolean error) {
        dismiss(context);
        Dialog hud = new Dialog(context, R.style.view_dialog);
        hud.setContentView(R.layout.view_svprogresshud);
        // Not cancelable: the back key never closes it, so a spinner stays until dismiss.
        hud.setCancelable(false);
        hud.findViewById(R.id.view_hud_spinner).setVisibility(error ? View.GONE : View.VISIBLE);
        hud.findViewById(R.id.view_hud_error).setVisibility(error ? View.VISIBLE : View.GONE);
        ((TextView) hud.findViewById(R.id.view_message)).setText(status);
        hud.show();
        huds.put(context, hud);
        return hud;
    }
}
