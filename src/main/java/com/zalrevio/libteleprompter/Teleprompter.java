/*
 * Shows a floating overlay window in which PlayerView scrolls text, with buttons to play or pause,
 * seek back or forward, rotate, close, and return to the app. A lazily created singleton holds the
 * view. show() adds it to the WindowManager with overlay params sized from the screen width.
 * dismiss() removes it and clears the singleton, so the next getInstance builds a fresh view.
 * Dragging moves the window's x/y and rotating swaps its width and height, both clamped to the
 * screen. PlayerView reports its playback state through a callback that drives the button states,
 * and the static Callback is told when the back button returns to a live activity.
 */
package com.zalrevio.libteleprompter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

/**
 * 提词器
 */
public class Teleprompter extends FrameLayout {

    private final WindowManager windowManager;
    /**
     * The system's scaled touch slop divided by 6 with integer division, so a drag starts after a
     * much smaller movement than usual; for example, a slop of 24px gives 4px.
     */
    private final int touchSlop;
    /**
     * The screen size and status bar height are captured once at construction and are used only to
     * clamp the window position.
     */
    private final int screenWidth;
    private final int screenHeight;
    private final int statusBarHeight;

    private final QMUIFrameLayout container;
    private final PlayerView playerView;
    private final ImageButton btnClose;
    private final ImageButton btnBack;
    private final ImageButton btnFR;
    private final ImageButton btnPlay;
    private final ImageButton btnFF;
    private final ImageButton btnRotate;

    /**
     * Raw screen coordinates of the last processed touch point, and whether the current gesture
     * has passed the slop threshold.
     */
    private float lastX;
    private float lastY;
    private boolean isMoved;

    /**
     * Static, so it outlives dismiss(), which clears only sTeleprompter; the callback set before a
     * dismiss still applies to the next instance.
     */
    private static Callback sCallback;
    /**
     * volatile makes the double-checked locking in getInstance see a fully constructed instance.
     */
    private static volatile Teleprompter sTeleprompter;

    public static Teleprompter getInstance(Context context) {
        if (sTeleprompter == null) {
            synchronized (Teleprompter.class) {
                if (sTeleprompter == null) {
                    // Built on the application context, so the static field keeps no Activity;
                    // this is also why the back button needs FLAG_ACTIVITY_NEW_TASK.
                    sTeleprompter = new Teleprompter(context.getApplicationContext());
                }
            }
        }
        return sTeleprompter;
    }

