/*
 * Drives the AMap track service for one terminal and answers queries about terminals. start looks
 * up or creates a terminal by name, starts the track and then gathering, and stop ends the track;
 * each query method first resolves a terminal name to its id and then asks for the latest point,
 * the distance driven, the history track or per-track distances. All these calls are asynchronous:
 * track results return through the shared onTrackListener to the StartCallback and StopCallback
 * kept in fields, and query results return through the QueryCallback passed with each query.
 * serviceId and terminalId are shared between start and stop and are saved to the private
 * "gaode_conf" preferences after a successful start, so stop also works from a fresh instance.
 */
package com.zalrevio.gaode_map_trace;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import androidx.annotation.NonNull;
import android.util.Log;

import com.amap.api.track.AMapTrackClient;
import com.amap.api.track.OnCustomAttributeListener;
import com.amap.api.track.OnTrackLifecycleListener;
import com.amap.api.track.TrackParam;
import com.amap.api.track.query.entity.Track;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.DistanceRequest;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackRequest;
import com.amap.api.track.query.model.QueryTrackResponse;
import com.zalrevio.gaode_map_trace.bean.BaseRequest;
import com.zalrevio.gaode_map_trace.bean.QueryHistoryTrackRequest;
import com.zalrevio.gaode_map_trace.bean.StartRequest;
import com.zalrevio.gaode_map_trace.callback.QueryCallback;
import com.zalrevio.gaode_map_trace.callback.StartCallback;
import com.zalrevio.gaode_map_trace.callback.StopCallback;
import com.zalrevio.gaode_map_trace.simple.SimpleOnTrackListener;
import com.zalrevio.gaode_map_trace.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TraceHelper {

    private static final String TAG = "TraceHelper";

    private Context context;
    private AMapTrackClient client;
    /**
     * Holds service_id and terminal_id across helper instances: written in onStartTrackCallback,
     * cleared in onStopTrackCallback and read by stop.
     */
    private SharedPreferences preferences;

    /**
     * 0 means not yet known; stop then falls back to the value saved in preferences.
     */
    private long serviceId;
    private long terminalId;

    /**
     * Kept in a field because onError and onStart reach it from SDK callbacks long after start
     * returns; each start call replaces it.
     */
    private StartCallback startCallback;

    /**
     * Replaced on every stop call and invoked from onStopTrackCallback for each stop result.
     */
    private StopCallback stopCallback;

    public TraceHelper(Context context) {
        this.context = context;
        // The application context is used for the client, so it does not hold on to whatever
        // context was passed in.
        this.client = new AMapTrackClient(context.getApplicationContext());
        this.preferences = context.getSharedPreferences("gaode_conf", Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty string when the intervals were applied or the client is missing, and
     * otherwise a message naming the range that was broken; on a rejected value the client keeps
     * its previous intervals.
     */
    public String setInterval(int gatherInterval, int packInterval) {
        if (client == null) {
            return "";
        }
        if (gatherInterval < 1 || gatherInterval > 60) {
            return "采集时间间隔设置范围为1s ~ 60s";
        }
        // The pack interval must lie between 5 and 50 times the gather interval; for example
        // gather 10 allows pack 50 to 500, so pack 40 or 600 is rejected.
        if (packInterval < gatherInterval * 5 || packInterval > gatherInterval * 50) {
            return "打包时间间隔设置范围为采集时间*5 ~ 采集时间*50";
        }
        client.setInterval(gatherInterval, packInterval);
        return "";
    }

    public void setCacheSize(int size) {
        if (client == null) {
            return;
        }
        // The size reaches the client without any range check here.
        client.setCacheSize(size);
    }

    /**
     * Translates the caller's type into the client's mode number: 1 becomes 3, 2 stays 2, and any
     * other value, including 0 or a negative, becomes 1.
     */
    public void setLocationMode(int type) {
        if (client == null) {
            return;
        }
        switch (type) {
            case 1:
                client.setLocationMode(3);
                break;
            case 2:
                client.setLocationMode(2);
                break;
            default:
                client.setLocationMode(1);
                break;
        }
    }

    /**
     * Checks only the GPS provider, so a device with just network location enabled yields false,
     * as does a missing LocationManager.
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
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity; the user has to
     * enable GPS on the settings screen, and nothing reports back whether they did.
     */
    public void openGps() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Looks for the track SDK's service class among the running services this app can see; a match
     * means that service is running, not that this helper instance started it.
     */
    public boolean isTraceRunning() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService
                (Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // At most 100 services are inspected, so a match beyond that count is not found and
            // false is returned.
            List<ActivityManager.RunningServiceInfo> info = activityManager.getRunningServices(100);
            if (info != null) {
                for (ActivityManager.RunningServiceInfo runningServiceInfo : info) {
                    if ("com.amap.api.track.AMapTrackService".equals(
                            runningServiceInfo.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The terminal is looked up by name; an existing one is reused and a missing one is created,
     * and either way startTrack follows with the shared onTrackListener. Success reaches the
     * callback only later, from onStartGatherCallback, after the track and then gathering have
     * started; a failed lookup or creation reaches it as onError(-1, message).
     */
    public void start(@NonNull final StartRequest request, StartCallback callback) {
        if (client == null) {
            return;
        }
        this.startCallback = callback;
        // serviceId is stored before the asynchronous lookup so that the nested callbacks and
        // onStartTrackCallback, which persists it, see the value for this request.
        this.serviceId = request.getServiceId();
        // The attribute map is read from the request each time the SDK asks for it, and the date
        // log only marks when that happens.
        client.setOnCustomAttributeListener(new OnCustomAttributeListener() {
            @Override
            public Map<String, String> onTrackAttributeCallback() {
                Log.d(TAG, new Date().toString());
                return request.getTrackAttribute();
            }
        });
        client.queryTerminal(new QueryTerminalRequest(serviceId, request.getTerminalName()),
                new SimpleOnTrackListener() {
                    @Override
                    public void onQueryTerminalCallback(QueryTerminalResponse response) {
                        if (response.isSuccess()) {
                            if (response.isTerminalExist()) {
                                // terminalId has to be set before startTrack, because
                                // onStartTrackCallback saves the field to preferences.
                                terminalId = response.getTid();
                                TrackParam startTrackParam = new TrackParam(serviceId, terminalId);
                                client.startTrack(startTrackParam, onTrackListener);
                            } else {
                                // A missing terminal is created under the same name and service,
                                // and tracking then starts from the new id.
                                client.addTerminal(new AddTerminalRequest(request.getTerminalName(),
                                        serviceId), new SimpleOnTrackListener() {
                                    @Override
                                    public void onCreateTerminalCallback(AddTerminalResponse addTerminalResponse) {
                                        if (addTerminalResponse.isSuccess()) {
                                            terminalId = addTerminalResponse.getTid();
                                            TrackParam startTrackParam = new TrackParam(serviceId, terminalId);
                                            client.startTrack(startTrackParam, onTrackListener);
                                        } else {
                                            Log.e(TAG, "onCreateTerminalCallback, 网络请求失败，" + addTerminalResponse.getErrorMsg());
                                            if (startCallback != null) {
                                                startCallback.onError(-1, addTerminalResponse.getErrorMsg());
                                            }
                                        }
                                    }
                                });
                            }
                        } else {
                            Log.e(TAG, "onQueryTerminalCallback, 网络请求失败，" + response.getErrorMsg());
                            if (startCallback != null) {
                                startCallback.onError(-1, response.getErrorMsg());
                            }
                        }
                    }
                });
    }

    /**
     * Returns true only when a stop request was sent; the actual outcome arrives later through
     * onStopTrackCallback and stopCallback.
     */
    public boolean stop(StopCallback callback) {
        if (client == null) {
            return false;
        }
        this.stopCallback = callback;

        // A helper that never ran start has both fields at 0, so the ids come from the preferences
        // saved by an earlier successful start.
        if (serviceId == 0) {
            serviceId = preferences.getLong("service_id", 0);
        }
        if (terminalId == 0) {
            terminalId = preferences.getLong("terminal_id", 0);
        }

        // If either id is still 0, for instance because no start ever succeeded or a stop already
        // cleared the saved ids, nothing is sent and stopCallback is not called.
        if (serviceId != 0 && terminalId != 0) {
            // 轨迹上报停止需要传service和terminal
            TrackParam stopTrackParam = new TrackParam(serviceId, terminalId);
            client.stopTrack(stopTrackParam, onTrackListener);
            return true;
        } else {
            Log.e(TAG, "请先调用start方法");
            return false;
        }
    }

    /**
     * One listener instance serves startTrack, startGather and stopTrack, so it is the only place
     * where start and stop results reach the callbacks and the preferences.
     */
    private OnTrackLifecycleListener onTrackListener = new OnTrackLifecycleListener() {
        @Override
        public void onBindServiceCallback(int errorCode, String msg) {
            Log.d(TAG, "onBindServiceCallback, status:" + errorCode + ",message:" + msg);
        }

        // Only the codes 2005, 2006 and 2007, which the code treats as a successful start, cause
        // the ids to be saved; any other code leaves preferences untouched, so a stop from a new
        // instance would find nothing.
        @Override
        public void onStartTrackCallback(int errorCode, String msg) {
            Log.d(TAG, "onStartTrackCallback, status:" + errorCode + ",message:" + msg);
            // Gathering is requested whatever errorCode came back, and its own callback then
            // reports to startCallback.
            if (client != null) {
                client.startGather(this);
            }

            // 持久化保存serviceId和terminalId
            if (errorCode == 2005 || errorCode == 2006 || errorCode == 2007) {
                // 成功启动
                preferences.edit().putLong("service_id", serviceId).putLong("terminal_id", terminalId).apply();
            }
        }

        @Override
        public void onStopTrackCallback(int errorCode, String msg) {
            Log.d(TAG, "onStopTrackCallback, status:" + errorCode + ",message:" + msg);
            if (stopCallback != null) {
                stopCallback.onStop(errorCode, msg);
            }
            // stopCallback hears every stop result, but only 2014 clears the saved ids, so after
            // any other result a later stop can still read and reuse them.
            if (errorCode == 2014) {
                // 成功停止
                preferences.edit().remove("service_id").remove("terminal_id").apply();
            }
        }

        // This is where start reports to its caller, passing on the gather result code and message
        // unchanged.
        @Override
        public void onStartGatherCallback(int errorCode, String msg) {
            Log.d(TAG, "onStartGatherCallback, status:" + errorCode + ",message:" + msg);
            if (startCallback != null) {
                startCallback.onStart(errorCode, msg);
            }
        }

        @Override
        public void onStopGatherCallback(int errorCode, String msg) {
            Log.d(TAG, "onStopGatherCallback, status:" + errorCode + ",message:" + msg);
        }
    };

    /**
     * Two chained asynchronous calls: the terminal name is resolved to an id, then the latest
     * point for that id is fetched and converted by Utils.convertLatestPoint. The id is kept in a
     * local variable, so the terminalId field used by stop is left unchanged.
     */
    public void queryLatestPoint(@NonNull final BaseRequest request, final QueryCallback callback) {
        client.queryTerminal(new QueryTerminalRequest(request.getServiceId(), request.getTerminalName()),
                new SimpleOnTrackListener() {
                    @Override
                    public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
                        if (queryTerminalResponse.isSuccess()) {
                            if (queryTerminalResponse.isTerminalExist()) {
                                // 当前终端已创建
                                long terminalId = queryTerminalResponse.getTid();

                                client.queryLatestPoint(new LatestPointRequest(request.getServiceId(), terminalId),
                                        new SimpleOnTrackListener() {
                                            @Override
                                            public void onLatestPointCallback(LatestPointResponse latestPointResponse) {
                                                // A conversion exception is only logged, so the
                                                // callback then receives neither a result nor an
                                                // error.
                                                if (latestPointResponse.isSuccess()) {
                                                    try {
                                                        JSONObject object = Utils
                                                                .convertLatestPoint(latestPointResponse.getData());
                                                        if (callback != null) {
                                                            callback.onResult(object);
                                                        }
                                                    } catch (Exception e) {
                                                        Log.e(TAG, e.getMessage());
                                                    }
                                                } else {
                                                    // Each failure path reports -1 as its code together
                                                    // with the SDK's message.
                                                    Log.e(TAG, "查询实时位置失败，" + latestPointResponse.getErrorMsg());
                                                    if (callback != null) {
                                                        callback.onError(-1, latestPointResponse.getErrorMsg());
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                // A terminal that does not exist is reported as an error and never
                                // created here, unlike in start.
                                Log.e(TAG, "终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹");
                                if (callback != null) {
                                    callback.onError(-1, "终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹");
                                }
                            }
                        } else {
                            Log.e(TAG, "终端查询失败，" + queryTerminalResponse.getErrorMsg());
                            if (callback != null) {
                                callback.onError(-1, queryTerminalResponse.getErrorMsg());
                            }
                        }
                    }
                });
    }

    /**
     * The distance over the last 12 hours reaches the callback as {"distance": meters}, or an error
     * from the terminal lookup or the query.
     */
    public void queryDistance(@NonNull final BaseRequest request, final QueryCallback callback) {
        client.queryTerminal(new QueryTerminalRequest(request.getServiceId(), request.getTerminalName()),
                new SimpleOnTrackListener() {
                    @Override
                    public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
                        if (queryTerminalResponse.isSuccess()) {
                            if (queryTerminalResponse.isTerminalExist()) {
                                // 当前终端已创建
                                long terminalId = queryTerminalResponse.getTid();
                                // The time window is built from the moment the terminal lookup
                                // answers, not from when queryDistance was called.
                                long trackId = -1;
                                long endTime = System.currentTimeMillis();
                                // 12 * 60 * 60 * 1000 = 43,200,000 ms is computed in int, which it
                                // fits, and widened to long in the subtraction.
                                long startTime = endTime - 12 * 60 * 60 * 1000;
                                DistanceRequest distanceRequest = new DistanceRequest(request.getServiceId(),
                                        terminalId,
                                        startTime,
                                        endTime,
                                        trackId);
                                client.queryDistance(distanceRequest, new SimpleOnTrackListener() {
                                    @Override
                                    public void onDistanceCallback(DistanceResponse distanceResponse) {
                                        if (distanceResponse.isSuccess()) {
                                            Log.d(TAG, "行驶里程查询成功，共行驶: " + distanceResponse.getDistance() + "m");
                                            try {
                                                if (callback != null) {
                                                    // The SDK's distance value goes into the JSON
                                                    // unchanged under the key distance; a JSONException
                                                    // is only logged, and the callback then hears
                                                    // nothing.
                                                    callback.onResult(new JSONObject().put("distance", distanceResponse.getDistance()));
                                                }
                                            } catch (JSONException e) {
                                                Log.e(TAG, e.getMessage());
                                            }
                                        } else {
                                            Log.e(TAG, "行驶里程查询失败，" + distanceResponse.getErrorMsg());
                                            if (callback != null) {
                                                callback.onError(-1, distanceResponse.getErrorMsg());
                                            }
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG, "终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹");
                                if (callback != null) {
                                    callback.onError(-1, "终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹");
                                }
                            }
                        } else {
                            Log.e(TAG, "终端查询失败，" + queryTerminalResponse.getErrorMsg());
                            if (callback != null) {
                                callback.onError(-1, queryTerminalResponse.getErrorMsg());
                            }
                        }
                    }
                });
    }

    /**
     * Request fields are normalised before sending: recoupMode and sortType collapse to 0 or 1, so
     * any nonzero value such as 2 or -1 becomes 1, and a pageIndex below 1 becomes 1, so 0 asks
     * for the first page. startTime, endTime, recoupGap and pageSize pass through as given. The
     * converted history goes to onResult and failures go to onError(-1, message), except
     * conversion exceptions, which are only logged.
     */
    public void queryHistoryTrack(@NonNull final QueryHistoryTrackRequest request, final QueryCallback callback) {
        client.queryTerminal(new QueryTerminalRequest(request.getServiceId(), request.getTerminalName()),
                new SimpleOnTrackListener() {
                    @Override
                    public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
                        if (queryTerminalResponse.isSuccess()) {
                            if (queryTerminalResponse.isTerminalExist()) {
                                // 当前终端已创建
                                long terminalId = queryTerminalResponse.getTid();
                                final HistoryTrackRequest historyTrackRequest = new HistoryTrackRequest(request.getServiceId(),
                                        terminalId,
                                        request.getStartTime(),
                                        request.getEndTime(),
                                        0,
                                        request.getRecoupMode() == 0 ? 0 : 1,
                                        request.getRecoupGap(),
                                        request.getSortType() == 0 ? 0 : 1,
                                        request.getPageIndex() < 1 ? 1 : request.getPageIndex(),
                                        request.getPageSize(),
                                        null);
                                client.queryHistoryTrack(historyTrackRequest, new SimpleOnTrackListener() {
                                    @Override
                                    public void onHistoryTrackCallback(HistoryTrackResponse historyTrackResponse) {
                                        if (historyTrackResponse.isSuccess()) {
                                            try {
                                                JSONObject object = Utils
                                                        .convertHistoryTrackResponse(historyTrackResponse.getData());
                                                if (callback != null) {
                                                    callback.onResult(object);
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, e.getMessage());
                                            }
                                        } else {
                                            // This failure path logs nothing and only reports to
                                            // the callback.
                                            if (callback != null) {
                                                callback.onError(-1, historyTrackResponse.getErrorMsg());
                                            }
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG, "终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹");
                                if (callback != null) {
                                    callback.onError(-1, "终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹");
                                }
                            }
                        } else {
                            Log.e(TAG, "终端查询失败，" + queryTerminalResponse.getErrorMsg());
                            if (callback != null) {
                                callback.onError(-1, queryTerminalResponse.getErrorMsg());
                            }
                        }
                    }
                });
    }

    /**
     * Results are only written to the log and no callback receives them; the query covers the 12
     * hours before the terminal lookup answers, and every other request field is a fixed constant.
     */
    public void queryTerminalTrack(@NonNull final BaseRequest request) {
        client.queryTerminal(new QueryTerminalRequest(request.getServiceId(), request.getTerminalName()),
                new SimpleOnTrackListener() {
                    @Override
                    public void onQueryTerminalCallback(QueryTerminalResponse queryTerminalResponse) {
                        if (queryTerminalResponse.isSuccess()) {
                            if (queryTerminalResponse.isTerminalExist()) {
                                // 当前终端已创建
                                long terminalId = queryTerminalResponse.getTid();

                                long endTime = System.currentTimeMillis();
                                // The window starts 43,200,000 ms before the current time.
                                long startTime = endTime - 12 * 60 * 60 * 1000;
                                QueryTrackRequest queryTrackRequest = new QueryTrackRequest(request.getServiceId(),
                                        terminalId,
                                        -1,
                                        startTime, endTime, 0, 0, 100, 0, 0, 5000,
                                        1, 1, 100);
                                client.queryTerminalTrack(queryTrackRequest, new SimpleOnTrackListener() {
                                    @Override
                                    public void onQueryTrackCallback(QueryTrackResponse queryTrackResponse) {
                                        if (queryTrackResponse.isSuccess()) {
                                            List<Track> tracks = queryTrackResponse.getTracks();
                                            // A null or empty track list ends the callback here
                                            // after logging.
                                            if (tracks == null || tracks.isEmpty()) {
                                                Log.e(TAG, "未获取到轨迹");
                                                return;
                                            }
                                            // totalEmpty stays true only if every track lacks
                                            // points; a single track with points is enough to log
                                            // the distances of all tracks, including those without
                                            // points.
                                            boolean totalEmpty = true;
                                            for (Track track : tracks) {
                                                List<?> points = track.getPoints();
                                                if (points != null && points.size() > 0) {
                                                    totalEmpty = false;
                                                }
                                            }
                                            if (totalEmpty) {
                                                Log.e(TAG, "所有轨迹都无轨迹点，请尝试放宽过滤限制，如：关闭绑路模式");
                                            } else {
                                                StringBuilder distance = new StringBuilder();
                                                distance.append("共查询到")
                                                        .append(tracks.size())
                                                        .append("条轨迹，每条轨迹行驶距离分别为：");
                                                for (Track track : tracks) {
                                                    distance.append(track.getDistance()).append("m,");
                                                }
                                                // Removes the trailing comma; the list is non-empty
                                                // here, so at least one comma was appended, e.g.
                                                // "10.0m,25.5m," becomes "10.0m,25.5m".
                                                distance.deleteCharAt(distance.length() - 1);
                                                Log.d(TAG, distance.toString());
                                            }
                                        } else {
                                            Log.e(TAG, "查询历史轨迹失败，" + queryTrackResponse.getErrorMsg());
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG, "终端不存在，请先使用轨迹上报示例页面创建终端和上报轨迹");
                            }
                        } else {
                            Log.e(TAG, "终端查询失败，" + queryTerminalResponse.getErrorMsg());
                        }
                    }
                });
    }

}
