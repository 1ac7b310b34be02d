package com.amap.api.track.query.model;

import com.amap.api.track.query.entity.Track;

import java.util.List;

/** Stand-in for the Gaode track SDK: the tracks a query found. */
public class QueryTrackResponse extends BaseResponse {
    private final List<Track> tracks;

    public QueryTrackResponse(int errorCode, String errorMsg, List<Track> tracks) {
        super(errorCode, errorMsg);
        this.tracks = tracks;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
