/*
 * Teleprompter text view that scrolls itself upward at a fixed pace and cannot be scrolled by
 * touch. The first layout pass wraps the text between spacers and adds a highlight line to a
 * FrameLayout parent. run() then moves the view one pixel per tick while isPlaying is set.
 * Reaching the end pauses playback and jumps back to the top. play and pause toggle the flag and
 * report the change through Callback.
 */
package com.zalrevio.libteleprompter;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;

public class ContentView extends ScrollView implements Runnable {
    private final LinearLayout contentLayout;
    private final TextView contentTextView;
    private final View lineView;
    private boolean isPlaying;
    /**
     * Milliseconds between one-pixel steps; at 250 ms the text moves 4 px per second.
     */
    private long timeInterval = 250;
    private Callback callback;

    public ContentView(Context context) {
        this(context, null);
    }

    public ContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // setWillNotDraw(false) makes sure the view itself draws.
        setLayoutTransition(null);
        setWillNotDraw(false);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentTextView = new TextView(context);
        int padding = QMUIDisplayHelper.dp2px(context, 16);
        QMUIViewHelper.setPaddingLeft(contentTextView, padding);
        QMUIViewHelper.setPaddingRight(contentTextView, padding);
        lineView = new View(context);
        lineView.setBackgroundColor(0x9957FFEE);
        // Built once the view has its height: top/bottom spacers let the text scroll through the middle line
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A half-height top spacer places the first line of text at the vertical centre,
                // where the highlight line sits.
                contentLayout.addView(new View(context), new ViewGroup.LayoutParams(0, getHeight() / 2));
                contentLayout.addView(contentTextView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // A full-height bottom spacer lets the last line scroll past the centre line
                // before isFinish becomes true.
                contentLayout.addView(new View(context), new ViewGroup.LayoutParams(0, getHeight()));
                if (getParent() instanceof FrameLayout) {
                    FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, QMUIDisplayHelper.dp2px(context, 1));
                    lineLp.gravity = Gravity.CENTER_VERTICAL;
                    ((FrameLayout) getParent()).addView(lineView, lineLp);
                }
                // Removed after its first call so the spacers and the line are added only once.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending tick so run() is not posted again after the view leaves the window.
        removeCallbacks(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false turns off touch dragging, so the position only changes through code.
        return false;
    }

    @Override
    public void run() {
        if (isPlaying) {
            scrollBy(0, 1);
            // Each tick reschedules the next one; clearing isPlaying ends the chain at the next
            // run.
            postDelayed(this, timeInterval);
        }
    }

    @Override
    public void fling(int velocityY) {
        // Any fling is given zero velocity, so it never adds momentum.
        super.fling(0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll is checked, automatic or not; at the end, pause notifies the callback
        // before the view jumps to the top.
        if (isFinish()) {
            pause();
            scrollTo(0, 0);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Keeps the centre line shown or hidden together with the text, since the line is a child
        // of the parent and not of this view.
        lineView.setVisibility(visibility);
    }

    public boolean isFinish() {
        // True when the bottom edge of the visible area reaches the content's bottom; for example,
        // a 1000 px view with 3000 px of content finishes at scrollY 2000.
        return getScrollY() + getHeight() >= contentLayout.getBottom();
    }

    public void reset() {
        // Unlike pause, this stops playback without calling the callback.
        isPlaying = false;
        removeCallbacks(this);
        setScrollY(0);
    }

    public void play() {
        // Playback never starts at the end, and the callback fires only when playback does start.
        if (!isFinish()) {
            isPlaying = true;
            // Clearing any pending tick before posting keeps repeated play calls from starting two
            // chains, which would double the speed.
            removeCallbacks(this);
            post(this);
            if (callback != null) {
                callback.onPlaying(true);
            }
        }
    }

    public void pause() {
        isPlaying = false;
        removeCallbacks(this);
        if (callback != null) {
            callback.onPlaying(false);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setText(CharSequence text) {
        // Null or unchanged text is ignored, so the scroll position is kept; new text starts from
        // the top.
        if (text != null && !text.equals(contentTextView.getText())) {
            contentTextView.setText(text);
            scrollTo(0, 0);
        }
    }

    public void setTextSize(int size) {
        // getTextSize is in pixels, so the size in sp is compared in pixels too.
        if (contentTextView.getTextSize() != TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics())) {
            contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            scrollTo(0, 0);
        }
    }

    public void setTextColor(int color) {
        contentTextView.setTextColor(color);
    }

    public void setTimeInterval(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    public interface Callback {
        void onPlaying(boolean playing);
    }
}
