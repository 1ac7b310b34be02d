/*
 * Fetches one high-accuracy location fix through an AMap location client and hands it to a
 * LocationListener, either as a JSON object built by Utils.convertAMapLocation or as an error code
 * with its detail text. The constructor builds the client and registers this object as its
 * callback. start stores the listener and begins locating, rebuilding the client if onDestroy has
 * released it.
 */
package com.zalrevio.gaode_map_location;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zalrevio.gaode_map_location.callback.LocationListener;
import com.zalrevio.gaode_map_location.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述 高德地图定位
 */

public class LocationHelper implements AMapLocationListener {

    private Context context;
    private AMapLocationClient client;
    private LocationListener listener;

    public LocationHelper(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        client = new AMapLocationClient(context.getApplicationContext());
        // Once-location with the latest fix and no cache asks for one fresh reading, with address
        // fields filled in and mock locations disabled.
        client.setLocationOption(new AMapLocationClientOption()
                .setLocationCacheEnable(false)
                .setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
                .setMockEnable(false)
                .setNeedAddress(true)
                .setOnceLocation(true)
                .setOnceLocationLatest(true)
                .setWifiScan(true)
        );
        client.setLocationListener(this);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // An error code of 0 counts as success; without a listener the result is dropped on either
        // branch.
        if (aMapLocation.getErrorCode() == 0) {
            if (listener != null) {
                try {
                    JSONObject object = Utils.convertAMapLocation(aMapLocation);
                    listener.onReceiveLocation(object);
                } catch (JSONException e) {
                    // A conversion failure is only logged, so the listener receives neither a
                    // location nor an error.
                    Log.e("LocationHelper", e.getMessage());
                }
            }
        } else {
            if (listener != null) {
                listener.onError(aMapLocation.getErrorCode(), aMapLocation.getLocationDetail());
            }
        }
    }

    /**
     * Each call replaces the listener, so only the most recent caller hears the result.
     */
    public void start(LocationListener listener) {
        this.listener = listener;

        if (client == null) {
            init();
        }
        client.startLocation();
    }

    /**
     * After unregistering, stopping and destroying, the client is set to null so a later start
     * rebuilds it through init.
     */
    public void onDestroy() {
        if (client != null) {
            client.unRegisterLocationListener(this);
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
    }
}
