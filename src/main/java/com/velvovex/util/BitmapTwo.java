/*
 * Draws first at the origin and second at (left, top) onto a new w-by-h ARGB_4444 bitmap and
 * returns it, or returns null if either input is null.
 */
package com.velvovex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * <p>
 * Description:图片合成
 * </p>
 */
public class BitmapTwo {
	public static Bitmap mixtureBitmap(Bitmap first, Bitmap second, int left,

	int top, int w, int h) {
		if (first == null || second == null) {

			return null;
		}

		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
		Canvas cv = new Canvas(newBitmap);
		cv.drawBitmap(first, 0, 0, null);
		cv.drawBitmap(second, left, top, null);
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		return newBitmap;
	}
}
