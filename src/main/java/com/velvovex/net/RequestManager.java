/*
 * Holds the one request queue and image loader used in the process. createInstance must run before
 * getInstance, which otherwise returns null; calling it again builds and starts a second queue and
 * replaces the first in the field.
 */
package com.velvovex.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * 类名，文件名 : RequestManager.java <br>
 * 功能说明 : Volley 请求队列与图片加载（内存缓存）  <br>
 */
public class RequestManager {

	private static RequestManager instance;
	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private RequestManager(Context context) {
		// 不用 Volley.newRequestQueue：它连带旧的 org.apache.http 客户端，这里只要 HttpURLConnection
		requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
				new BasicNetwork(new HurlStack()));
		// Starts the dispatcher threads; without this, requests added to the queue would never
		// run.
		requestQueue.start();
		// 内存缓存：按图片字节数计，最多 4MB
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts bytes, not entries, so the 4 MB cap fits about 26 bitmaps of 200 x 200 at
				// 4 bytes per pixel (160,000 bytes each).
				return value.getByteCount();
			}
		};
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				// The key is whatever ImageLoader passes, so one URL loaded at different sizes can
				// take several entries.
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	public static void createInstance(Context context) {
		instance = new RequestManager(context);
	}

	public static RequestManager getInstance() {
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
