/*
 * Answers every call from static maps shared by all clients in the process, instead of from the
 * Gaode track service's server, so terminals and points exist only while the process lives.
 * Queries see only the points this process gathered, and gathering records points without
 * uploading them.
 */
package com.amap.api.track;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.track.query.entity.Track;
import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.BaseResponse;
import com.amap.api.track.query.model.DistanceRequest;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackRequest;
import com.amap.api.track.query.model.QueryTrackResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Gaode track SDK's client (the SDK is not served by any registry). It keeps
 * terminals, tracks and gathered points in memory for the process: while gathering, it takes the
 * device's last known location at each gather interval, and it answers the queries from what it
 * gathered. Results arrive on the main thread, as the SDK's do.
 */
public class AMapTrackClient {

    public static final int START_TRACK_SUCCESS = 2005;
    public static final int START_TRACK_ALREADY_STARTED = 2006;
    public static final int START_TRACK_TERMINAL_MISSING = 2003;
    public static final int START_GATHER_SUCCESS = 2010;
    public static final int START_GATHER_TRACK_NOT_STARTED = 2009;
    public static final int STOP_GATHER_SUCCESS = 2013;
    public static final int STOP_TRACK_SUCCESS = 2014;
    public static final int STOP_TRACK_NOT_STARTED = 2015;
    public static final int QUERY_FAILED = 20000;

    /** serviceId -> terminal name -> terminal id. */
    private static final Map<Long, Map<String, Long>> terminals = new HashMap<>();
    /** terminal id -> its tracks, one per start, each a list of points. */
    private static final Map<Long, List<List<JSONObject>>> tracks = new HashMap<>();
    private static long nextTerminalId = 1;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int gatherInterval = 5;
    private int locationMode = 1;
    private OnCustomAttributeListener attributeListener;
    private TrackParam tracking;
    private Runnable gatherTask;

    public AMapTrackClient(Context context) {
        this.context = context;
    }

