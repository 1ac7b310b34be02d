package com.baidu.trace.api.track;

import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.Point;

import java.util.Map;

/** Stand-in for the Baidu trace SDK: a gathered point of a track, with its custom columns. */
public class TrackPoint extends Point {
    private final String createTime;
    private final Map<String, String> columns;

    public TrackPoint(LatLng location, long locTime, double height, double radius, double speed, int direction,
                      String createTime, Map<String, String> columns) {
        super(location, locTime, height, radius, speed, direction);
        this.createTime = createTime;
        this.columns = columns;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Map<String, String> getColumns() {
        return columns;
    }
}
