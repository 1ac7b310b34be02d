package com.baidu.trace.model;

/**
 * Stand-in for the Baidu trace SDK: a located point; loc time in seconds, height and radius
 * (accuracy) in metres, speed in km/h, direction in degrees.
 */
public class Point {
    private final LatLng location;
    private final long locTime;
    private final double height;
    private final double radius;
    private final double speed;
    private final int direction;

    public Point(LatLng location, long locTime, double height, double radius, double speed, int direction) {
        this.location = location;
        this.locTime = locTime;
        this.height = height;
        this.radius = radius;
        this.speed = speed;
        this.direction = direction;
    }

    public LatLng getLocation() {
        return location;
    }

    public long getLocTime() {
        return locTime;
    }

    public double getHeight() {
        return height;
    }

    public double getRadius() {
        return radius;
    }

    public double getSpeed() {
        return speed;
    }

    public int getDirection() {
        return direction;
    }
}
