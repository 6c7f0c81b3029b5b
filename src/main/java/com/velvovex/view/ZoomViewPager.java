/*
 * Lets a pager of zoomable images survive an IllegalArgumentException from ViewPager's own
 * intercept check: the exception is caught and the event is reported as not intercepted, so the
 * touch stays with the child.
 */
package com.velvovex.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 放图片的ViewPager。放大的 ZoomImageView 自己要求父视图不拦截手势；
 * 双指缩放结束时 ViewPager 可能因手指编号失效而抛 IllegalArgumentException，这里当作不拦截。
 */
public class ZoomViewPager extends ViewPager {

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
