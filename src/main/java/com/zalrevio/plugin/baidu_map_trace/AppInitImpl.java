/*
 * Creates the Baidu trace client when the application starts and keeps it in a static field. The
 * user's stored privacy-consent flag is passed to the SDK before the client is constructed.
 */
package com.zalrevio.plugin.baidu_map_trace;

import android.app.Application;
import android.content.Context;

import com.baidu.trace.LBSTraceClient;
import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.BaiduMapTracePlugin;

public class AppInitImpl implements AppInit {
    public static LBSTraceClient traceClient;

    @Override
    public void attachBaseContext(Context context) {

    }

    @Override
    public void onCreate(Application application) {
        initTraceClient(application);
    }

    public static void initTraceClient(Application application){
        try {
            // The flag defaults to false if it was never stored. If this step fails, traceClient
            // keeps its earlier value, which is null before the first success. Each successful
            // call replaces traceClient.
            LBSTraceClient.setAgreePrivacy(application, PrefsHelper.getSharePrefs(BaiduMapTracePlugin.class.getSimpleName()).getBoolean(BaiduMapTracePlugin.ALLOW_BAIDU_MAP_TRACE_INIT,false));
            traceClient = new LBSTraceClient(application);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
