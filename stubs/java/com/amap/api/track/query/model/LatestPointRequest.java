package com.amap.api.track.query.model;

/** Stand-in for the Gaode track SDK: asks for a terminal's latest gathered point. */
public class LatestPointRequest {
    public final long serviceId;
    public final long terminalId;

    public LatestPointRequest(long serviceId, long terminalId) {
        this.serviceId = serviceId;
        this.terminalId = terminalId;
    }
}
