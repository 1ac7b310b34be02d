/*
 * Runs the Baidu trace plugin inside a Robolectric MainActivity and calls its actions with raw
 * JSON argument strings, the same form the page sends. Each call goes through exec, which records
 * every result as "status keepCallback message" after idling the main looper. The test then
 * compares that text, or reads it as JSON. Locations come from the shadow LocationManager and time
 * passes by idling the looper. Robolectric does not track running services, so the tests report
 * them by hand; this is what makes isTraceRunning answer true after a start and false after a
 * stop. The other tests check icon handling, parcelling of a start request, error answers for bad
 * arguments, and the GPS and mode actions.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.view.ViewGroup;

import com.zalrevio.baidu_map_trace.bean.StartRequest;
import com.zalrevio.yunke.marketing.MainActivity;
import com.zalrevio.yunke.marketing.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** BaiduMapTracePlugin as MainActivity registers it, called the way the page's cordova.exec calls it. */
@RunWith(RobolectricTestRunner.class)
public class BaiduMapTracePluginTest {
    /**
     * org.json reads the raw arguments leniently, so unquoted keys and single-quoted strings
     * parse. The entityDesc, columnKey and trackAttribute values come back later in the entity and
     * history queries.
     */
    private static final String START = "[{serviceId:7,entityName:'car',entityDesc:'truck',"
            + "columnKey:{team:'north'},trackAttribute:{driver:'li'}}]";

