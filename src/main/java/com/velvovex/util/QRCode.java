/*
 * Encodes text as a QR code with ZXing and copies the bit matrix into an ARGB bitmap, black for
 * set modules and white everywhere else.
 */
package com.velvovex.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 生成二维码图片：黑色模块、白色底
 */
public class QRCode {
	// 内容无法编码时返回 null
	public static Bitmap createQRImage(String content, int width, int height) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height);
			// 要求的尺寸小于二维码本身时，矩阵会比要求的大
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			// Row-major buffer: module (x, y) goes to index y * w + x, which matches setPixels
			// with stride w.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (WriterException e) {
			e.printStackTrace();
			// null tells callers that encoding failed; only WriterException is caught here.
			return null;
		}
	}
}
