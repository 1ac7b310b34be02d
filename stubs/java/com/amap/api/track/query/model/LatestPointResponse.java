package com.amap.api.track.query.model;

/** Stand-in for the Gaode track SDK: the latest point as JSON (locatetime, speed, height, ...). */
public class LatestPointResponse extends BaseResponse {
    private final String data;

    public LatestPointResponse(int errorCode, String errorMsg, String data) {
        super(errorCode, errorMsg);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
