/*
 * Cordova plugin whose only action, getCurrentPosition, obtains a location after requesting phone,
 * location and storage permissions. Each call's callback is queued in a shared list. Once
 * permissions are granted, a LocationHelper is started with a listener, and the first location or
 * error it reports goes to every queued callback before the list is cleared. Any other action name
 * makes onExecute return false.
 */
package com.zalrevio.plugin;

import android.Manifest;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.gaode_map_location.LocationHelper;
import com.zalrevio.gaode_map_location.callback.LocationListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaodeMapLocationPlugin extends BaseCordovaPlugin {

    /**
     * Callbacks waiting for the next location result. Concurrent calls share one answer, because
     * either listener method answers the whole list rather than only its own caller.
     */
    private List<CallbackWrapper> callbacks = new ArrayList<>();

    private LocationHelper locationHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        locationHelper = new LocationHelper(activity);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        switch (action){
            case "getCurrentPosition":{
                // Queued before permission is requested, so the callback is already in the list
                // when a listener fires. Nothing removes it if permission is refused, so a later
                // granted request would also answer it.
                callbacks.add(callbackWrapper);
                requestPermission(callbackWrapper, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        // Rebuilt lazily in case the helper from initialize is not present when
                        // permission is granted.
                        if (locationHelper == null) {
                            locationHelper = new LocationHelper(activity);
                        }
                        locationHelper.start(new LocationListener() {
                            @Override
                            public void onReceiveLocation(JSONObject jsonObject) {
                                for (CallbackWrapper callbackWrapper : callbacks) {
                                    if (null != callbackWrapper) {
                                        callbackWrapper.success(jsonObject);
                                    }
                                }
                                // Clearing after delivery means a later location from the same
                                // helper finds an empty list and reaches no one until a new call
                                // queues a callback.
                                callbacks.clear();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                for (CallbackWrapper callbackWrapper : callbacks) {
                                    if (null != callbackWrapper) {
                                        callbackWrapper.error(errorCode, errorMessage);
                                    }
                                }
                                callbacks.clear();
                            }
                        });

                    }
                }, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return true;
            }
        }
        return false;
    }
}
