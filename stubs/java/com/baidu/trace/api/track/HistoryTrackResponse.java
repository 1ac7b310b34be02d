package com.baidu.trace.api.track;

import com.baidu.trace.model.BaseResponse;
import com.baidu.trace.model.Point;

import java.util.List;

/**
 * Stand-in for the Baidu trace SDK: a page of a track, with the count and distance (metres) of the
 * whole time window and its first and last points. No toll roads are known here.
 */
public class HistoryTrackResponse extends BaseResponse {
    private final int total;
    private final double distance;
    private final Point startPoint;
    private final Point endPoint;
    private final List<TrackPoint> trackPoints;

    public HistoryTrackResponse(int tag, int status, String message, int total, double distance, Point startPoint,
                                Point endPoint, List<TrackPoint> trackPoints) {
        super(tag, status, message);
        this.total = total;
        this.distance = distance;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.trackPoints = trackPoints;
    }

    public int getTotal() {
        return total;
    }

    public int getSize() {
        return trackPoints == null ? 0 : trackPoints.size();
    }

    public double getDistance() {
        return distance;
    }

    public double getTollDistance() {
        return 0;
    }

    public Point getStartPoint() {
        return startPoint;
    }

    public Point getEndPoint() {
        return endPoint;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }
}
