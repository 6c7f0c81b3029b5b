/*
 * Returns a new ARGB bitmap the size of the input with its corners rounded; the input bitmap is
 * left unchanged.
 */
package com.velvovex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * 头像圆角处理：圆角半径为短边的一半，正方形图片即成圆形
 */
public class GetRoundBitmapUtil {
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// Example: a 100x60 bitmap gets radius 30, so its two short sides become semicircles.
		float r = Math.min(w, h) / 2f;
		canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, paint);
		// SRC_IN keeps the photo only where the rounded rectangle was drawn, and leaves everything
		// outside it transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
