/*
 * Flattens an AMap location fix into a JSONObject keyed by field name, ready to hand to the page.
 */
package com.zalrevio.gaode_map_location.utils;

import com.amap.api.location.AMapLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The location's fields for the page: position and its quality, time, and the address parts
     * that setNeedAddress(true) asks the SDK for.
     */
    public static JSONObject convertAMapLocation(AMapLocation location) throws JSONException {
        // Each put may throw JSONException, for example for a NaN or infinite double, and the
        // method passes it on to the caller.
        JSONObject object = new JSONObject();
        object.put("latitude", location.getLatitude());
        object.put("longitude", location.getLongitude());
        object.put("accuracy", location.getAccuracy());
        object.put("altitude", location.getAltitude());
        object.put("speed", location.getSpeed());
        object.put("bearing", location.getBearing());
        // String fields such as provider or address may be null, and JSONObject.put with a null
        // value removes the key, so the page sees the key absent rather than holding null.
        object.put("provider", location.getProvider());
        object.put("locationType", location.getLocationType());
        object.put("time", location.getTime());
        object.put("address", location.getAddress());
        object.put("country", location.getCountry());
        object.put("province", location.getProvince());
        object.put("city", location.getCity());
        object.put("cityCode", location.getCityCode());
        object.put("district", location.getDistrict());
        object.put("adCode", location.getAdCode());
        object.put("street", location.getStreet());
        object.put("streetNum", location.getStreetNum());
        object.put("poiName", location.getPoiName());
        object.put("aoiName", location.getAoiName());
        return object;
    }
}
