package com.zalrevio.yunke.marketing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: launches MainActivity under Robolectric and plays the page from a calls file
 * (-Dcalls=FILE). It talks to the web view's bridge as the page's cordova.js does: "gap_init" by
 * prompt, then _cordovaNative.exec and, in the polling bridge mode, retrieveJsMessages. Every
 * message the native side sends the page is printed; JS evaluated or loaded into the web view
 * outside that queue is printed by the web view shadow below. Not a test: surefire's default
 * includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppStart.PageWebView.class)
public class AppStart {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private ExposedJsApi bridge;
    private int secret;
    private int callbackId = 1;
    private Intent permissionRequest;

    @Test
    public void run() throws Exception {
        activities.add(Robolectric.buildActivity(MainActivity.class).setup());
        SystemWebView webView = (SystemWebView) ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf((WebView) webView);
        // The page loads, then cordova.js opens the bridge in polling mode (0).
        String url = shadowWebView.getLastLoadedUrl();
        shadowWebView.getWebViewClient().onPageStarted(webView, url, null);
        shadowWebView.getWebViewClient().onPageFinished(webView, url);
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowWebView.getWebChromeClient().onJsPrompt(webView, url, "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowWebView.getJavascriptInterface("_cordovaNative");
        System.out.println("started " + url);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "start/example.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            switch (words[0]) {
                case "wait":
                    idle(Long.parseLong(words[1]));
                    break;
                case "screenshot":
                    screenshot(words[1]);
                    break;
                case "back":
                    top().onBackPressed();
                    break;
                case "grant":
                case "deny":
                    answerPermissions(words[0].equals("grant"));
                    break;
                default:
                    String id = words[0] + callbackId++;
                    print(bridge.exec(secret, words[0], words[1], id, words.length > 2 ? words[2] : "[]"));
            }
            idle(0);
        }
    }

    /** Runs the main looper and real time for ms (background work finishes), polling the page's messages. */
    private void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(ms == 0 ? 0 : 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms == 0 ? 0 : 10));
            followActivities();
            print(bridge.retrieveJsMessages(secret, false));
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the app's own activities that the top one started; prints other intents. */
    private void followActivities() throws Exception {
        Intent intent = shadowOf(top()).getNextStartedActivity();
        for (; intent != null; intent = shadowOf(top()).getNextStartedActivity()) {
            String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
                String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                // The system answers at once when every permission is already granted.
                if (Arrays.stream(names).allMatch(name -> top().checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)) {
                    answerPermissions(true);
                } else {
                    System.out.println("  asks permissions " + Arrays.toString(names) + " (grant / deny)");
                }
                continue;
            }
            System.out.println("  intent " + intent);
            if (cls != null && cls.startsWith("com.zalrevio.")) {
                activities.get(activities.size() - 1).pause();
                activities.add(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup());
            }
        }
        for (int i = activities.size() - 1; i > 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                System.out.println("  finished " + activities.get(i).get().getClass().getSimpleName());
                activities.remove(i).pause().stop().destroy();
                activities.get(i - 1).resume();
            }
        }
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Answers the pending permission request as the system's dialog does. */
    private void answerPermissions(boolean grant) {
        if (permissionRequest == null) return;
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(top().getApplication()).grantPermissions(names);
        } else {
            // Refused once, so the app may ask again.
            for (String name : names) shadowOf(top().getPackageManager()).setShouldShowRequestPermissionRationale(name, true);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(top()).receiveResult(permissionRequest, Activity.RESULT_OK, answer);
        permissionRequest = null;
    }

    /** Draws every window (activities, dialogs), bottom to top, into a PNG. */
    private void screenshot(String file) throws Exception {
        DisplayMetrics metrics = top().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        Files.createDirectories(Paths.get(file).toAbsolutePath().getParent());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }

    /** Prints the bridge's packed messages: "<length> <message>" each, '*' when more wait. */
    private static void print(String packed) {
        for (int i = 0; packed != null && i < packed.length() && packed.charAt(i) != '*'; ) {
            int space = packed.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            String message = packed.substring(space + 1, end);
            i = end;
            if (message.charAt(0) == 'J') {
                System.out.println("  js " + message.substring(1));
                continue;
            }
            int statusEnd = message.indexOf(' ', 2);
            int idEnd = message.indexOf(' ', statusEnd + 1);
            int status = Integer.parseInt(message.substring(2, statusEnd));
            System.out.println("  " + message.substring(statusEnd + 1, idEnd) + " " + PluginResult.Status.values()[status]
                    + " keep=" + (message.charAt(1) == '1') + " " + decode(message.substring(idEnd + 1)));
        }
    }

    /** A result's message as the page gets it (a multipart one as the array of its arguments). */
    private static String decode(String message) {
        if (message.isEmpty()) return "";
        String rest = message.substring(1);
        switch (message.charAt(0)) {
            case 't': return "true";
            case 'f': return "false";
            case 'N': return "null";
            case 'n': return rest;
            case 's': return JSONObject.quote(rest);
            case 'S':
            case 'A': return "base64:" + rest;
            case 'M':
                StringBuilder parts = new StringBuilder("[");
                for (int i = 0; i < rest.length(); ) {
                    int space = rest.indexOf(' ', i);
                    int end = space + 1 + Integer.parseInt(rest.substring(i, space));
                    parts.append(parts.length() > 1 ? "," : "").append(decode(rest.substring(space + 1, end)));
                    i = end;
                }
                return parts.append(']').toString();
            default: return message;
        }
    }

    /** Prints JS that reaches the page without the bridge's queue. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("  js " + script);
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) System.out.println("  js " + url.substring(11));
            super.loadUrl(url);
        }
    }
}
