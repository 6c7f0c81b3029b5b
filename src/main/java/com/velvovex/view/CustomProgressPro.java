/*
 * A dialog with a message, a progress bar and a percent label, used for downloads. show inflates
 * the layout, keeps the three views in fields and sets the window width after showing. setProgress
 * and setMessage then update those views, so they need an instance returned by show and must run
 * on the main thread.
 */
package com.velvovex.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import velvovex.com.qingniu.R;

/**
 * 下载进度框：一句话和一条进度条（安装包下载）。
 */
public class CustomProgressPro extends Dialog {

    /**
     * These are assigned only inside show, and the constructor is private, so every usable
     * instance comes from show.
     */
    private TextView tvMessage;
    private ProgressBar progressBar;
    private TextView tvPercent;

    private CustomProgressPro(Context context) {
        super(context, R.style.view_dialog);
    }

    /**
     * Shows the dialog, width pixels wide, with the message and an empty bar, and returns it.
     */
    public static CustomProgressPro show(Context context, CharSequence message, boolean cancelable,
            OnCancelListener cancelListener, int width) {
        CustomProgressPro dialog = new CustomProgressPro(context);
        dialog.setContentView(R.layout.view_custom_progress_pro);
        dialog.tvMessage = (TextView) dialog.findViewById(R.id.view_message);
        dialog.progressBar = (ProgressBar) dialog.findViewById(R.id.view_progress);
        dialog.tvPercent = (TextView) dialog.findViewById(R.id.view_percent);
        dialog.tvMessage.setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        // Width is in pixels, and the height wraps the content.
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Fills the bar to current / total (bytes); a total of 0 or less is unknown and changes nothing.
     */
    public void setProgress(long total, long current) {
        if (total <= 0) {
            return;
        }
        // current is capped at total, so the bar never goes past 100. Multiplying before dividing,
        // in long, keeps the percent from rounding down to 0. Example: 3,500,000 of 7,000,000
        // bytes gives 50.
        int percent = (int) (Math.min(current, total) * 100 / total);
        progressBar.setProgress(percent);
        tvPercent.setText(percent + "%");
    }

    public void setMessage(CharSequence message) {
        tvMessage.setText(message);
    }
}
