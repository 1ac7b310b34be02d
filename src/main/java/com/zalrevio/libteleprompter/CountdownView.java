/*
 * Text view that counts down from a set number, one step per second, and tells its Callback when
 * it starts, pauses and finishes. run() shows the current value, decrements it and reposts itself
 * after 1000 ms until the value hits 0, then reports onFinish. start resumes from the saved value,
 * restart always begins again from the full count, and pause stops the posts while keeping the
 * value.
 */
package com.zalrevio.libteleprompter;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CountdownView extends AppCompatTextView implements Runnable {
    private int countdown;
    /**
     * Value run() shows next; 0 means the count has finished or never started.
     */
    private int current;
    private boolean running;
    private Callback callback;

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pausing keeps the count where it was, so start() resumes it once attached again.
        pause();
    }

    @Override
    public void run() {
        if (current == 0) {
            running = false;
            if (callback != null) {
                callback.onFinish();
            }
        } else {
            // The value is shown before the decrement: with a count of 3, the view shows 3, 2 and
            // 1 a second apart, and onFinish comes one second after 1.
            int value = current--;
            setText(String.valueOf(value));
            postDelayed(this, 1000);
        }
    }

    public void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    public int getCountdown() {
        return countdown;
    }

    public void restart() {
        removeCallbacks(this);
        current = countdown;
        post(this);
        running = true;
        if (callback != null) {
            callback.onCountdown(true);
        }
    }

    public void start() {
        if (!running) {
            // After a finished run current is 0, so start begins a new count from the full value.
            if (current == 0) {
                current = countdown;
            }
            removeCallbacks(this);
            post(this);
            running = true;
            if (callback != null) {
                callback.onCountdown(true);
            }
        }
    }

    public void pause() {
        if (running) {
            removeCallbacks(this);
            running = false;
            // run() has already decremented past the number on screen, so this steps back one so
            // that start shows that number again; showing 2 leaves current at 1, which becomes 2
            // here.
            current++;
            if (callback != null) {
                callback.onCountdown(false);
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    public interface Callback {
        void onCountdown(boolean runState);

        void onFinish();
    }
}
