package com.amap.api.track.query.entity;

import java.util.List;

/** Stand-in for the Gaode track SDK: one track of a terminal, its points and its length in metres. */
public class Track {
    private final List<?> points;
    private final double distance;

    public Track(List<?> points, double distance) {
        this.points = points;
        this.distance = distance;
    }

    public List<?> getPoints() {
        return points;
    }

    public double getDistance() {
        return distance;
    }
}
