package com.baidu.trace;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the Baidu trace SDK: the trace service. It runs while a trace is started, so the
 * app can tell from the running services whether tracing is on.
 */
public class LBSTraceService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
