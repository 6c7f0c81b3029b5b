package com.velvovex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.widget.TextView;

import velvovex.com.qingniu.R;

/**
 * 提示框：只有一句话。
 */
public class CustomProgressText extends Dialog {

    private CustomProgressText(Context context) {
        super(context, R.style.view_dialog);
    }

    /**
     * Shows the dialog with the message and returns it. The caller dismisses it; when
     * cancelable, the back key cancels it too.
     */
    public static CustomProgressText show(Context context, CharSequence message, boolean cancelable,
            OnCancelListener cancelListener) {
        CustomProgressText dialog = new CustomProgressText(context);
        dialog.setContentView(R.layout.view_custom_progress_text);
        ((TextView) dialog.findViewById(R.id.view_message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
