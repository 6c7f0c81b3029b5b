// Stands in for the Umeng share SDK's ShareAction (com.umeng.socialize): records each share and reports it to the listener.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No share service is here: open() shares to the first platform of the display list by adding
 * this action to {@link #shared} (readable by tests and runs) and then calling the listeners'
 * onResult(platform) on the main thread.
 */
public class ShareAction {

    /** Every share opened in this process, oldest first. */
    public static final List<ShareAction> shared = Collections.synchronizedList(new ArrayList<ShareAction>());

    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener[] listeners = new UMShareListener[0];

    /** What was shared, set by open(). */
    public SHARE_MEDIA platform;
    public String text;
    public String targetUrl;
    public String title;
    public UMImage media;

    /** No share board is shown, so the activity is not needed. */
    public ShareAction(Activity activity) {
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        this.displayList = list;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setListenerList(UMShareListener... listeners) {
        this.listeners = listeners;
        return this;
    }

    public void open() {
        platform = displayList.length > 0 ? displayList[0] : null;
        shared.add(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (UMShareListener listener : listeners) {
                    if (listener != null) {
                        listener.onResult(platform);
                    }
                }
            }
        });
    }
}
