package com.amap.api.track.query.model;

/** Stand-in for the Gaode track SDK: history as JSON (count, distance, startPoint, endPoint, points). */
public class HistoryTrackResponse extends BaseResponse {
    private final String data;

    public HistoryTrackResponse(int errorCode, String errorMsg, String data) {
        super(errorCode, errorMsg);
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
