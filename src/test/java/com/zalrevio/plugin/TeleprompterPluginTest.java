/*
 * Exercises TeleprompterPlugin on a Robolectric MainActivity. It covers opening the floating
 * Teleprompter window, updating its text, play, pause, replay, the countdown, the overlay buttons,
 * rotation and dragging. It also covers the overlay-permission detour and the back event sent by a
 * scheme link or the overlay's back button. Each test begins with overlay permission granted and
 * an activity from start(null), and tearDown closes the overlay so no window is left for the next
 * test. exec turns results into "status [keep ]message" strings, and time moves only as the main
 * looper is idled in virtual milliseconds.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrevio.libteleprompter.ContentView;
import com.zalrevio.libteleprompter.CountdownView;
import com.zalrevio.libteleprompter.R;
import com.zalrevio.libteleprompter.Teleprompter;
import com.zalrevio.yunke.marketing.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeleprompterPluginTest {
    private static final String SCHEME_URL = "teleprompter://com.zalrevio.yunke.marketing";
    private ActivityController<MainActivity> controller;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        // Granted before start so that open shows the window at once instead of sending the user
        // to the overlay settings screen.
        ShadowSettings.setCanDrawOverlays(true);
        start(null);
    }

    @After
    public void tearDown() throws Exception {
        exec("close", "[]");
    }

    /**
     * Replaces controller and plugin with a new activity launched with intent, where null means a
     * plain launch.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        CordovaWebView appView = ReflectionHelpers.getField(controller.get(), "appView");
        plugin = appView.getPluginManager().getPlugin("TeleprompterPlugin");
    }

    /** Calls the plugin as the page's cordova.exec does; returns what the page's callbacks get. */
    private List<String> exec(String action, String args) throws Exception {
        List<String> results = new ArrayList<>();
        // Callback id "cb" with a null web view works because sendPluginResult is overridden and
        // nothing goes to a page.
        plugin.execute(action, new JSONArray(args), new CallbackContext("cb", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // getStatus is the enum ordinal, so 1 is OK and 9 is ERROR in the expected
                // strings. " keep " marks a result that keeps its callback alive for later
                // results.
                StringBuilder text = new StringBuilder(result.getStatus() + (result.getKeepCallback() ? " keep " : " "));
                if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
                    for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                        // Parts are joined by commas, so parts 1 and "onBack" give 1,"onBack".
                        text.append(i == 0 ? "" : ",").append(result.getMultipartMessage(i).getMessage());
                    }
                } else {
                    text.append(result.getMessage());
                }
                results.add(text.toString());
            }
        });
        // 100 ms of virtual time lets delayed work started by the action run before the results
        // are returned.
        idle(100);
        return results;
    }

    private static void idle(long ms) {
        // Moves the paused main looper clock forward and runs every task due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Half a second of screen frames: a frame draws the window, which runs smooth scrolls. */
    private static void frames(View window) {
        // The window must already be laid out with non-zero size, or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 frames of 16 ms each come to 480 ms of virtual time.
        for (int i = 0; i < 30; i++) {
            idle(16);
            window.draw(canvas);
        }
    }

    private Teleprompter overlay() {
        WindowManager wm = (WindowManager) controller.get().getSystemService(Context.WINDOW_SERVICE);
        // Only views added through the WindowManager are searched, so null after close means the
        // window was removed.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view instanceof Teleprompter) return (Teleprompter) view;
        }
        return null;
    }

    private ContentView content() {
        // Throws NullPointerException when no overlay is open, so it is called only after a
        // successful open.
        return overlay().findViewById(R.id.content_view);
    }

    private static TextView text(View view) {
        // A depth-first search returns the first TextView found. CountdownView is skipped so the
        // countdown digits are never taken for the script text.
        if (view instanceof TextView && !(view instanceof CountdownView)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void openShowsOverlayWithTextAndUpdateReplacesIt() throws Exception {
        assertEquals("[1 \"OK\"]", exec("initialize", "[]").toString());
        assertEquals("[1 \"OK\"]", exec("open", "[{\"text\":\"Hello teleprompter\",\"textColor\":\"#FF0000\",\"fontSize\":20}]").toString());
        assertNotNull(overlay());
        TextView text = text(content());
        assertEquals("Hello teleprompter", text.getText().toString());
        // "#FF0000" parses to opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, text.getCurrentTextColor());

        // "bad" is not a colour. The text still changes on the same TextView, and the colour falls
        // back to opaque white.
        exec("update", "[{\"text\":\"Second script\",\"textColor\":\"bad\"}]");
        assertEquals("Second script", text.getText().toString());
        assertEquals(0xFFFFFFFF, text.getCurrentTextColor());

        exec("close", "[]");
        assertNull(overlay());
    }

    @Test
    public void playScrollsPauseStopsReplayRestarts() throws Exception {
        // timeInterval 10 makes 500 ms of play move the text more than 10 pixels.
        exec("open", "[{\"text\":\"line\\nline\\nline\",\"timeInterval\":10}]");
        View btnPlay = overlay().findViewById(R.id.btn_play);
        exec("play", "[]");
        idle(500);
        int scrolled = content().getScrollY();
        assertTrue(scrolled > 10);
        // The play button is selected while scrolling and unselected after pause.
        assertTrue(btnPlay.isSelected());

        exec("pause", "[]");
        int paused = content().getScrollY();
        idle(500);
        assertEquals(paused, content().getScrollY());
        assertFalse(btnPlay.isSelected());

        // replay jumps back toward the top at once and is scrolling again within 300 ms.
        exec("replay", "[]");
        assertTrue(content().getScrollY() < paused);
        idle(300);
        assertTrue(content().getScrollY() > 10);
    }

    @Test
    public void countdownRunsBeforePlay() throws Exception {
        // countdown 3 delays scrolling. After play the view shows "3", and one second later "2"
        // with the text still at the top. By 3.5 s the countdown is hidden and scrolling has
        // begun. Fast-forward stays disabled while counting.
        exec("open", "[{\"text\":\"line\\nline\",\"timeInterval\":10,\"countdown\":3}]");
        exec("play", "[]");
        CountdownView countdown = overlay().findViewById(R.id.countdown_view);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals("3", countdown.getText().toString());
        assertFalse(overlay().findViewById(R.id.btn_ff).isEnabled());
        idle(1000);
        assertEquals("2", countdown.getText().toString());
        assertEquals(0, content().getScrollY());
        idle(2500);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        assertTrue(content().getScrollY() > 0);
        assertTrue(overlay().findViewById(R.id.btn_ff).isEnabled());
    }

    @Test
    public void overlayButtonsSeekAndRotateAndDragMovesWithinScreen() throws Exception {
        exec("open", "[{\"text\":\"line\\nline\\nline\"}]");
        Teleprompter overlay = overlay();
        overlay.findViewById(R.id.btn_ff).performClick();
        // The ff and fr scrolls advance only when the window draws, so frames is used here instead
        // of idle alone.
        frames(overlay);
        assertTrue(content().getScrollY() > 0);
        overlay.findViewById(R.id.btn_fr).performClick();
        frames(overlay);
        assertEquals(0, content().getScrollY());

        // lp is read again after the clicks and touches without being fetched anew, so the
        // assertions rely on the overlay changing this same params object.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) overlay.getLayoutParams();
        int width = lp.width;
        int height = lp.height;
        // Rotating by 90 degrees swaps the window's width and height.
        overlay.findViewById(R.id.btn_rotate).performClick();
        idle(100);
        assertEquals(90f, overlay.findViewById(R.id.container).getRotation(), 0);
        assertEquals(height, lp.width);
        assertEquals(width, lp.height);

        // Dragged from the middle of the text; the window stays within the screen.
        int x = lp.width / 2;
        int y = lp.height / 2;
        // The window starts at 0,0, so a move of 50 right and 30 down puts lp at 50,30.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 50, y + 30, 0));
        assertEquals(50, lp.x);
        assertEquals(30, lp.y);
        // A 5000-pixel move is clamped. lp.x ends at the unrotated width minus the rotated width,
        // not at 5050.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + 5000, y + 30, 0));
        assertEquals(width - lp.width, lp.x);

        // Rotating back restores the original size and returns lp.x to 0.
        overlay.findViewById(R.id.btn_rotate).performClick();
        assertEquals(0f, overlay.findViewById(R.id.container).getRotation(), 0);
        assertEquals(width, lp.width);
        assertEquals(0, lp.x);
    }

    @Test
    public void openWithoutTextOrOverlayPermissionFails() throws Exception {
        // Empty text is answered at once with error code 1001, and no window is shown.
        assertEquals("[9 {\"code\":1001,\"message\":\"text不能为空\"}]", exec("open", "[{\"text\":\"\"}]").toString());

        // Without overlay permission, open starts the overlay settings screen for this package and
        // holds its answer until that screen returns.
        ShadowSettings.setCanDrawOverlays(false);
        List<String> results = exec("open", "[{\"text\":\"Hi\"}]");
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.zalrevio.yunke.marketing", settings.getDataString());
        assertTrue(results.isEmpty());
        // The answer depends on the permission when the screen returns, not on the result code.
        // Here it is still missing, so code 1100 is sent and nothing is shown. The next case also
        // returns CANCELED, but after permission was granted, and succeeds.
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("[9 {\"code\":1100,\"message\":\"无悬浮窗权限\"}]", results.toString());
        assertNull(overlay());

        results = exec("open", "[{\"text\":\"Hi\"}]");
        settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(controller.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Runs the posted open after the settings result so that the overlay exists.
        idle(100);
        assertEquals("[1 \"OK\"]", results.toString());
        assertEquals("Hi", text(content()).getText().toString());
    }

    @Test
    public void schemeIntentAndOverlayBackButtonSendBackEvent() throws Exception {
        // setEventListener answers nothing at first and keeps its callback for later events.
        List<String> events = exec("setEventListener", "[]");
        assertTrue(events.isEmpty());
        // A link with another host is ignored; only SCHEME_URL fires onBack.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("teleprompter://other.app")));
        assertTrue(events.isEmpty());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME_URL)));
        // OK with the callback kept, and multipart parts 1 and "onBack".
        assertEquals("[1 keep 1,\"onBack\"]", events.toString());

        exec("open", "[{\"text\":\"Hi\"}]");
        // The overlay's back button sends the same event, closes the overlay and starts
        // MainActivity.
        overlay().findViewById(R.id.btn_back).performClick();
        assertEquals(2, events.size());
        assertNull(overlay());
        Intent back = shadowOf(controller.get().getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // Launched by the teleprompter link: the listener gets the event as soon as it is set.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME_URL)));
        // When the app was launched by the link, the event is held until a listener is set and
        // delivered at once then. The activity's intent is null afterwards.
        assertEquals("[1 keep 1,\"onBack\"]", exec("setEventListener", "[]").toString());
        assertNull(controller.get().getIntent());
    }
}
