/*
 * A ViewPager for the previewer. It lets a zoomed ImageViewTouch pan before the pager pages, and
 * it can lock paging. It turns single taps and long presses into performClick and
 * performLongClick. Taps in the top and bottom 70 dp bands are ignored, and so are taps in a
 * computed rotate-control rectangle near the bottom centre, unless that rectangle is enabled.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class PreviewViewPager extends ViewPager {
    private final GestureDetector gestureDetector;
    /**
     * False locks paging through onTouchEvent and onInterceptTouchEvent.
     */
    private boolean canScroll = true;
    /**
     * When true, taps inside the rotate rectangle also reach the gesture detector.
     */
    private boolean insideLLRotateCanClick = false;
    private class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            performClick();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            performLongClick();
            super.onLongPress(e);
        }
    }

    public PreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new SimpleOnGestureListener());
        // The rectangle is computed once, here, from the full display size rather than from this
        // view's measured size.
        calculateLLRotateLocation();
    }

    /**
     * 旋转布局位置
     */
    private int llLeft,
            llTop,
            llBottom,
            llWidth,
            llHeight,
            llRight;


    /**
     * 计算旋转布局的上下左右
     */
    private void calculateLLRotateLocation() {
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // At density 3 on a 1080×2340 display: width 147 + 96 = 243 px and left (1080 − 243) / 2 =
        // 418; height 48 + 48 = 96 px and top 2340 − 96 − 360 = 1884.
        llWidth = QMUIDisplayHelper.dpToPx(49) + 48 * 2;
        llHeight = QMUIDisplayHelper.dpToPx(16) + 48;
        llLeft = (width - llWidth) / 2;
        llTop = height - llHeight - QMUIDisplayHelper.dpToPx(120);
        llRight = llLeft + llWidth;
        llBottom = llTop + llHeight;
    }
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            // ImageViewTouch.canScroll(dx) is true while a zoomed image can still move that way,
            // so the drag goes to the image instead of turning the page.
            return ((ImageViewTouch) v).canScroll(dx) || super.canScroll(v, checkV, dx, x, y);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (canScroll) {
            return super.onTouchEvent(ev);
        } else {
            int action = ev.getAction();
            // When locked, only ACTION_DOWN is claimed, so the pager never moves a page.
            return action == MotionEvent.ACTION_DOWN;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        // Event coordinates are relative to this view and are compared with the display-based
        // rectangle.
        boolean outsideLLRotate = x < llLeft || x > llRight || y > llBottom || y < llTop;
        float density = getResources().getDisplayMetrics().density;
        //      是否在除去播放、暂停的边界内
        boolean inCanLongClick = ev.getY() < (getHeight() - 70 * density)
                && ev.getY() > (70 * density);
        // At density 3 with a 2340 px tall view, only taps with 210 < y < 2130 reach the detector.
        // super always runs, so paging is unaffected by this filter.
        if (inCanLongClick && (outsideLLRotate || insideLLRotateCanClick)) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (canScroll) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Returning false leaves every event to the children while paging is locked.
            return false;
        }
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setInsideLLRotateCanClick(boolean insideLLRotateCanClick) {
        this.insideLLRotateCanClick = insideLLRotateCanClick;
    }
}
