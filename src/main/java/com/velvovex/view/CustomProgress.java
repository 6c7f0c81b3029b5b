package com.velvovex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.widget.TextView;

import velvovex.com.qingniu.R;

/**
 * 等待框：转圈和一句话（正在加载、正在开门等）。
 */
public class CustomProgress extends Dialog {

    private CustomProgress(Context context) {
        super(context, R.style.view_dialog);
    }

    /**
     * Shows the dialog with the message and returns it. The caller dismisses it; when
     * cancelable, the back key cancels it too.
     */
    public static CustomProgress show(Context context, CharSequence message, boolean cancelable,
            OnCancelListener cancelListener) {
        CustomProgress dialog = new CustomProgress(context);
        dialog.setContentView(R.layout.view_custom_progress);
        ((TextView) dialog.findViewById(R.id.view_message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
