package com.amap.api.track;

/** Stand-in for the Gaode track SDK: start/stop reports of the track service and of gathering. */
public interface OnTrackLifecycleListener {
    void onBindServiceCallback(int errorCode, String msg);

    void onStartTrackCallback(int errorCode, String msg);

    void onStopTrackCallback(int errorCode, String msg);

    void onStartGatherCallback(int errorCode, String msg);

    void onStopGatherCallback(int errorCode, String msg);
}