    private Teleprompter(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 6;
        screenWidth = QMUIDisplayHelper.getScreenWidth(context);
        screenHeight = QMUIDisplayHelper.getScreenHeight(context);
        // The system dimen resource is preferred and the QMUI helper is the fallback. The value is
        // used as a negative lower bound for y, which lets the window slide up under the status
        // bar.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resId);
        } else {
            statusBarHeight = QMUIStatusBarHelper.getStatusbarHeight(context);
        }
        // The layout is inflated straight into this view (attachToRoot true), so the findViewById
        // calls below search it.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_teleprompter, this, true);
        container = findViewById(R.id.container);
        playerView = findViewById(R.id.player_view);
        btnClose = findViewById(R.id.btn_close);
        btnBack = findViewById(R.id.btn_back);
        btnFR = findViewById(R.id.btn_fr);
        btnPlay = findViewById(R.id.btn_play);
        btnFF = findViewById(R.id.btn_ff);
        btnRotate = findViewById(R.id.btn_rotate);
        initViews();
    }

    private void initViews() {
        container.setRadius(QMUIDisplayHelper.dp2px(getContext(), 10));
        btnClose.setOnClickListener(v -> dismiss());
        btnBack.setOnClickListener(v -> {
            Activity top = ActivityMgr.getTop();
            Intent intent;
            if (top != null) {
                intent = new Intent(getContext(), top.getClass());
                if (sCallback != null) {
                    sCallback.onBack();
                }
            } else {
                String url = String.format("teleprompter://%s", getContext().getPackageName());
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            dismiss();
        });
        // During a countdown the seek buttons are disabled; once playing starts they are
        // re-enabled. The play button's selected state mirrors both states and decides whether the
        // next click pauses or plays.
        playerView.setCallback(new PlayerView.Callback() {
            @Override
            public void onPlaying(boolean yes) {
                btnPlay.setSelected(yes);
                btnFR.setEnabled(true);
                btnFF.setEnabled(true);
            }

            @Override
            public void onCountdown(boolean yes) {
                btnPlay.setSelected(yes);
                btnFR.setEnabled(!yes);
                btnFF.setEnabled(!yes);
            }
        });
        // Each seek click scrolls the text by 15dp, backwards for FR and forwards for FF.
        final int fast = QMUIDisplayHelper.dp2px(getContext(), 15);
        btnFR.setOnClickListener(v -> playerView.scrollBy(-fast));
        btnFF.setOnClickListener(v -> playerView.scrollBy(fast));
        btnPlay.setOnClickListener(v -> {
            if (btnPlay.isSelected()) {
                playerView.pause();
            } else {
                playerView.play();
            }
        });
        btnRotate.setOnClickListener(v -> {
            // The tag starts as null, which counts as portrait, so the first click switches to
            // landscape.
            if ("landscape".equals(v.getTag())) {
                v.setTag("portrait");
                container.setRotation(0);
                updateCloseAndBackBtn(false);
            } else {
                v.setTag("landscape");
                container.setRotation(90);
                updateCloseAndBackBtn(true);
            }
            // 宽高互换，并把位置限制在屏幕内
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
            int width = layoutParams.width;
            layoutParams.width = layoutParams.height;
            layoutParams.height = width;
            // Example: a screenWidth of 1080, a swapped width of 608 and an x of 600 give min(472,
            // max(0, 600)) = 472, which pulls the right edge back onto the screen.
            layoutParams.x = Math.min(screenWidth - layoutParams.width, Math.max(0, layoutParams.x));
            layoutParams.y = Math.min(screenHeight - layoutParams.height, Math.max(-statusBarHeight, layoutParams.y));
            windowManager.updateViewLayout(this, layoutParams);// 注意更新整个
        });
    }

    /**
     * Rotates the close and back buttons by -90 in landscape. A translation of half of (width −
     * height) moves each button's rotated bounds back against its edge: for example, 80×40 gives
     * an offset of 20. Portrait resets all of this. setLayoutParams at the end applies the gravity
     * changes.
     */
    private void updateCloseAndBackBtn(boolean landscape) {
        LayoutParams layoutParamsClose = (LayoutParams) btnClose.getLayoutParams();
        LayoutParams layoutParamsBack = (LayoutParams) btnBack.getLayoutParams();
        if (landscape) {
            btnClose.setRotation(-90);
            float offset = (float) (btnClose.getWidth() - btnClose.getHeight()) / 2;
            btnClose.setTranslationX(-offset);
            btnClose.setTranslationY(-offset);

            btnBack.setRotation(-90);
            offset = (float) (btnBack.getWidth() - btnBack.getHeight()) / 2;
            btnBack.setTranslationX(-offset);
            btnBack.setTranslationY(offset);
            layoutParamsClose.gravity = Gravity.BOTTOM;
            layoutParamsBack.gravity = Gravity.LEFT;
        } else {
            btnClose.setRotation(0);
            btnClose.setTranslationX(0);
            btnClose.setTranslationY(0);

            btnBack.setRotation(0);
            btnBack.setTranslationX(0);
            btnBack.setTranslationY(0);
            layoutParamsClose.gravity = Gravity.TOP;
            layoutParamsBack.gravity = Gravity.RIGHT;
        }
        btnClose.setLayoutParams(layoutParamsClose);
        btnBack.setLayoutParams(layoutParamsBack);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastX = event.getRawX();
                this.lastY = event.getRawY();
                this.isMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float dx = rawX - lastX;
                float dy = rawY - lastY;
                // Until the threshold is crossed, lastX/lastY stay at the down point, so dx is the
                // total offset; the first real move therefore jumps by that whole accumulated
                // amount.
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    this.isMoved = true;
                }
                if (this.isMoved) {
                    lastX = rawX;
                    lastY = rawY;
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                    // x is clamped to [0, screenWidth − width] and y to [−statusBarHeight,
                    // screenHeight − height]. min is applied after max, so if the window is larger
                    // than the screen the upper bound wins and the result can be negative.
                    layoutParams.x = (int) Math.min(screenWidth - layoutParams.width, Math.max(0, layoutParams.x + dx));
                    layoutParams.y = (int) Math.min(screenHeight - layoutParams.height, Math.max(-statusBarHeight, layoutParams.y + dy));
                    windowManager.updateViewLayout(this, layoutParams);// 注意更新整个
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public void show() {
        // Does nothing if the view is already attached. After the first show, the params already
        // on the view are reused, which keeps the last position and size.
        if (getParent() != null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams() {
                {
                    this.format = PixelFormat.RGBA_8888;
                    // Not focusable, so keys and input go to the app underneath. Not touch modal,
                    // so touches outside the window pass through. NO_LIMITS lets the window extend
                    // past the screen edges, which the negative y bound relies on.
                    this.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                    // TYPE_APPLICATION_OVERLAY is required from API 26; both overlay types need
                    // the draw-over-other-apps permission.
                    this.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                    this.width = screenWidth;
                    // Height is width × 200/355; for example, 1080 gives (int) 608.45 = 608.
                    this.height = (int) (screenWidth / 355f * 200);
                    this.gravity = Gravity.TOP | Gravity.START;

                    // This inner name shadows the outer one. The container is sized to fill the
                    // window minus its own margins.
                    LayoutParams layoutParams = (LayoutParams) container.getLayoutParams();
                    layoutParams.width = width - layoutParams.leftMargin - layoutParams.rightMargin;
                    layoutParams.height = height - layoutParams.topMargin - layoutParams.bottomMargin;
                    container.setLayoutParams(layoutParams);
                }
            };
        }
        windowManager.addView(this, layoutParams);
    }

    public void dismiss() {
        if (getParent() == null) {
            return;
        }
        // Child views are removed before the window is. getInstance then creates a newly inflated
        // instance, because sTeleprompter is cleared.
        removeAllViews();
        windowManager.removeView(this);
        sTeleprompter = null;
    }

    /**
     * These setters and the playback methods below only forward to PlayerView.
     */
    public void setCountdown(int countdown) {
        playerView.setCountdown(countdown);
    }

    public void setText(CharSequence text) {
        playerView.setText(text);
    }

    public void setTextSize(int size) {
        playerView.setTextSize(size);
    }

    public void setTextColor(int color) {
        playerView.setTextColor(color);
    }

    public void setTimeInterval(long timeInterval) {
        playerView.setTimeInterval(timeInterval);
    }

    public void replay() {
        playerView.replay();
    }

    public void play() {
        playerView.play();
    }

    public void pause() {
        playerView.pause();
    }

    /**
     * Stored statically, so it applies to whichever instance later handles the back button.
     */
    public static void setCallback(Callback callback) {
        sCallback = callback;
    }

    /**
     * Called only when the back button finds a top activity, and before that activity is started.
     */
    public interface Callback {
        void onBack();
    }
}
