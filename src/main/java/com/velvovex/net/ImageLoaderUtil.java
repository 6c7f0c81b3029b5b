/*
 * Both helpers hand a URL to a network image view, together with the Volley ImageLoader taken from
 * RequestManager's singleton, which fetches the image and sets it on the view.
 */
package com.velvovex.net;

import com.android.volley.toolbox.NetworkImageView;
import com.velvovex.util.RoundRectImageView;

public class ImageLoaderUtil {

    /**
     * 加载图片
     */
    public static void imageloader(NetworkImageView networkImageView, String url) {

        networkImageView.setImageUrl(url, RequestManager.getInstance().getImageLoader());


    }

    /**
     * 加载圆形头像
     */
    public static void circleImageLoader(RoundRectImageView networkImageView, String url) {

        networkImageView.setImageUrl(url, RequestManager.getInstance().getImageLoader());


    }


}
