package com.velvovex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.widget.TextView;

import velvovex.com.qingniu.R;

/**
 * 公告框：一段较长的说明文字。
 */
public class CustomProgressGongGao extends Dialog {

    private CustomProgressGongGao(Context context) {
        super(context, R.style.view_dialog);
    }

    /**
     * Shows the dialog with the message and returns it. The caller dismisses it; when
     * cancelable, the back key cancels it too.
     */
    public static CustomProgressGongGao show(Context context, CharSequence message, boolean cancelable,
            OnCancelListener cancelListener) {
        CustomProgressGongGao dialog = new CustomProgressGongGao(context);
        dialog.setContentView(R.layout.view_custom_progress_gonggao);
        ((TextView) dialog.findViewById(R.id.view_message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
