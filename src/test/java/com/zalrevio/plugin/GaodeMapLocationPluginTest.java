/*
 * Checks that GaodeMapLocationPlugin answers every waiting getCurrentPosition call from a single
 * location update. setUp grants the permissions first and then makes two calls, which stay
 * unanswered. It also reads the plugin's locationHelper and callbacks fields through PageCalls.
 * Each test passes one AMapLocation straight to the helper's onLocationChanged. It then checks
 * that both callers got the same answer, a position or the SDK's error code, and that the list of
 * waiting callbacks is empty again.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.amap.api.location.AMapLocation;
import com.zalrevio.gaode_map_location.LocationHelper;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaodeMapLocationPluginTest {

    private PageCalls page;
    private List<PluginResult> first;
    private List<PluginResult> second;
    private LocationHelper helper;

    @Before
    public void twoCallersWait() throws Exception {
        // Phone-state and storage permissions are granted along with location before the page is
        // built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = new PageCalls();
        first = page.exec("GaodeMapLocationPlugin", "getCurrentPosition", "[]");
        second = page.exec("GaodeMapLocationPlugin", "getCurrentPosition", "[]");
        helper = (LocationHelper) PageCalls.get(page.plugin("GaodeMapLocationPlugin"), GaodeMapLocationPlugin.class, "locationHelper");
        // Neither call is answered yet, so both are still held by the plugin until a location
        // arrives.
        assertTrue(first.isEmpty() && second.isEmpty());
    }

    private List<?> waiting() {
        return (List<?>) PageCalls.get(page.plugin("GaodeMapLocationPlugin"), GaodeMapLocationPlugin.class, "callbacks");
    }

    @Test
    public void aLocationAnswersEveryWaitingCaller() throws Exception {
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(30.25);
        location.setLongitude(120.16);
        location.setAccuracy(8f);
        location.setCity("杭州市");
        // The location is handed straight to the helper's listener method, without any real SDK
        // locating.
        helper.onLocationChanged(location);

        for (List<PluginResult> results : List.of(first, second)) {
            JSONObject json = PageCalls.json(results.get(0));
            assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
            assertEquals(30.25, json.getDouble("latitude"), 0);
            assertEquals(120.16, json.getDouble("longitude"), 0);
            assertEquals("gps", json.getString("provider"));
            assertEquals("杭州市", json.getString("city"));
        }
        // After the answers, no caller is left waiting for a later location.
        assertTrue(waiting().isEmpty());
    }

    @Test
    public void anErrorAnswersEveryWaitingCallerWithTheSdkCode() throws Exception {
        // A nonzero error code makes the answer an error object whose code is the SDK code 12 and
        // whose message is the location detail.
        AMapLocation location = new AMapLocation("");
        location.setErrorCode(12);
        location.setLocationDetail("缺少定位权限");
        helper.onLocationChanged(location);

        for (List<PluginResult> results : List.of(first, second)) {
            assertEquals("{\"code\":12,\"message\":\"缺少定位权限\"}", results.get(0).getMessage());
        }
        assertTrue(waiting().isEmpty());
    }
}
