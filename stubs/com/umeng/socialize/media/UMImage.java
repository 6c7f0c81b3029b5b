// Stands in for the Umeng share SDK's UMImage (com.umeng.socialize.media): an image to share, from a URL or a Bitmap.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {

    /** The image's address, or null when it was given as a Bitmap. */
    public final String url;
    /** The image, or null when it was given as an address. */
    public final Bitmap bitmap;

    public UMImage(Context context, String url) {
        this.url = url;
        this.bitmap = null;
    }

    public UMImage(Context context, Bitmap bitmap) {
        this.url = null;
        this.bitmap = bitmap;
    }
}
