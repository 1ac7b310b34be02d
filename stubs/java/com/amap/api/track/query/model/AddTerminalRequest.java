package com.amap.api.track.query.model;

/** Stand-in for the Gaode track SDK: creates a terminal with a name within a service. */
public class AddTerminalRequest {
    public final String terminalName;
    public final long serviceId;

    public AddTerminalRequest(String terminalName, long serviceId) {
        this.terminalName = terminalName;
        this.serviceId = serviceId;
    }
}
