/*
 * Zooms and pans a Volley network image by changing the view's own scale and pivot, not an image
 * matrix. Each touch is copied, mapped through the view matrix into parent coordinates, and passed
 * to a ScaleGestureDetector and a GestureDetector. A pinch scales between 1 and MAX_SCALE around
 * its focus, and a double tap switches between 1 and DOUBLE_TAP_SCALE. Dragging while zoomed moves
 * the pivot, and a confirmed single tap calls the shared static listener.
 */
package com.velvovex.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;

/**
 * 可缩放的网络图片：双指缩放、双击放大/还原、放大后拖动，单击通知 OnSingleTouchListener（关闭预览）。
 * 缩放用视图自身的 scale 和 pivot：拖动即移动 pivot，pivot 留在视图内时图片总能盖满视图。
 */
public class ZoomImageView extends NetworkImageView {

    public interface OnSingleTouchListener {
        void onSingTouch();
    }

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private static OnSingleTouchListener onSingleTouchListener;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    /**
     * The listener is shared by every ZoomImageView: the last one set gets the single taps.
     */
    public static void setOnSingleTouchListener(OnSingleTouchListener listener) {
        onSingleTouchListener = listener;
    }

    public ZoomImageView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector see the rest of the gesture and report
                // taps and scrolls.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onSingleTouchListener != null) {
                    onSingleTouchListener.onSingTouch();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any scale above 1, including one set by a pinch, counts as zoomed, so a double
                // tap resets it.
                if (getScaleX() > 1f) {
                    setScale(1f);
                } else {
                    // Putting the pivot at the tap point keeps that spot under the finger while
                    // zooming in.
                    setPivotX(e.getX());
                    setPivotY(e.getY());
                    setScale(DOUBLE_TAP_SCALE);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                float scale = getScaleX();
                // No panning at 1x, where the image already fills the view, or during a pinch,
                // where the scale detector is in charge.
                if (scale <= 1f || scaleGestureDetector.isInProgress()) {
                    return false;
                }
                // 图片跟着手指走：pivot 移动 d，图片移动 d * (1 - scale)
                setPivotX(clamp(getPivotX() + distanceX / (scale - 1f), 0, getWidth()));
                setPivotY(clamp(getPivotY() + distanceY / (scale - 1f), 0, getHeight()));
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // The focus becomes the pivot only when not zoomed, because moving the
                        // pivot while zoomed would make the image jump.
                        if (getScaleX() <= 1f) {
                            setPivotX(detector.getFocusX());
                            setPivotY(detector.getFocusY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Example: at 2.5, a factor of 1.5 would give 3.75, which is clamped to 3.
                        setScale(clamp(getScaleX() * detector.getScaleFactor(), 1f, MAX_SCALE));
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 放大时或双指时，不让 ViewPager 把手势拿去翻页
        if (getScaleX() > 1f || event.getPointerCount() > 1) {
            // Once requested, the parent stops intercepting for the rest of this gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // 手势按父视图坐标计算，不受本视图缩放的影响
        MotionEvent e = MotionEvent.obtain(event);
        // Only the copy is transformed and then recycled, so the original event stays unchanged.
        e.transform(getMatrix());
        scaleGestureDetector.onTouchEvent(e);
        gestureDetector.onTouchEvent(e);
        e.recycle();
        // Always consumes the event and never calls super, so click listeners on this view never
        // fire; taps reach callers only through the static listener.
        return true;
    }

    private void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
