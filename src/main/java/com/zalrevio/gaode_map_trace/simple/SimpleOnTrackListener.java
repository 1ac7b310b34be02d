/*
 * Adapts the track SDK's listener with one empty method per response type, so a query can be given
 * a listener that overrides only the method for its own response; any response nobody overrides is
 * simply dropped.
 */
package com.zalrevio.gaode_map_trace.simple;

import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackResponse;

/**
 * OnTrackListener with empty methods, so a caller overrides only the answer it waits for.
 */
public class SimpleOnTrackListener implements OnTrackListener {

    @Override
    public void onQueryTerminalCallback(QueryTerminalResponse response) {
    }

    @Override
    public void onCreateTerminalCallback(AddTerminalResponse response) {
    }

    @Override
    public void onLatestPointCallback(LatestPointResponse response) {
    }

    @Override
    public void onDistanceCallback(DistanceResponse response) {
    }

    /**
     * History track queries answer here, so a listener waiting for one overrides just this method.
     */
    @Override
    public void onHistoryTrackCallback(HistoryTrackResponse response) {
    }

    @Override
    public void onQueryTrackCallback(QueryTrackResponse response) {
    }
}
