/*
 * Clips the Volley network image to a rounded rectangle before drawing, so the loaded image and
 * any placeholder share the same round shape.
 */
package com.velvovex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 圆角网络图片（头像）：圆角半径为短边的一半，正方形时即为圆形
 */
public class RoundRectImageView extends NetworkImageView {
	/**
	 * The path and rect are reused on every draw, so onDraw allocates nothing.
	 */
	private Path path = new Path();
	private RectF rect = new RectF();

	public RoundRectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, r, r, Path.Direction.CW);
		// The save and restore pair drops the clip once super.onDraw has finished.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
