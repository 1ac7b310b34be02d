/*
 * Drives GaodeMapTracePlugin through PageCalls with JSON argument strings. It feeds positions
 * through the shadow LocationManager and runs the main looper so that timed gathering happens.
 * startGathersPointsThatTheQueriesReturnAndStopEnds runs a full track: start, a second fix, stop
 * and restart, then checks that the history, last point and distance queries agree on the gathered
 * points. The other tests check argument validation, the interval and cache-size limits, and how
 * the location mode chooses between GPS and network fixes by their time. Running services must be
 * reported to the ActivityManager shadow by hand before isTraceRunning can answer true.
 */
package com.zalrevio.plugin;

import static com.zalrevio.plugin.PageCalls.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zalrevio.gaode_map_trace.TraceHelper;
import com.zalrevio.gaode_map_trace.bean.BaseRequest;
import com.zalrevio.gaode_map_trace.callback.QueryCallback;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapTracePluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PageCalls page;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = new PageCalls();
    }

    private void locate(double latitude, double longitude) {
        locate(LocationManager.GPS_PROVIDER, latitude, longitude, System.currentTimeMillis());
    }

    /**
     * The provider and the time are explicit, so the mode test can decide which of the fixes
     * counts as newest.
     */
    private void locate(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Robolectric keeps no list of running services: it is handed the service the stand-in started. */
    private void reportStartedServices() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // peekNextStartedService leaves the intent queued, so later checks can still read it.
        info.service = shadowOf(app).peekNextStartedService().getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void startGathersPointsThatTheQueriesReturnAndStopEnds() throws Exception {
        assertEquals("false", page.exec("GaodeMapTracePlugin", "isTraceRunning", "[]").get(0).getStrMessage());
        locate(30.0, 120.0);
        String terminal = "{\"serviceId\":1,\"terminalName\":\"car-1\"}";

        List<PluginResult> start = page.exec("GaodeMapTracePlugin", "startTrace", "[" + terminal + "]");
        // A started trace answers code 2010 as a multipart message on a kept callback.
        assertEquals("[2010,\"gathering started\"]", message(start.get(0)));
        assertTrue(start.get(0).getKeepCallback());
        reportStartedServices();
        assertEquals("true", page.exec("GaodeMapTracePlugin", "isTraceRunning", "[]").get(0).getStrMessage());

        locate(30.001, 120.0);
        // Five idled seconds let the gatherer record the second fix, 0.001 degrees north of the
        // first, which is about 111 m.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<PluginResult> stop = page.exec("GaodeMapTracePlugin", "stopTrace", "[]");
        assertEquals("[2014,\"track stopped\"]", message(stop.get(0)));

        // The terminal exists now: a second start uses it, and its points join the same history.
        page.exec("GaodeMapTracePlugin", "startTrace", "[" + terminal + "]");
        String query = "{\"serviceId\":1,\"terminalName\":\"car-1\",\"startTime\":1,\"endTime\":"
                + (System.currentTimeMillis() + 1000) + ",\"sortType\":1,\"pageIndex\":1,\"pageSize\":2}";
        JSONObject history = PageCalls.json(page.exec("GaodeMapTracePlugin", "getTrackHistory", "[" + query + "]").get(0));
        // count reports all three points, while the page holds only pageSize 2 of them. With
        // sortType 1 the 30.001 fix comes first, written as "longitude,latitude".
        assertEquals(3, history.getInt("count"));
        // The 0.001 degree step is about 111 m, which is what makes the distance exceed 100.
        assertTrue(history.getDouble("distance") > 100);
        JSONArray points = history.getJSONArray("points");
        assertEquals(2, points.length());
        assertEquals("120.0,30.001", points.getJSONObject(0).getString("coordinateString"));

        JSONObject last = PageCalls.json(page.exec("GaodeMapTracePlugin", "queryLastPoint", "[" + terminal + "]").get(0));
        assertEquals("120.0,30.001", last.getString("coordinateString"));

        // The distance of the last 12 hours reaches the callback.
        BaseRequest request = new BaseRequest();
        request.setServiceId(1);
        request.setTerminalName("car-1");
        List<JSONObject> distance = new ArrayList<>();
        // A separate TraceHelper built on the application is asked for the distance, and it must
        // match the distance the plugin reported.
        new TraceHelper(app).queryDistance(request, new QueryCallback() {
            @Override
            public void onResult(JSONObject result) {
                distance.add(result);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
        // The callback is posted to the main looper and only arrives once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(history.getDouble("distance"), distance.get(0).getDouble("distance"), 1e-6);
    }

    @Test
    public void queriesAndStartCheckTheirArguments() throws Exception {
        // Each invalid request answers with error JSON in place of a result: code 1001 for a
        // missing field, and -1 for a terminal that does not exist.
        assertEquals("{\"code\":1001,\"message\":\"terminalName不能为空\"}",
                page.exec("GaodeMapTracePlugin", "startTrace", "[{\"serviceId\":1}]").get(0).getMessage());
        assertEquals("{\"code\":1001,\"message\":\"startTime不能为0\"}",
                page.exec("GaodeMapTracePlugin", "getTrackHistory", "[{\"serviceId\":1,\"terminalName\":\"a\"}]").get(0).getMessage());
        assertEquals("{\"code\":-1,\"message\":\"终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹\"}",
                page.exec("GaodeMapTracePlugin", "queryLastPoint", "[{\"serviceId\":1,\"terminalName\":\"none\"}]").get(0).getMessage());
    }

    @Test
    public void intervalCacheSizeAndLocationModeFollowTheirRules() throws Exception {
        // gatherInterval must lie between 1 and 60, so 0 is refused.
        assertEquals("{\"code\":1001,\"message\":\"采集时间间隔设置范围为1s ~ 60s\"}",
                page.exec("GaodeMapTracePlugin", "setInterval", "[{\"gatherInterval\":0}]").get(0).getMessage());
        // packInterval must lie between gatherInterval×5 and gatherInterval×50. With a gather
        // interval of 10, 40 is below 50 and is refused, while 50 is accepted.
        assertEquals("{\"code\":1001,\"message\":\"打包时间间隔设置范围为采集时间*5 ~ 采集时间*50\"}",
                page.exec("GaodeMapTracePlugin", "setInterval", "[{\"gatherInterval\":10,\"packInterval\":40}]").get(0).getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(),
                page.exec("GaodeMapTracePlugin", "setInterval", "[{\"gatherInterval\":10,\"packInterval\":50}]").get(0).getStatus());

        // The cache limit has a lower bound of 50, so 49 fails and 50 passes.
        assertEquals("{\"code\":1001,\"message\":\"maxSize不能小于50\"}",
                page.exec("GaodeMapTracePlugin", "setLocalCacheMaxSize", "[49]").get(0).getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(),
                page.exec("GaodeMapTracePlugin", "setLocalCacheMaxSize", "[50]").get(0).getStatus());

        // The mode picks what is gathered: 1 GPS only, 2 network only, any other the newest of all.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        long now = System.currentTimeMillis();
        // The GPS fix is 2 s old and the network fix is 1 s old. Mode 1 picks GPS, mode 2 picks
        // network, and mode 7 picks the newer network fix. After a new GPS fix at now, mode 0
        // picks that one.
        locate(LocationManager.GPS_PROVIDER, 30.0, 120.0, now - 2000);
        locate(LocationManager.NETWORK_PROVIDER, 31.0, 121.0, now - 1000);
        assertEquals("120.0,30.0", gatheredIn(1));
        assertEquals("121.0,31.0", gatheredIn(2));
        assertEquals("121.0,31.0", gatheredIn(7));
        locate(LocationManager.GPS_PROVIDER, 32.0, 122.0, now);
        assertEquals("122.0,32.0", gatheredIn(0));
    }

    /** Starts and stops a track in that location mode; the point gathered at its start. */
    private String gatheredIn(int locationMode) throws Exception {
        // A terminal of its own (serviceId 2, "modes") keeps these points apart from other tracks.
        // Stopping each time means the next start records a new point, and queryLastPoint returns
        // the point that start gathered.
        String terminal = "{\"serviceId\":2,\"terminalName\":\"modes\"}";
        page.exec("GaodeMapTracePlugin", "setLocationMode", "[{\"locationMode\":" + locationMode + "}]");
        page.exec("GaodeMapTracePlugin", "startTrace", "[" + terminal + "]");
        page.exec("GaodeMapTracePlugin", "stopTrace", "[]");
        return PageCalls.json(page.exec("GaodeMapTracePlugin", "queryLastPoint", "[" + terminal + "]").get(0)).getString("coordinateString");
    }
}
