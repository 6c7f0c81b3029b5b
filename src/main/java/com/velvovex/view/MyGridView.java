package com.velvovex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 不滚动的GridView：在列表项里按全部内容的高度展开。
 * 触摸没有落在任何格子上时交给 OnTouchInvalidPositionListener 决定是否消费。
 */
public class MyGridView extends GridView {

    public interface OnTouchInvalidPositionListener {
        /**
         * @param motionEvent the action of the touch (MotionEvent.ACTION_*)
         * @return true when the touch is consumed; false lets it go on to the parent (the list row)
         */
        boolean onTouchInvalidPosition(int motionEvent);
    }

    private OnTouchInvalidPositionListener onTouchInvalidPositionListener;
    private boolean touchInvalid;

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        onTouchInvalidPositionListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不设上限，GridView 会量出全部行的高度
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 按下时决定：落在空白处的这一次触摸整个交给监听者
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchInvalid = onTouchInvalidPositionListener != null
                    && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION;
        }
        if (touchInvalid) {
            return onTouchInvalidPositionListener.onTouchInvalidPosition(ev.getActionMasked());
        }
        return super.onTouchEvent(ev);
    }
}
