package com.velvovex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.widget.TextView;

import velvovex.com.qingniu.R;

/**
 * 提示框：警告标记和一句话（网络错误、未选择地址等）。
 */
public class CustomWarnProgress extends Dialog {

    private CustomWarnProgress(Context context) {
        super(context, R.style.view_dialog);
    }

    /**
     * Shows the dialog with the message and returns it. The caller dismisses it; when
     * cancelable, the back key cancels it too.
     */
    public static CustomWarnProgress show(Context context, CharSequence message, boolean cancelable,
            OnCancelListener cancelListener) {
        CustomWarnProgress dialog = new CustomWarnProgress(context);
        dialog.setContentView(R.layout.view_custom_warn_progress);
        ((TextView) dialog.findViewById(R.id.view_message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
