/*
 * Runs one location trace through an LBSTraceClient and queries its history and entity list. start
 * builds a Trace and starts it with the shared onTraceListener. When the start answer arrives, the
 * listener saves the service id and entity name to preferences, updates the entity and asks for
 * gathering. stop uses the trace in memory or one rebuilt from those preferences, and a successful
 * stop answer clears them. The interval, location mode and protocol setters only forward to the
 * client and do nothing without one, while the two queries hand their converted JSON or an error
 * to their callbacks.
 */
package com.zalrevio.baidu_map_trace;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import androidx.annotation.NonNull;
import android.util.Log;

import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.EntityListRequest;
import com.baidu.trace.api.entity.EntityListResponse;
import com.baidu.trace.api.entity.FilterCondition;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.entity.UpdateEntityRequest;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.SupplementMode;
import com.baidu.trace.model.BaseResponse;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProcessOption;
import com.baidu.trace.model.ProtocolType;
import com.baidu.trace.model.SortType;
import com.baidu.trace.model.TransportMode;
import com.zalrevio.baidu_map_trace.bean.EntityRecordRequest;
import com.zalrevio.baidu_map_trace.bean.StartRequest;
import com.zalrevio.baidu_map_trace.bean.TrackRecordRequest;
import com.zalrevio.baidu_map_trace.callback.QueryEntityCallback;
import com.zalrevio.baidu_map_trace.callback.QueryTrackCallback;
import com.zalrevio.baidu_map_trace.callback.StartCallback;
import com.zalrevio.baidu_map_trace.callback.StopCallback;
import com.zalrevio.baidu_map_trace.utils.NotificationController;
import com.zalrevio.baidu_map_trace.utils.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * An instance holds the state of one trace at a time: the latest request, trace and callbacks,
 * each replaced by the next start or stop call on it.
 */
public class TraceHelper {

    private static final String TAG = "TraceHelper";

    private Context context;
    private LBSTraceClient client;
    private SharedPreferences preferences;

    /**
     * Set only by start and read by onTraceListener when the start answer arrives, to save the
     * entity and update it.
     */
    private StartRequest startRequest;
    /**
     * Built by start or rebuilt by stop from saved values; it is kept after stopping, so a second
     * stop on the same helper reuses it.
     */
    private Trace trace;

    /**
     * Gets two answers per start: first the trace start, then the gather start, each as a status
     * and message.
     */
    private StartCallback startCallback;

    /**
     * Replaced by each stop call; the listener passes it the stop answer.
     */
    private StopCallback stopCallback;

