package com.amap.api.track.query.model;

/**
 * Stand-in for the Gaode track SDK: a terminal's tracks between two times (ms). The stand-in keeps
 * one track per start, so the filters after the times are taken and not applied.
 */
public class QueryTrackRequest {
    public final long serviceId;
    public final long terminalId;
    public final long startTime;
    public final long endTime;

    public QueryTrackRequest(long serviceId, long terminalId, long trackId, long startTime, long endTime,
                             int denoise, int mapMatch, int threshold, int drivingMode, int recoup,
                             int gap, int ifPoint, int pageIndex, int pageSize) {
        this.serviceId = serviceId;
        this.terminalId = terminalId;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
