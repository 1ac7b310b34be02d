package com.baidu.trace.api.track;

/** Stand-in for the Baidu trace SDK: answers of the track queries. */
public abstract class OnTrackListener {
    public void onHistoryTrackCallback(HistoryTrackResponse response) {
    }
}
