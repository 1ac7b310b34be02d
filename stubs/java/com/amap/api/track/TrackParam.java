package com.amap.api.track;

/** Stand-in for the Gaode track SDK: which service and terminal a track belongs to. */
public class TrackParam {
    final long serviceId;
    final long terminalId;

    public TrackParam(long serviceId, long terminalId) {
        this.serviceId = serviceId;
        this.terminalId = terminalId;
    }
}
