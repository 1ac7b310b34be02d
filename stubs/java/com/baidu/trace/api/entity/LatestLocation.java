package com.baidu.trace.api.entity;

import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.Point;

/** Stand-in for the Baidu trace SDK: the last point uploaded for an entity. */
public class LatestLocation extends Point {
    public LatestLocation(LatLng location, long locTime, double height, double radius, double speed, int direction) {
        super(location, locTime, height, radius, speed, direction);
    }
}
