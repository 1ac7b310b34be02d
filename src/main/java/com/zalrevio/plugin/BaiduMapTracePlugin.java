/*
 * Bridges web-side calls to a TraceHelper that starts and stops location tracing, queries track
 * history and entity lists, and changes tracing settings. On initialization the trace client is
 * set up through a persisted flag, the app asks to be exempted from battery optimizations on
 * Android 6.0 and later, and then the TraceHelper is built around AppInitImpl.traceClient. Each
 * call is matched by name to an Action. JSON requests are parsed with GsonInit and checked with
 * checkArgs. Results go back through the CallbackWrapper: right away for settings and status
 * calls, and from TraceHelper callbacks for tracing and queries.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalrevio.baidu_map_trace.TraceHelper;
import com.zalrevio.baidu_map_trace.bean.EntityRecordRequest;
import com.zalrevio.baidu_map_trace.bean.StartRequest;
import com.zalrevio.baidu_map_trace.bean.TrackRecordRequest;
import com.zalrevio.baidu_map_trace.callback.QueryEntityCallback;
import com.zalrevio.baidu_map_trace.callback.QueryTrackCallback;
import com.zalrevio.baidu_map_trace.callback.StartCallback;
import com.zalrevio.baidu_map_trace.callback.StopCallback;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.baidu_map_trace.AppInitImpl;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMapTracePlugin extends BaseCordovaPlugin {

    /**
     * Constant names must equal the incoming action strings exactly, because Action.valueOf is
     * case-sensitive; an action such as "StartTrace" is rejected.
     */
    private enum Action {
        startTrace,
        stopTrace,
        getTrackHistory,
        queryEntityList,
        setInterval,
        setLocationMode,
        setProtocolType,
        isTraceRunning,
        isGpsOpen,
        openGps
    }

    /**
     * Created at the end of initialize and used by every Action branch in onExecute.
     */
    private TraceHelper traceHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Runs before the TraceHelper is constructed below, which reads AppInitImpl.traceClient.
        initTraceClient();
        // The exemption request exists only from API 23, and it is shown only while the package is
        // not already exempt, so once the user grants the exemption there are no more prompts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (null != powerManager && !powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // A failure to open the settings screen is only logged, so initialization still
                // goes on to build the TraceHelper.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        traceHelper = new TraceHelper(activity, AppInitImpl.traceClient);
    }

    /**
     * Returns false for any action name outside Action. Every recognized action returns true, even
     * when it reports an error through the callback. A missing "gatherInterval", "packInterval",
     * "locationMode" or "protocolType" key makes getInt throw a JSONException out of this method
     * instead of reaching the callback.
     */
    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action myAction;
        try {
            myAction = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            return false;
        }

        switch (myAction) {
            case startTrace: {
                // optJSONObject gives null when the first argument is absent or is not an object,
                // and that case is answered with a parameter error.
                JSONObject jsonObject = args.optJSONObject(0);
                if (null == jsonObject) {
                    callback.error(CallbackWrapper.DEF_ERROR, "参数不能为空");
                    return true;
                }
                final StartRequest request = GsonInit.fromJson(jsonObject, StartRequest.class);
                // A non-empty message from checkArgs is sent as the error with DEF_ERROR, and
                // tracing is not started.
                String errorMsg = request.checkArgs();
                if (!StrUtils.isEmpty(errorMsg)) {
                    callback.error(CallbackWrapper.DEF_ERROR, errorMsg);
                    return true;
                }
                // Tracing starts only inside granted(), that is, after both the coarse and the
                // fine location permissions are granted.
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        traceHelper.start(request, new StartCallback() {
                            @Override
                            public void onStart(int code, String message) {
                                callback.keep(true).success(code, message);
                            }
                        });
                    }
                }, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            }
            break;

            case stopTrace: {
                traceHelper.stop(new StopCallback() {
                    @Override
                    public void onStop(int reason, String message) {
                        // The stop reason and message are reported as a success value, never as an
                        // error.
                        callback.keep(true).success(reason, message);
                    }
                });
            }
            break;

            case getTrackHistory: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (null == jsonObject) {
                    callback.error(CallbackWrapper.DEF_ERROR, "参数不能为空");
                    return true;
                }
                TrackRecordRequest request = GsonInit.fromJson(jsonObject.toString(), TrackRecordRequest.class);
                String errorMsg = request.checkArgs();
                // Unlike startTrace, a validation failure here is reported with
                // callback.error(errorMsg) and no DEF_ERROR code.
                if (TextUtils.isEmpty(errorMsg)) {
                    traceHelper.getTrackHistory(request, new QueryTrackCallback() {
                        @Override
                        public void getRecordResponse(JSONObject record) {
                            callback.success(record);
                        }

                        @Override
                        public void onError(int errorNo, String message) {
                            // Query failures keep the error number from TraceHelper instead of
                            // DEF_ERROR.
                            callback.error(errorNo, message);
                        }
                    });
                } else {
                    callback.error(errorMsg);
                }
            }
            break;

            case queryEntityList: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (null == jsonObject) {
                    callback.error(CallbackWrapper.DEF_ERROR, "参数不能为空");
                    return true;
                }
                EntityRecordRequest request = GsonInit.fromJson(jsonObject.toString(), EntityRecordRequest.class);
                String errorMsg = request.checkArgs();
                if (TextUtils.isEmpty(errorMsg)) {
                    traceHelper.queryEntityList(request, new QueryEntityCallback() {
                        @Override
                        public void getRecordResponse(JSONObject record) {
                            callback.success(record);
                        }

                        @Override
                        public void onError(int errorNo, String message) {
                            callback.error(errorNo, message);
                        }
                    });
                } else {
                    callback.error(errorMsg);
                }
            }
            break;

            case setInterval: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (null == jsonObject) {
                    callback.error(CallbackWrapper.DEF_ERROR, "参数不能为空");
                    return true;
                }
                // Both intervals are read before TraceHelper.setInterval checks them; a null or
                // empty message back from it means success, and any other text becomes the error.
                final int gatherInterval = jsonObject.getInt("gatherInterval");
                final int packInterval = jsonObject.getInt("packInterval");
                String errorMsg = traceHelper.setInterval(gatherInterval, packInterval);
                if (TextUtils.isEmpty(errorMsg)) {
                    callback.success();
                } else {
                    callback.error(CallbackWrapper.DEF_ERROR, errorMsg);
                }
            }
            break;

            case setLocationMode: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (null == jsonObject) {
                    callback.error(CallbackWrapper.DEF_ERROR, "参数不能为空");
                    return true;
                }
                final int locationMode = jsonObject.getInt("locationMode");
                // No result is checked: success is reported as soon as the mode is passed on,
                // whatever value was given.
                traceHelper.setLocationMode(locationMode);
                callback.success();
            }
            break;

            case setProtocolType: {
                JSONObject jsonObject = args.optJSONObject(0);
                if (null == jsonObject) {
                    callback.error(CallbackWrapper.DEF_ERROR, "参数不能为空");
                    return true;
                }
                final int protocolType = jsonObject.getInt("protocolType");
                traceHelper.setProtocolType(protocolType);
                callback.success();
            }
            break;

            case isTraceRunning:
                // Status values are returned directly as the success payload.
                callback.success(traceHelper.isTraceRunning());
                break;

            case isGpsOpen:
                callback.success(traceHelper.isGpsOpen());
                break;

            case openGps:
                // Any exception from openGps becomes an error that carries only its message.
                try {
                    traceHelper.openGps();
                    callback.success();
                } catch (Exception e) {
                    callback.error(e.getMessage());
                }
                break;

        }
        return true;
    }

    /**
     * Key of the boolean flag in the preferences named after this class's simple name; once the
     * flag is true, initTraceClient skips client setup.
     */
    public final static String ALLOW_BAIDU_MAP_TRACE_INIT = "AllowBaiduMapTraceInit";

    /**
     * Initializes the client only while the stored flag is false, and writes true first.
     * Preferences persist, so later initializations, even after the app restarts, do not call
     * AppInitImpl.initTraceClient again.
     */
    private void initTraceClient() {
        boolean allowInit = PrefsHelper.getSharePrefs(BaiduMapTracePlugin.class.getSimpleName()).getBoolean(ALLOW_BAIDU_MAP_TRACE_INIT, false);
        if (!allowInit) {
            PrefsHelper.getSharePrefs(BaiduMapTracePlugin.class.getSimpleName()).edit().putBoolean(ALLOW_BAIDU_MAP_TRACE_INIT, true).apply();
            AppInitImpl.initTraceClient(APPContext.get());
        }
    }

}
