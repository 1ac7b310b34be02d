/*
 * Cordova plugin that maps JavaScript action names onto a TraceHelper for starting and stopping
 * track collection, querying history and the latest point, and tuning intervals, cache size and
 * location mode. Arguments are read from the first JSON array element, parsed into request beans
 * and validated with checkArgs, and failures go back through paramsError without reaching the
 * helper. Starting requires runtime permissions first. Helper results are passed through the
 * callbacks to the same CallbackWrapper. On Android 6.0 and later, initialization may also open
 * the system prompt for exempting the app from battery optimization.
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

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.gaode_map_trace.TraceHelper;
import com.zalrevio.gaode_map_trace.bean.BaseRequest;
import com.zalrevio.gaode_map_trace.bean.QueryHistoryTrackRequest;
import com.zalrevio.gaode_map_trace.bean.StartRequest;
import com.zalrevio.gaode_map_trace.callback.QueryCallback;
import com.zalrevio.gaode_map_trace.callback.StartCallback;
import com.zalrevio.gaode_map_trace.callback.StopCallback;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaodeMapTracePlugin extends BaseCordovaPlugin {

    /**
     * Constant names must match the JavaScript action strings exactly, because onExecute resolves
     * them with valueOf.
     */
    private enum Action{
        /**
         * 开始采集
         */
        startTrace,
        /**
         * 停止采集
         */
        stopTrace,
        /**
         * 查询历史轨迹
         */
        getTrackHistory,
        /**
         * 查询最新轨迹点
         */
        queryLastPoint,
        /**
         * 设置采集周期
         */
        setInterval,
        /**
         * 设置缓存大小
         */
        setLocalCacheMaxSize,
        /**
         * 设置定位模式
         */
        setLocationMode,
        /**
         * 判断轨迹服务是否开启
         */
        isTraceRunning,
        /**
         * 是否开启了GPS
         */
        isGpsOpen,

        openGps,
    }

    /**
     * Created in initialize after the battery prompt; every action uses it without a null check.
     */
    private TraceHelper traceHelper;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Checked on every plugin initialization, so the prompt appears again until the app is
        // exempted. A failing startActivity is only logged, so traceHelper is still created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                boolean hasIgnored = pm.isIgnoringBatteryOptimizations(activity.getPackageName());
                //  判断当前APP是否有加入电池优化的白名单，如果没有，弹出加入电池优化的白名单的设置对话框。
                if (!hasIgnored) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    try {
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        traceHelper = new TraceHelper(activity);
    }

    @Override
    protected boolean onExecute(String actionName, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action action = null;
        try {
            // Unknown or wrongly cased names throw here, and returning false marks them unhandled;
            // for example "starttrace" is rejected.
            action = Action.valueOf(actionName);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // 轨迹上报间隔(gatherInterval，也叫定位间隔)默认值为 5；
        // 轨迹上报周期(packInterval)默认值为 30。
        switch (action) {
            case startTrace:{
                // optJSONObject gives null when the first element is missing or not an object.
                // Returning true after paramsError still marks the call handled.
                JSONObject arg = args.optJSONObject(0);
                if (arg == null) {
                    callback.paramsError("参数不能为空");
                    return true;
                }
                StartRequest request = GsonInit.fromJson(arg, StartRequest.class);
                // A zero serviceId or an empty terminalName is rejected before any permission
                // prompt is shown.
                String errorMessage = request.checkArgs();
                if (!StrUtils.isEmpty(errorMessage)) {
                    callback.paramsError(errorMessage);
                    return true;
                }
                // The helper is started only inside granted, so no collection begins until every
                // listed permission is held.
                requestPermission(callback, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        traceHelper.start(request, new StartCallback() {
                            @Override
                            public void onStart(int errorCode, String message) {
                                callback.keep(true).success(errorCode, message);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                callback.keep(false).error(errorCode, errorMessage);
                            }
                        });
                    }

                }, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            }
            case stopTrace:{
                // Takes no arguments; the helper's code and message are forwarded as a success
                // whatever the code is.
                traceHelper.stop(new StopCallback() {
                    @Override
                    public void onStop(int errorCode, String message) {
                        callback.keep(true).success(errorCode, message);
                    }
                });
                break;
            }
            case getTrackHistory:{
                JSONObject arg = args.optJSONObject(0);
                if (arg == null) {
                    callback.paramsError("参数不能为空");
                    return true;
                }
                // Validated with the request's own checkArgs; on success, the helper's result or
                // error goes straight to the callback.
                QueryHistoryTrackRequest request = GsonInit.fromJson(arg.toString(), QueryHistoryTrackRequest.class);
                String errorMessage = request.checkArgs();
                if(TextUtils.isEmpty(errorMessage)) {
                    traceHelper.queryHistoryTrack(request, new QueryCallback() {

                        @Override
                        public void onResult(JSONObject result) {
                            callback.success(result);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            callback.error(errorCode, errorMessage);
                        }
                    });
                } else {
                    callback.paramsError(errorMessage);
                }
                break;
            }
            case queryLastPoint:{
                JSONObject arg = args.optJSONObject(0);
                if (arg == null) {
                    callback.paramsError("参数不能为空");
                    return true;
                }
                // Parsed as the base request because the latest point query needs only serviceId
                // and terminalName.
                BaseRequest request = GsonInit.fromJson(arg.toString(), BaseRequest.class);
                String errorMessage = request.checkArgs();
                if(TextUtils.isEmpty(errorMessage)) {
                    traceHelper.queryLatestPoint(request, new QueryCallback() {
                        @Override
                        public void onResult(JSONObject result) {
                            callback.success(result);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            callback.error(errorCode, errorMessage);
                        }
                    });
                } else {
                    callback.paramsError(errorMessage);
                }
                break;
            }
            case setInterval:{
                JSONObject arg = args.optJSONObject(0);
                if (arg == null) {
                    callback.paramsError("参数不能为空");
                    return true;
                }
                // The defaults match the ones noted above when a key is missing or not numeric.
                // For example, {"gatherInterval":10} gives 10 and 30. A non-empty string returned
                // by the helper is treated as a validation error.
                int gatherInterval = arg.optInt("gatherInterval", 5);
                int packInterval = arg.optInt("packInterval", 30);
                String errorMessage = traceHelper.setInterval(gatherInterval, packInterval);
                if (TextUtils.isEmpty(errorMessage)) {
                    callback.success();
                } else {
                    callback.paramsError(errorMessage);
                }
                break;
            }
            case setLocationMode:{
                JSONObject arg = args.optJSONObject(0);
                if (arg == null) {
                    callback.paramsError("参数不能为空");
                    return true;
                }
                // Defaults to 0 and is passed on without a range check, and success is reported
                // whatever the helper does with it.
                int locationMode = arg.optInt("locationMode", 0);
                traceHelper.setLocationMode(locationMode);
                callback.success();
                break;
            }
            case setLocalCacheMaxSize:{
                // Unlike the other setters, this reads a bare number rather than an object. A
                // missing argument yields 0 and fails the check below; 50 is accepted and 49 is
                // rejected.
                int maxSize = args.optInt(0);
                if (maxSize < 50) {
                    callback.paramsError("maxSize不能小于50");
                    return true;
                }
                traceHelper.setCacheSize(maxSize);
                callback.success();
                break;
            }
            case isTraceRunning:{
                // Sent as the strings "true" or "false", not JSON booleans, so callers compare
                // text.
                boolean isRunning = traceHelper.isTraceRunning();
                callback.success(String.valueOf(isRunning));
                break;
            }
            case isGpsOpen:{
                boolean isOpen = traceHelper.isGpsOpen();
                callback.success(String.valueOf(isOpen));
                break;
            }
            case openGps:{
                // Any exception from the helper is reported with its message instead of escaping
                // onExecute.
                try {
                    traceHelper.openGps();
                    callback.success();
                } catch (Exception e) {
                    callback.error(e.getMessage());
                }
                break;
            }
        }
        // Every recognized action returns true here; results may arrive later from the permission
        // or helper callbacks.
        return true;
    }
}
