/*
 * Puts a menu layer under a content layer in one FrameLayout and switches between them without
 * animation. attachToActivity moves the activity's content views into the upper layer and puts
 * this view in their place, and setMenu fills the lower layer. showMenu, and a tap on the visible
 * strip of content, both go through setOpen. setOpen flips menuShowing, shows or hides the lower
 * layer and shifts the upper layer right by the view width minus behindOffset. Before drawing its
 * children, each layer passes its canvas to an optional CanvasTransformer with 1 when open and 0
 * when closed.
 */
package com.velvovex.slidingmenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：菜单在下层，界面内容在上层。showMenu 把内容推到右边露出菜单，
 * 点一下露出的那条内容就收回。开合一步到位，没有滑动动画。
 */
public class SlidingMenu extends FrameLayout {

    /** attachToActivity: 只把界面内容（不含标题栏）放进菜单布局 */
    public static final int SLIDING_CONTENT = 1;

    /** 开合时按打开程度（0 关，1 开）变换一层的画布 */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    /**
     * behind holds the menu and is added first, so it draws under above, which holds the activity
     * content.
     */
    private final Layer behind;
    private final Layer above;
    /**
     * Pixel width of the content strip left visible when open. It is also the menu layer's right
     * margin, so the menu never sits under that strip.
     */
    private int behindOffset;
    /**
     * The one open flag. placeAbove, both layers' drawing and the upper layer's touch handling all
     * read it.
     */
    private boolean menuShowing;
    // 渐暗和菜单视差只在滑动过程中才看得到；这里开合一步到位，只记下设置
    private boolean fadeEnabled;
    private float fadeDegree;
    private float behindScrollScale;

    public SlidingMenu(Context context) {
        super(context);
        behind = new Layer(context);
        above = new Layer(context);
        addView(behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts closed: the menu layer stays hidden until setOpen(true).
        behind.setVisibility(View.INVISIBLE);
    }

    /** 菜单打开时内容留在屏幕右边的宽度 */
    public void setBehindOffsetRes(int resId) {
        // Example: a 60dp resource on a 3x screen gives 180 pixels, so on a 1080-pixel-wide view
        // the open content starts at x = 900.
        behindOffset = getResources().getDimensionPixelSize(resId);
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
        // The new margin takes effect on the next layout. placeAbove is not called here, so a menu
        // that is already open keeps its old content offset until the next setOpen or size change.
        behind.requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        behind.transformer = transformer;
        // Redraws so the new transformer applies at once.
        behind.invalidate();
    }

    public void setAboveCanvasTransformer(CanvasTransformer transformer) {
        above.transformer = transformer;
        above.invalidate();
    }

    public void setMenu(View menu) {
        // Holds one menu view only, so any earlier one is removed first.
        behind.removeAllViews();
        behind.addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 把界面已设置的内容视图移到上层，再把菜单布局放进界面。
     * 要在 setContentView 之后调用；调用者只用 SLIDING_CONTENT。
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // Always takes index 0, because each removal shifts the rest down; the loop ends when the
        // content frame is empty.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        // This view now fills the content frame alone, so views added to android.R.id.content
        // later sit beside it, not inside the upper layer.
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        setOpen(true);
    }

    /**
     * Both layers are invalidated because their transformers read menuShowing at draw time.
     */
    private void setOpen(boolean open) {
        menuShowing = open;
        behind.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        placeAbove();
        behind.invalidate();
        above.invalidate();
    }

    /** 菜单开着时内容移到菜单右边，只露出 behindOffset 宽的一条 */
    private void placeAbove() {
        // getWidth() is 0 before the first layout, so opening that early shifts by -behindOffset
        // until onSizeChanged runs this again.
        above.setTranslationX(menuShowing ? getWidth() - behindOffset : 0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the open offset correct after the first layout or a rotation.
        placeAbove();
    }

    /** 一层：画之前交给变换器；菜单开着时上层吃掉触摸，点一下收回菜单 */
    private class Layer extends FrameLayout {
        CanvasTransformer transformer;

        Layer(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (transformer == null) {
                super.dispatchDraw(canvas);
                return;
            }
            // The save and restore pair keeps the transformer's changes from reaching anything
            // drawn after this layer.
            canvas.save();
            transformer.transformCanvas(canvas, menuShowing ? 1f : 0f);
            super.dispatchDraw(canvas);
            canvas.restore();
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Only the upper layer, and only while open, takes the whole gesture from its
            // children, so a tap on the strip never reaches the content.
            return this == above && menuShowing;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (this == above && menuShowing) {
                // Closes on finger lift, not on down. Every event of the gesture is consumed, so
                // the content gets none of them.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setOpen(false);
                }
                return true;
            }
            return super.onTouchEvent(ev);
        }
    }
}
