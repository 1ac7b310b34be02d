/*
 * Converts Baidu trace SDK responses into JSONObjects with snake_case keys, one method for a
 * history track response and one for an entity list response. Each copies status, message, size,
 * total and tag, then adds nested parts only when the SDK returns them: start and end points and a
 * points array, or an entities array with each entity's latest location. Custom column maps are
 * flattened into the same object as the point or entity fields rather than nested. Any
 * JSONException from put, such as one for a non-finite number, propagates to the caller.
 */
package com.zalrevio.baidu_map_trace.utils;

import com.baidu.trace.api.entity.EntityInfo;
import com.baidu.trace.api.entity.EntityListResponse;
import com.baidu.trace.api.entity.LatestLocation;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.Point;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * The summary keys are always written; start_point, end_point and points appear only when
     * present, so a consumer must treat them as optional.
     */
    public static JSONObject convertHistoryTrackResponse(HistoryTrackResponse response) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status", response.getStatus());
        result.put("distance", response.getDistance());
        result.put("message", response.getMessage());
        result.put("size", response.getSize());
        result.put("total", response.getTotal());
        result.put("tag", response.getTag());
        result.put("toll_distance", response.getTollDistance());
        Point startPoint = response.getStartPoint();
        if (startPoint != null) {
            // Double-brace initialization: an anonymous JSONObject subclass whose initializer
            // block calls put and reads the effectively final startPoint.
            result.put("start_point", new JSONObject() {{
                LatLng latLng = startPoint.getLocation();
                // A point without a location still gets loc_time, but no latitude or longitude
                // keys.
                if (latLng != null) {
                    put("latitude", latLng.getLatitude());
                    put("longitude", latLng.getLongitude());
                }
                put("loc_time", startPoint.getLocTime());
            }});
        }
        Point endPoint = response.getEndPoint();
        if (endPoint != null) {
            result.put("end_point", new JSONObject() {{
                LatLng latLng = endPoint.getLocation();
                if (latLng != null) {
                    put("latitude", latLng.getLatitude());
                    put("longitude", latLng.getLongitude());
                }
                put("loc_time", endPoint.getLocTime());
            }});
        }
        List<TrackPoint> points = response.getTrackPoints();
        // An empty list produces no points key at all rather than an empty array.
        if (points != null && !points.isEmpty()) {
            result.put("points", new JSONArray() {{
                for (TrackPoint p : points) {
                    // Null entries are skipped, so the points array can be shorter than the
                    // reported size.
                    if (p != null) {
                        put(new JSONObject() {{
                            put("height", p.getHeight());
                            put("radius", p.getRadius());
                            put("speed", p.getSpeed());
                            put("loc_time", p.getLocTime());
                            put("create_time", p.getCreateTime());
                            put("direction", p.getDirection());
                            LatLng location = p.getLocation();
                            if (location != null) {
                                put("latitude", location.getLatitude());
                                put("longitude", location.getLongitude());
                            }
                            // Columns are put after the built-in fields, so a column named, for
                            // example, speed replaces the point's speed value.
                            Map<String, String> columns = p.getColumns();
                            if (columns != null && !columns.isEmpty()) {
                                for (Map.Entry<String, String> entry : columns.entrySet()) {
                                    put(entry.getKey(), entry.getValue());
                                }
                            }
                        }});
                    }
                }
            }});
        }
        return result;
    }

    /**
     * Follows the same layout as the track conversion: fixed summary keys, then an entities array
     * only when the list is non-empty.
     */
    public static JSONObject convertEntityListResponse(EntityListResponse entityListResponse) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("status", entityListResponse.getStatus());
        result.put("message", entityListResponse.getMessage());
        result.put("size", entityListResponse.getSize());
        result.put("total", entityListResponse.getTotal());
        result.put("tag", entityListResponse.getTag());

        List<EntityInfo> entities = entityListResponse.getEntities();
        if (entities != null && !entities.isEmpty()) {
            result.put("entities", new JSONArray() {{
                for (EntityInfo info : entities) {
                    put(new JSONObject() {{
                        put("entity_name", info.getEntityName());
                        put("create_time", info.getCreateTime());
                        put("entity_desc", info.getEntityDesc());
                        put("modify_time", info.getModifyTime());
                        Map<String, String> columns = info.getColumns();
                        // Columns are put before latest_location, so a column with that name is
                        // replaced by the location object when the entity has one.
                        if (columns != null && !columns.isEmpty()) {
                            for (Map.Entry<String, String> entry : columns.entrySet()) {
                                put(entry.getKey(), entry.getValue());
                            }
                        }
                        LatestLocation location = info.getLatestLocation();
                        if (location != null) {
                            // Unlike the columns, the latest location stays nested under its own
                            // key, and it carries no create_time, unlike a track point.
                            put("latest_location", new JSONObject() {{
                                put("height", location.getHeight());
                                put("radius", location.getRadius());
                                put("speed", location.getSpeed());
                                put("loc_time", location.getLocTime());
                                put("direction", location.getDirection());

                                LatLng latLng = location.getLocation();
                                if (latLng != null) {
                                    put("latitude", latLng.getLatitude());
                                    put("longitude", latLng.getLongitude());
                                }
                            }});
                        }
                    }});
                }
            }});
        }
        return result;
    }
}
