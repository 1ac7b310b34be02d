/*
 * Rewrites trace service JSON responses into the shape handed to the plugin's callers. Each
 * point's keys are renamed, and the history conversion copies the summary fields and applies the
 * same point mapping to every element of its points array. Both methods throw JSONException when
 * the input is not valid JSON or a required key is missing, and callers must handle that.
 */
package com.zalrevio.gaode_map_trace.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    public static JSONObject convertHistoryTrackResponse(String responseString) throws JSONException {
        JSONObject originalResponse = new JSONObject(responseString);
        JSONObject newResponse = new JSONObject();
        // The org.json get throws if the key is absent, so a response without count, distance,
        // startPoint or endPoint fails the whole conversion instead of producing a partial object.
        newResponse.put("count", originalResponse.get("count"));
        newResponse.put("distance", originalResponse.get("distance"));
        newResponse.put("startPoint", originalResponse.get("startPoint"));
        newResponse.put("endPoint", originalResponse.get("endPoint"));

        // 转换点数组
        JSONArray originalPoints = originalResponse.getJSONArray("points");
        if (originalPoints != null) {
            // Double-brace initialization runs the loop inside an anonymous JSONArray subclass's
            // initializer, so each put appends to newPoints itself, and a malformed element's
            // JSONException propagates out of the method.
            JSONArray newPoints = new JSONArray() {{
                for (int i = 0; i < originalPoints.length(); i++) {
                    JSONObject originalPoint = originalPoints.getJSONObject(i);
                    JSONObject newPoint = new JSONObject() {{
                        // Renames keys point by point: locatetime becomes locateTime, location
                        // becomes coordinateString and props becomes customProperties, while
                        // speed, height, direction and accuracy keep their names.
                        put("locateTime", originalPoint.get("locatetime"));
                        put("speed", originalPoint.get("speed"));
                        put("height", originalPoint.get("height"));
                        put("direction", originalPoint.get("direction"));
                        put("accuracy", originalPoint.get("accuracy"));
                        put("coordinateString", originalPoint.get("location"));
                        put("customProperties", originalPoint.get("props"));
                    }};
                    put(newPoint);
                }
            }};
            newResponse.put("points", newPoints);
        }

        return newResponse;
    }

    /**
     * Applies the same key mapping as a history point to a single top-level point object, for
     * example {"locatetime":…,"location":…} becomes {"locateTime":…,"coordinateString":…}.
     */
    public static JSONObject convertLatestPoint(String responseString) throws JSONException {
        JSONObject originalPoint = new JSONObject(responseString);

        // 创建新的JSON对象用于存放转换后的数据
        JSONObject newPoint = new JSONObject();

        // 转换字段
        newPoint.put("locateTime", originalPoint.get("locatetime"));
        newPoint.put("speed", originalPoint.get("speed"));
        newPoint.put("height", originalPoint.get("height"));
        newPoint.put("direction", originalPoint.get("direction"));
        newPoint.put("accuracy", originalPoint.get("accuracy"));
        newPoint.put("coordinateString", originalPoint.get("location"));
        newPoint.put("customProperties", originalPoint.get("props"));

        return newPoint;
    }
}