    public TraceHelper(Context context, LBSTraceClient client) {
        this.context = context;
        this.client = client;
        // This file keeps service_id and entity_name of a started trace across instances, so
        // stop() can work on a helper that never called start().
        this.preferences = context.getSharedPreferences("baidu_conf", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string on success, and also when there is no client. Any other value is a
     * message for an out-of-range input.
     */
    public String setInterval(int gatherInterval, int packInterval) {
        if (client == null) {
            return "";
        }
        // Checked in order, so the first failing range decides the message; for example (1, 10)
        // fails here.
        if (gatherInterval < 2 || gatherInterval > 300) {
            return "采集周期设置范围为2s ~ 300s";
        }
        if (packInterval < gatherInterval || packInterval > 300) {
            return "打包周期设置范围为采集周期 ~ 300s";
        }
        // Reached only with 2 <= gather <= pack <= 300: (5, 30) gets here, while (5, 3) returns
        // the second message because the pack period is below the gather period.
        client.setInterval(gatherInterval, packInterval);
        return "";
    }

    /**
     * Type 1 is GPS only and type 2 network only. Every other value is GPS and network.
     */
    public void setLocationMode(int type) {
        if (client == null) {
            return;
        }
        switch (type) {
            case 1:
                client.setLocationMode(LocationMode.Device_Sensors);
                break;
            case 2:
                client.setLocationMode(LocationMode.Battery_Saving);
                break;
            default:
                client.setLocationMode(LocationMode.High_Accuracy);
                break;
        }
    }

    /**
     * Type 1 is HTTPS, every other value HTTP.
     */
    public void setProtocolType(int type) {
        if (client == null) {
            return;
        }
        client.setProtocolType(type == 1 ? ProtocolType.HTTPS : ProtocolType.HTTP);
    }

    /**
     * False also when no location service can be obtained.
     */
    public boolean isGpsOpen() {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * Only opens the system location settings; whether the user turned GPS on is not reported
     * back, so the caller has to ask isGpsOpen again.
     */
    public void openGps() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // This flag is needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isTraceRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Looks through at most 100 running services for the SDK's trace service class; the
            // result is true only if that class name is among them.
            List<ActivityManager.RunningServiceInfo> info = activityManager.getRunningServices(100);
            if (info != null) {
                for (ActivityManager.RunningServiceInfo runningServiceInfo : info) {
                    if ("com.baidu.trace.LBSTraceService".equals(runningServiceInfo.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starts the trace of the entity with the ongoing notification. Once the service answers, the
     * entity gets its description and columns and gathering starts; both results reach the
     * callback. With no client, the callback is never called.
     */
    public void start(@NonNull final StartRequest request, StartCallback callback) {
        if (client == null) {
            return;
        }
        // Stored before startTrace because the listener answers later and reads both fields then.
        this.startCallback = callback;
        this.startRequest = request;
        trace = new Trace(request.getServiceId(), request.getEntityName());
        // Null below Android O; the trace then runs without a notification.
        trace.setNotification(NotificationController.generate(context, request.getNotifyContent()));
        // The SDK asks for these columns at each gathered point.
        client.setOnCustomAttributeListener(new OnCustomAttributeListener() {
            @Override
            public Map<String, String> onTrackAttributeCallback() {
                return request.getTrackAttribute();
            }
        });
        // The shared listener receives the start, gather and stop answers of this helper.
        client.startTrace(trace, onTraceListener);
    }

    /**
     * The result arrives later through onStopTraceCallback. Without a trace, started here or
     * saved, the callback gets -1 at once.
     */
    public void stop(StopCallback callback) {
        if (client == null) {
            return;
        }
        // Set before stopTrace so the later stop answer reaches this callback and not an earlier
        // one.
        this.stopCallback = callback;
        // Only when no trace is in memory; a trace built by start on this helper wins over the
        // saved values.
        if (trace == null && preferences.contains("entity_name")) {
            trace = new Trace(preferences.getLong("service_id", 0), preferences.getString("entity_name", ""));
        }
        if (trace != null) {
            client.stopTrace(trace, onTraceListener);
        } else {
            Log.e(TAG, "请先调用start方法");
            // In this case the callback runs at once on the caller's thread, unlike the listener
            // path, which answers later.
            callback.onStop(-1, "请先调用start方法");
        }
    }

    /**
     * A single listener serves every trace call of this helper, so its answers always go to the
     * callbacks of the latest start and stop.
     */
    private OnTraceListener onTraceListener = new OnTraceListener() {
        @Override
        public void onStartTraceCallback(int status, String message) {
            Log.d(TAG, "onStartTraceCallback, status:" + status + ",message:" + message);
            // The first of the two answers startCallback gets for a start.
            if (startCallback != null) {
                startCallback.onStart(status, message);
            }
            // 0 成功启动, 10006 服务已开启
            if (status == 0 || status == 10006) {
                // Written with apply, so the write finishes in the background; a later stop on a
                // new helper reads these two keys.
                preferences.edit().putLong("service_id", startRequest.getServiceId())
                        .putString("entity_name", startRequest.getEntityName()).apply();
                // Sets the entity's description and column values; the result is only logged and
                // never reaches startCallback.
                client.updateEntity(new UpdateEntityRequest(startRequest.getTag(), startRequest.getServiceId(),
                        startRequest.getEntityName(), startRequest.getEntityDesc(), startRequest.getColumnKey()),
                        new OnEntityListener() {
                            @Override
                            public void onUpdateEntityCallback(BaseResponse response) {
                                Log.d(TAG, "onUpdateEntityCallback, status:" + response.getStatus()
                                        + ",message:" + response.getMessage());
                            }
                        });
            }
            // Gathering is requested whatever the status, as the service answers it too.
            client.startGather(this);
        }

        @Override
        public void onStopTraceCallback(int status, String message) {
            Log.d(TAG, "onStopTraceCallback, status:" + status + ",message:" + message);
            if (stopCallback != null) {
                stopCallback.onStop(status, message);
            }
            // 0 成功停止, 11002 服务未开启: either way no trace runs.
            if (status == 0 || status == 11002) {
                preferences.edit().remove("service_id").remove("entity_name").apply();
            }
        }

        @Override
        public void onStartGatherCallback(int status, String message) {
            Log.d(TAG, "onStartGatherCallback, status:" + status + ",message:" + message);
            // Second answer for the same startCallback; the caller can tell it from the trace
            // start answer only by its status and message.
            if (startCallback != null) {
                startCallback.onStart(status, message);
            }
        }
    };

    /**
     * Non-zero processed and sort values collapse to true and descending. A conversion exception
     * is only logged, and the callback is not called.
     */
    public void getTrackHistory(@NonNull TrackRecordRequest request, final QueryTrackCallback callback) {
        // A null option means no ProcessOption is passed with the query.
        TrackRecordRequest.ProcessOption option = request.getProcessOption();
        // TransportMode.valueOf and SupplementMode.valueOf need the exact constant name, or they
        // throw IllegalArgumentException before any query is sent. For example isProcessed 2 gives
        // true, and sortType 5 gives desc.
        HistoryTrackRequest historyTrackRequest = new HistoryTrackRequest(0, request.getServiceId(),
                request.getEntityName(),
                request.getStartTime(),
                request.getEndTime(),
                request.getIsProcessed() != 0,
                option == null ? null : new ProcessOption(option.isNeedDenoise(), option.isNeedVacuate(),
                        option.isNeedMapMatch(), option.getRadiusThreshold(),
                        TransportMode.valueOf(option.getTransportMode())),
                SupplementMode.valueOf(request.getSupplementMode()),
                request.getSortType() == 0 ? SortType.asc : SortType.desc,
                request.getPageIndex(),
                request.getPageSize());
        client.queryHistoryTrack(historyTrackRequest, new OnTrackListener() {
            @Override
            public void onHistoryTrackCallback(HistoryTrackResponse response) {
                // Status 0 is the only success; any other status goes to onError with the
                // service's status and message.
                if (response.getStatus() == 0) {
                    try {
                        JSONObject object = Utils.convertHistoryTrackResponse(response);
                        // With a null callback the conversion still runs and its result is
                        // dropped.
                        if (callback != null) {
                            callback.getRecordResponse(object);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else if (callback != null) {
                    callback.onError(response.getStatus(), response.getMessage());
                }
            }
        });
    }

    /**
     * The names, active time and columns of the request filter the list. A conversion exception
     * is only logged, and the callback is not called.
     */
    public void queryEntityList(@NonNull EntityRecordRequest request, final QueryEntityCallback callback) {
        // Built like the track query: the filter comes from the request, and paging uses its page
        // index and size.
        EntityListRequest entityListRequest = new EntityListRequest(0, request.getServiceId(),
                new FilterCondition(request.getEntityNames(), request.getActiveTime(), request.getColumnKey()),
                request.getPageIndex(),
                request.getPageSize());
        client.queryEntityList(entityListRequest, new OnEntityListener() {
            @Override
            public void onEntityListCallback(EntityListResponse response) {
                // Same answer rule as the track query: only status 0 is converted and every other
                // status goes to onError.
                if (response.getStatus() == 0) {
                    try {
                        JSONObject object = Utils.convertEntityListResponse(response);
                        if (callback != null) {
                            callback.getRecordResponse(object);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                } else if (callback != null) {
                    callback.onError(response.getStatus(), response.getMessage());
                }
            }
        });
    }
}