    /**
     * The pack interval is ignored here because nothing is uploaded, whereas the SDK uploads the
     * gathered points at that interval.
     */
    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
    }

    /** The stand-in keeps every point in memory and uploads none, so there is no local cache to bound. */
    public void setCacheSize(int cacheSize) {
    }

    public void setLocationMode(int locationMode) {
        this.locationMode = locationMode;
    }

    public void setOnCustomAttributeListener(OnCustomAttributeListener listener) {
        this.attributeListener = listener;
    }

    public void startTrack(TrackParam param, OnTrackLifecycleListener listener) {
        handler.post(() -> {
            listener.onBindServiceCallback(0, "service bound");
            if (tracking != null) {
                listener.onStartTrackCallback(START_TRACK_ALREADY_STARTED, "track already started");
                return;
            }
            if (!tracks.containsKey(param.terminalId)) {
                listener.onStartTrackCallback(START_TRACK_TERMINAL_MISSING, "terminal does not exist");
                return;
            }
            tracking = param;
            tracks.get(param.terminalId).add(new ArrayList<>());
            context.startService(new Intent(context, AMapTrackService.class));
            listener.onStartTrackCallback(START_TRACK_SUCCESS, "track started");
        });
    }

    public void startGather(OnTrackLifecycleListener listener) {
        handler.post(() -> {
            if (tracking == null) {
                listener.onStartGatherCallback(START_GATHER_TRACK_NOT_STARTED, "track not started");
                return;
            }
            if (gatherTask == null) {
                gatherTask = new Runnable() {
                    @Override
                    public void run() {
                        gather();
                        handler.postDelayed(this, gatherInterval * 1000L);
                    }
                };
                gatherTask.run();
            }
            listener.onStartGatherCallback(START_GATHER_SUCCESS, "gathering started");
        });
    }

    public void stopTrack(TrackParam param, OnTrackLifecycleListener listener) {
        handler.post(() -> {
            if (tracking == null || tracking.terminalId != param.terminalId) {
                listener.onStopTrackCallback(STOP_TRACK_NOT_STARTED, "track not started");
                return;
            }
            if (gatherTask != null) {
                handler.removeCallbacks(gatherTask);
                gatherTask = null;
                listener.onStopGatherCallback(STOP_GATHER_SUCCESS, "gathering stopped");
            }
            tracking = null;
            context.stopService(new Intent(context, AMapTrackService.class));
            listener.onStopTrackCallback(STOP_TRACK_SUCCESS, "track stopped");
        });
    }

    public void queryTerminal(QueryTerminalRequest request, OnTrackListener listener) {
        Map<String, Long> names = terminals.get(request.serviceId);
        Long tid = names == null ? null : names.get(request.terminalName);
        answer(() -> listener.onQueryTerminalCallback(request.serviceId <= 0
                ? new QueryTerminalResponse(QUERY_FAILED, "invalid service id", 0)
                : new QueryTerminalResponse(BaseResponse.SUCCESS, "", tid == null ? 0 : tid)));
    }

    public void addTerminal(AddTerminalRequest request, OnTrackListener listener) {
        Map<String, Long> names = terminals.get(request.serviceId);
        if (names == null) {
            names = new HashMap<>();
            terminals.put(request.serviceId, names);
        }
        AddTerminalResponse response;
        if (request.serviceId <= 0 || request.terminalName == null || request.terminalName.isEmpty()) {
            response = new AddTerminalResponse(QUERY_FAILED, "invalid service id or terminal name", 0);
        } else if (names.containsKey(request.terminalName)) {
            response = new AddTerminalResponse(QUERY_FAILED, "terminal already exists", 0);
        } else {
            long tid = nextTerminalId++;
            names.put(request.terminalName, tid);
            tracks.put(tid, new ArrayList<>());
            response = new AddTerminalResponse(BaseResponse.SUCCESS, "", tid);
        }
        AddTerminalResponse result = response;
        answer(() -> listener.onCreateTerminalCallback(result));
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        List<JSONObject> points = points(request.terminalId, 0, Long.MAX_VALUE);
        answer(() -> listener.onLatestPointCallback(points.isEmpty()
                ? new LatestPointResponse(QUERY_FAILED, "no point gathered", null)
                : new LatestPointResponse(BaseResponse.SUCCESS, "", points.get(points.size() - 1).toString())));
    }

    public void queryDistance(DistanceRequest request, OnTrackListener listener) {
        double distance = distance(points(request.terminalId, request.startTime, request.endTime));
        answer(() -> listener.onDistanceCallback(new DistanceResponse(BaseResponse.SUCCESS, "", distance)));
    }

    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        List<JSONObject> points = points(request.terminalId, request.startTime, request.endTime);
        HistoryTrackResponse response;
        try {
            JSONObject data = new JSONObject();
            data.put("count", points.size());
            data.put("distance", distance(points));
            data.put("startPoint", points.isEmpty() ? JSONObject.NULL : points.get(0));
            data.put("endPoint", points.isEmpty() ? JSONObject.NULL : points.get(points.size() - 1));
            JSONArray page = new JSONArray();
            int from = (request.pageIndex - 1) * request.pageSize;
            for (int i = from; i < Math.min(points.size(), from + request.pageSize); i++) {
                page.put(points.get(request.sortType == 0 ? i : points.size() - 1 - i));
            }
            data.put("points", page);
            response = new HistoryTrackResponse(BaseResponse.SUCCESS, "", data.toString());
        } catch (JSONException e) {
            response = new HistoryTrackResponse(QUERY_FAILED, e.getMessage(), null);
        }
        HistoryTrackResponse result = response;
        answer(() -> listener.onHistoryTrackCallback(result));
    }

    public void queryTerminalTrack(QueryTrackRequest request, OnTrackListener listener) {
        List<Track> found = new ArrayList<>();
        List<List<JSONObject>> all = tracks.get(request.terminalId);
        if (all != null) {
            for (List<JSONObject> track : all) {
                List<JSONObject> inWindow = within(track, request.startTime, request.endTime);
                if (!inWindow.isEmpty()) {
                    found.add(new Track(inWindow, distance(inWindow)));
                }
            }
        }
        answer(() -> listener.onQueryTrackCallback(new QueryTrackResponse(BaseResponse.SUCCESS, "", found)));
    }

    private void answer(Runnable runnable) {
        handler.post(runnable);
    }

    /** Adds the device's last known location to the current track, with the custom attributes. */
    private void gather() {
        Location location = lastKnownLocation();
        if (location == null || tracking == null) {
            return;
        }
        List<List<JSONObject>> all = tracks.get(tracking.terminalId);
        List<JSONObject> track = all.get(all.size() - 1);
        try {
            JSONObject point = new JSONObject();
            point.put("locatetime", location.getTime());
            point.put("speed", location.getSpeed());
            point.put("height", location.getAltitude());
            point.put("direction", location.getBearing());
            point.put("accuracy", location.getAccuracy());
            point.put("location", location.getLongitude() + "," + location.getLatitude());
            Map<String, String> props = attributeListener == null ? null : attributeListener.onTrackAttributeCallback();
            point.put("props", props == null ? new JSONObject() : new JSONObject(props));
            track.add(point);
        } catch (JSONException ignored) {
        }
    }

    /** The location mode picks the providers: 3 GPS only, 2 network only, else every one. */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                if (locationMode == 3 && !provider.equals(LocationManager.GPS_PROVIDER)
                        || locationMode == 2 && !provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    private static List<JSONObject> points(long terminalId, long startTime, long endTime) {
        List<JSONObject> points = new ArrayList<>();
        List<List<JSONObject>> all = tracks.get(terminalId);
        if (all != null) {
            for (List<JSONObject> track : all) {
                points.addAll(within(track, startTime, endTime));
            }
        }
        return points;
    }

    private static List<JSONObject> within(List<JSONObject> track, long startTime, long endTime) {
        List<JSONObject> points = new ArrayList<>();
        for (JSONObject point : track) {
            long time = point.optLong("locatetime");
            if (time >= startTime && time <= endTime) {
                points.add(point);
            }
        }
        return points;
    }

    private static double distance(List<JSONObject> points) {
        double distance = 0;
        float[] result = new float[1];
        for (int i = 1; i < points.size(); i++) {
            String[] a = points.get(i - 1).optString("location").split(",");
            String[] b = points.get(i).optString("location").split(",");
            Location.distanceBetween(Double.parseDouble(a[1]), Double.parseDouble(a[0]),
                    Double.parseDouble(b[1]), Double.parseDouble(b[0]), result);
            distance += result[0];
        }
        return distance;
    }
}
