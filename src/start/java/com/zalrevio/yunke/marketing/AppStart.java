package com.zalrevio.yunke.marketing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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
    private Intent outsideForResult;
    private final Set<ComponentName> services = new LinkedHashSet<>();

    @Test
    public void run() throws Exception {
        // A service the app binds and the manifest declares is created (Robolectric's service controller)
        // and its binder handed to the connection on the main looper, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        launch();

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
                    if (outsideForResult != null) {
                        // The user leaves the outside activity: the app gets RESULT_CANCELED, as from the system.
                        shadowOf(top()).receiveResult(outsideForResult, Activity.RESULT_CANCELED, null);
                        outsideForResult = null;
                    } else {
                        top().onBackPressed();
                    }
                    break;
                case "location":
                    locate(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "grant":
                case "deny":
                    answerPermissions(words[0].equals("grant"));
                    break;
                case "launch":
                    // A new launch: the running activities close, MainActivity starts again.
                    while (activities.size() > 1) activities.remove(activities.size() - 1).pause().stop().destroy();
                    activities.remove(0).pause().stop().destroy();
                    launch();
                    break;
                case "file":
                    // file <name> <source>: puts a file into the app's files folder, as a download does.
                    Files.copy(Paths.get(words[2]), top().getFilesDir().toPath().resolve(words[1]), StandardCopyOption.REPLACE_EXISTING);
                    break;
                case "click":
                    // click <id name>: taps the view of that id in the topmost window holding one.
                    click(words[1]);
                    break;
                default:
                    String id = words[0] + callbackId++;
                    print(bridge.exec(secret, words[0], words[1], id, words.length > 2 ? words[2] : "[]"));
            }
            idle(0);
        }
    }

    /** Launches MainActivity, loads the page and opens the bridge. */
    private void launch() throws Exception {
        // Android's package manager gives the manifest's app icon; Robolectric's has none of its own.
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        // An installed app has a signing certificate (the Gaode SDK's service checks its digest); Robolectric's has none.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature("00")};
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
    }

    /** Runs the main looper and real time for ms (background work finishes), polling the page's messages. */
    private void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(ms == 0 ? 0 : 10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms == 0 ? 0 : 10));
            followActivities();
            followServices();
            print(bridge.retrieveJsMessages(secret, false));
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the app's own activities (those the manifest declares) that the top one started; prints every intent. */
    private void followActivities() throws Exception {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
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
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                permissionRequest = intent;
                System.out.println("  opens the overlay setting (grant / deny)");
            } else if (cls != null && cls.equals(top().getClass().getName())
                    && top().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                // singleTop and already on top: the running one gets the intent.
                activities.get(activities.size() - 1).newIntent(intent);
            } else if (cls != null && cls.startsWith("com.zalrevio.") && top().getPackageManager().resolveActivity(intent, 0) != null) {
                activities.get(activities.size() - 1).pause();
                activities.add(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup());
            } else if (started.requestCode >= 0) {
                // An outside activity started for a result: `back` returns from it.
                outsideForResult = intent;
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

    /** The device's position moves: every provider reports it. */
    private void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) top().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Lists the services the app started and has not stopped as running, as the system does. */
    private void followServices() {
        ShadowApplication app = shadowOf(top().getApplication());
        boolean changed = false;
        for (Intent intent; (intent = app.getNextStartedService()) != null; changed = true) {
            System.out.println("  service started " + intent.getComponent().getClassName());
            services.add(intent.getComponent());
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; changed = true) {
            System.out.println("  service stopped " + intent.getComponent().getClassName());
            services.remove(intent.getComponent());
        }
        if (!changed) return;
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = service;
            running.add(info);
        }
        shadowOf((ActivityManager) top().getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** Answers the pending permission request as the system's dialog does. */
    private void answerPermissions(boolean grant) {
        if (permissionRequest == null) return;
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(permissionRequest.getAction())) {
            // The user switches the overlay permission in the system's setting and comes back.
            ShadowSettings.setCanDrawOverlays(grant);
            shadowOf(top()).receiveResult(permissionRequest, Activity.RESULT_CANCELED, null);
            permissionRequest = null;
            return;
        }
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

    private void click(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        View view = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View found = windows.getRootView(name).findViewById(id);
            if (found != null) view = found;
        }
        view.performClick();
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