    private Application app;
    private MainActivity activity;
    private CordovaWebView webView;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's package manager does not load the app's icon, which the notification shows.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(R.mipmap.ic_launcher));
        // Location permissions are granted before the activity and plugin are built, so the
        // plugin's permission checks see them already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() runs the activity through its lifecycle, which makes Cordova create the web view
        // and read the plugin registrations.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Cordova web view is expected to be the first child of the content frame; its
        // CordovaWebView gives access to the plugin manager.
        webView = ((SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getCordovaWebView();
        // The plugin is looked up by the name the app registers, so the test calls the same
        // instance the page would reach.
        plugin = webView.getPluginManager().getPlugin("BaiduMapTracePlugin");
    }

    /** Each result the page's callback receives: status, keepCallback, message (parts as a JSON array). */
    private List<String> exec(String action, String args) throws Exception {
        List<String> results = new ArrayList<>();
        // The callback id and web view are only needed by the CallbackContext constructor, because
        // sendPluginResult is overridden and nothing reaches the page.
        plugin.execute(action, args, new CallbackContext("id", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                String message = result.getMessage();
                // Multipart results carry a code part followed by a payload part. Each part's
                // getMessage() is JSON-encoded, so a string part shows up quoted inside the array:
                // a code 0 plus a string payload becomes ["0","\"…\""].
                if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
                    JSONArray parts = new JSONArray();
                    for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                        parts.put(result.getMultipartMessage(i).getMessage());
                    }
                    message = parts.toString();
                }
                // Status is the ordinal of PluginResult.Status, so 1 means OK and 9 means ERROR;
                // keepCallback true marks answers sent on a callback that stays open.
                results.add(result.getStatus() + " " + result.getKeepCallback() + " " + message);
            }
        });
        // Results the plugin posts to the main thread are delivered only when the looper runs, so
        // exec drains it before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    /**
     * Accepts exactly one OK result that closes its callback and carries a JSON object, then
     * returns that object without the "1 false " prefix.
     */
    private JSONObject json(List<String> results) throws Exception {
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).startsWith("1 false {"));
        return new JSONObject(results.get(0).substring("1 false ".length()));
    }

    private void locate(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(120);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Robolectric keeps no list of running services: it is handed the one the trace started. */
    private void runningServices(Intent started) {
        List<ActivityManager.RunningServiceInfo> running = new java.util.ArrayList<>();
        // Passing null reports no running services at all, which is how a test simulates the trace
        // service being gone after a stop.
        if (started != null) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = started.getComponent();
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
    }

    /**
     * Idling for a period also moves Robolectric's clock forward, which lets timed gathering run
     * without real waiting.
     */
    private void waitSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void traceGathersTheDeviceLocationUntilStopped() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(List.of("1 false false"), exec("isTraceRunning", "[]"));
        // The intervals are set before the trace starts, so gathering uses a 2 s gather interval
        // and a 4 s pack interval.
        assertEquals(List.of("1 false \"OK\""), exec("setInterval", "[{gatherInterval:2,packInterval:4}]"));
        // A fix exists before startTrace, so the trace has a position the moment gathering begins.
        locate(30);

        // The trace's start and the gathering's start each answer on the kept callback.
        assertEquals(List.of("1 true [\"0\",\"\\\"成功\\\"\"]", "1 true [\"0\",\"\\\"成功\\\"\"]"), exec("startTrace", START));
        // The service intent startTrace issued is handed to the ActivityManager shadow so that
        // isTraceRunning can find it.
        runningServices(shadowOf(app).getNextStartedService());
        assertEquals(List.of("1 false true"), exec("isTraceRunning", "[]"));
        // The running trace posts exactly one notification; this depends on the application icon
        // set up in setUp.
        assertEquals(1, shadowOf(notifications).size());
        waitSeconds(2);
        locate(30.01);
        waitSeconds(2);

        JSONObject history = json(exec("getTrackHistory", "[{serviceId:7,entityName:'car',startTime:1,endTime:4102444800}]"));
        // Three points are expected from the fixes given across the four idled seconds, and the
        // first point carries the driver attribute passed at start.
        assertEquals(3, history.getInt("total"));
        JSONArray points = history.getJSONArray("points");
        assertEquals(30, points.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals("li", points.getJSONObject(0).getString("driver"));
        assertEquals(30.01, history.getJSONObject("end_point").getDouble("latitude"), 1e-9);
        // 0.01 degrees of latitude is about 1112 m, so a distance over 1100 shows that both
        // latitudes 30 and 30.01 were recorded.
        assertTrue(history.toString(), history.getDouble("distance") > 1100);

        JSONObject entity = json(exec("queryEntityList", "[{serviceId:7,entityNames:['car']}]"))
                .getJSONArray("entities").getJSONObject(0);
        // entityDesc comes back as entity_desc, and each columnKey entry becomes a top-level field
        // of the entity, such as team.
        assertEquals("truck", entity.getString("entity_desc"));
        assertEquals("north", entity.getString("team"));
        assertEquals(30.01, entity.getJSONObject("latest_location").getDouble("latitude"), 1e-9);

        // stopTrace also answers on a kept callback with code 0, and it stops the Baidu SDK's
        // LBSTraceService.
        assertEquals(List.of("1 true [\"0\",\"\\\"成功\\\"\"]"), exec("stopTrace", "[]"));
        assertEquals(shadowOf(app).getNextStoppedService().getComponent().getClassName(), "com.baidu.trace.LBSTraceService");
        // With no running service reported, isTraceRunning falls back to false, and the stop has
        // also removed the notification.
        runningServices(null);
        assertEquals(List.of("1 false false"), exec("isTraceRunning", "[]"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void anAdaptiveLauncherIconStillGivesTheTraceItsNotification() throws Exception {
        // This replaces the icon from setUp with an adaptive icon made of two color layers, so the
        // notification is built from a drawable that is not a bitmap.
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        // Two results mean both the trace start and the gathering start succeeded.
        assertEquals(2, exec("startTrace", START).size());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        // The trace is stopped so that its service and notification do not carry over into later
        // tests.
        exec("stopTrace", "[]");
    }

    @Test
    public void aStartRequestWithoutColumnsOrAttributesParcels() {
        StartRequest request = new StartRequest();
        request.setServiceId(7);
        request.setEntityName("car");
        Parcel parcel = Parcel.obtain();
        request.writeToParcel(parcel, 0);
        // The read position is reset to the start before the parcel can be read back from the
        // beginning.
        parcel.setDataPosition(0);
        StartRequest read = StartRequest.CREATOR.createFromParcel(parcel);
        assertEquals("car", read.getEntityName());
        // Unset columns and attributes must come back as empty maps rather than null, or the
        // isEmpty calls would throw.
        assertTrue(read.getColumnKey().isEmpty() && read.getTrackAttribute().isEmpty());
    }

    @Test
    public void badRequestsAnswerTheirErrors() throws Exception {
        // Each row gives action, raw arguments and the expected message. Every one must fail with
        // status 9 (ERROR), a closed callback and code -1, in the order shown: a missing argument
        // object, a missing serviceId, a missing entityName, missing times, and intervals outside
        // their allowed ranges.
        String[][] calls = {
                {"startTrace", "[]", "参数不能为空"},
                {"startTrace", "[{}]", "serviceId无效"},
                {"startTrace", "[{serviceId:7}]", "entityName不能为空"},
                {"getTrackHistory", "[{serviceId:7,entityName:'car'}]", "startTime不能为0"},
                {"getTrackHistory", "[{serviceId:7,entityName:'car',startTime:1}]", "endTime不能为0"},
                {"queryEntityList", "[{entityNames:['car']}]", "serviceId无效"},
                {"setInterval", "[{gatherInterval:1,packInterval:5}]", "采集周期设置范围为2s ~ 300s"},
                {"setInterval", "[{gatherInterval:10,packInterval:5}]", "打包周期设置范围为采集周期 ~ 300s"},
        };
        for (String[] call : calls) {
            assertEquals(call[0] + call[1], List.of("9 false {\"code\":-1,\"message\":\"" + call[2] + "\"}"),
                    exec(call[0], call[1]));
        }
        // A well-formed query for an entity that does not exist is passed on, and the answer
        // carries code 3003 in place of -1.
        assertEquals(List.of("9 false {\"code\":3003,\"message\":\"entity不存在\"}"),
                exec("getTrackHistory", "[{serviceId:7,entityName:'nobody',startTime:1,endTime:2}]"));
        // Stopping with no trace running does not answer with an error status; it answers OK on a
        // kept callback whose code part is -1.
        assertEquals(List.of("1 true [\"-1\",\"\\\"请先调用start方法\\\"\"]"), exec("stopTrace", "[]"));
    }

    @Test
    public void gpsAndModeActionsAnswer() throws Exception {
        // Turning off the GPS provider makes isGpsOpen answer false.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(List.of("1 false false"), exec("isGpsOpen", "[]"));
        // Leftover activity starts are cleared first, so the next started activity is the settings
        // screen that openGps launches.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(List.of("1 false \"OK\""), exec("openGps", "[]"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(List.of("1 false \"OK\""), exec("setLocationMode", "[{locationMode:1}]"));
        assertEquals(List.of("1 false \"OK\""), exec("setProtocolType", "[{protocolType:1}]"));
    }
}
