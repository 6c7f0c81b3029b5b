/*
 * Holds one picked image as both its file path and a decoded bitmap; both start null and are set
 * separately.
 */
package com.velvovex.util;

import android.graphics.Bitmap;

/**
 * 一张选中的图片：文件路径和图片
 */
public class ImageItem {
	private String imagePath;
	private Bitmap bitmap;

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
