/*
 * Teleprompter player that inflates a layout holding a ContentView and a CountdownView, and shows
 * only one of them at a time. play and replay optionally run the countdown first. When the
 * countdown finishes, its callback switches to the content and starts scrolling. Both children's
 * events are forwarded to this view's Callback. pause stops both children.
 */
package com.zalrevio.libteleprompter;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    private final ContentView contentView;
    private final CountdownView countdownView;
    private Callback callback;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The LayoutTransition animates the switch between the countdown and the content done by
        // toggleWidget.
        setLayoutTransition(new LayoutTransition());
        LayoutInflater.from(context).inflate(R.layout.layout_teleprompter_player, this, true);
        contentView = findViewById(R.id.content_view);
        countdownView = findViewById(R.id.countdown_view);
        contentView.setCallback(playing -> {
            if (callback != null) {
                callback.onPlaying(playing);
            }
        });
        countdownView.setCallback(new CountdownView.Callback() {
            @Override
            public void onCountdown(boolean runState) {
                if (callback != null) {
                    callback.onCountdown(runState);
                }
            }

            @Override
            public void onFinish() {
                // Playback follows the countdown directly from here, so the content scrolls
                // without a second call to play.
                toggleWidget(true);
                contentView.play();
            }
        });
    }

    public void setCountdown(int countdown) {
        countdownView.setCountdown(countdown);
    }

    public void replay() {
        // With a positive count the content is reset while hidden and scrolling waits for the
        // countdown; with 0 the content restarts at once.
        if (countdownView.getCountdown() > 0) {
            toggleWidget(false);
            contentView.reset();
            countdownView.restart();
        } else {
            toggleWidget(true);
            contentView.reset();
            contentView.play();
        }
    }

    public void play() {
        // The countdown runs only when playback would start from the top or the end; resuming
        // partway through skips it.
        if (countdownView.getCountdown() > 0
                && (contentView.getScrollY() == 0 || contentView.isFinish())) {
            toggleWidget(false);
            countdownView.start();
        } else if (!countdownView.isRunning()) {
            toggleWidget(true);
            if (contentView.isFinish()) {
                contentView.reset();
            }
            contentView.play();
        }
    }

    public void pause() {
        countdownView.pause();
        // The content's pause always fires onPlaying(false), even when nothing was playing; the
        // countdown's pause reports only if it was running.
        contentView.pause();
    }

    /**
     * Uses INVISIBLE rather than GONE, so both children keep their layout size.
     */
    private void toggleWidget(boolean contentState) {
        if (contentState) {
            countdownView.setVisibility(INVISIBLE);
            contentView.setVisibility(VISIBLE);
        } else {
            contentView.setVisibility(INVISIBLE);
            countdownView.setVisibility(VISIBLE);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setText(CharSequence text) {
        contentView.setText(text);
    }

    public void setTextSize(int sp) {
        contentView.setTextSize(sp);
    }

    public void setTextColor(int color) {
        contentView.setTextColor(color);
        countdownView.setTextColor(color);
    }

    public void setTimeInterval(long timeInterval) {
        contentView.setTimeInterval(timeInterval);
    }

    public void scrollBy(int scrollYPixels) {
        // Smooth scrolling moves the text by the given pixels; the content view's onScrollChanged
        // still pauses and rewinds if this reaches the end.
        contentView.smoothScrollBy(0, scrollYPixels);
    }

    public interface Callback {
        void onCountdown(boolean runState);

        void onPlaying(boolean playing);
    }
}
