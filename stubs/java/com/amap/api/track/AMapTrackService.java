package com.amap.api.track;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Gaode track SDK: the track service. It runs while a track is started, so the
 * app can tell from the running services whether tracking is on.
 */
public class AMapTrackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
