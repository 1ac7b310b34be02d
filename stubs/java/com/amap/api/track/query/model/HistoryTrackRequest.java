package com.amap.api.track.query.model;

/**
 * Stand-in for the Gaode track SDK: a page of a terminal's points between two times (ms). The
 * stand-in keeps raw points, so correction, recoup and accuracy are taken and not applied.
 */
public class HistoryTrackRequest {
    public final long serviceId;
    public final long terminalId;
    public final long startTime;
    public final long endTime;
    public final int sortType;
    public final int pageIndex;
    public final int pageSize;

    public HistoryTrackRequest(long serviceId, long terminalId, long startTime, long endTime, int correction,
                               int recoupMode, int recoupGap, int sortType, int pageIndex, int pageSize,
                               String accuracy) {
        this.serviceId = serviceId;
        this.terminalId = terminalId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sortType = sortType;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }
}
