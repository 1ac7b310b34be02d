/*
 * Answers every call from static state in this process instead of from the Baidu trace service, so
 * entities and points are shared by all clients in the process and are lost when it ends.
 * Lifecycle calls, entity updates and queries are all posted to the main looper and answered
 * there.
 */
package com.baidu.trace;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.baidu.trace.api.entity.EntityInfo;
import com.baidu.trace.api.entity.EntityListRequest;
import com.baidu.trace.api.entity.EntityListResponse;
import com.baidu.trace.api.entity.FilterCondition;
import com.baidu.trace.api.entity.LatestLocation;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.entity.UpdateEntityRequest;
import com.baidu.trace.api.track.HistoryTrackRequest;
import com.baidu.trace.api.track.HistoryTrackResponse;
import com.baidu.trace.api.track.OnTrackListener;
import com.baidu.trace.api.track.TrackPoint;
import com.baidu.trace.model.BaseResponse;
import com.baidu.trace.model.LatLng;
import com.baidu.trace.model.LocationMode;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.ProtocolType;
import com.baidu.trace.model.SortType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Baidu trace SDK's client (the SDK is not served by any registry). The service's
 * side lives in memory for the process: each service's entities and their uploaded points. The
 * trace creates its entity and shows its notification while it runs. While gathering, a point is
 * taken from the device's last known location (LocationManager, by the location mode) at each
 * gather interval, and the points taken are uploaded at each pack interval and at the stop; the
 * queries are answered from the uploaded points. Results arrive on the main thread; status 0 is
 * success.
 */
public class LBSTraceClient {

    private static final int NOTIFICATION_ID = 1001;
    private static boolean agreePrivacy;
    /** serviceId -> entity name -> entity, in the order of creation. */
    private static final Map<Long, Map<String, Entity>> services = new HashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int gatherInterval = 5;
    private int packInterval = 30;
    private LocationMode locationMode = LocationMode.High_Accuracy;
    private OnCustomAttributeListener attributeListener;
    private Trace trace;
    private boolean gathering;
    private long lastPack;
    private final List<TrackPoint> cache = new ArrayList<>();

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreePrivacy = agree;
    }

    public LBSTraceClient(Context context) throws Exception {
        if (!agreePrivacy) {
            throw new Exception("privacy policy not agreed: call setAgreePrivacy(context, true) first");
        }
        this.context = context;
    }

    public void setInterval(int gatherInterval, int packInterval) {
        this.gatherInterval = gatherInterval;
        this.packInterval = packInterval;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /** Nothing goes over a network here, so the protocol changes nothing. */
    public void setProtocolType(ProtocolType protocolType) {
    }

    public void setOnCustomAttributeListener(OnCustomAttributeListener listener) {
        this.attributeListener = listener;
    }

    public void startTrace(Trace trace, OnTraceListener listener) {
        handler.post(() -> {
            if (this.trace != null) {
                listener.onStartTraceCallback(10006, "服务已开启");
                return;
            }
            this.trace = trace;
            context.startService(new Intent(context, LBSTraceService.class));
            entity(trace.serviceId, trace.entityName, true);
            if (trace.notification != null) {
                context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, trace.notification);
            }
            listener.onStartTraceCallback(0, "成功");
        });
    }

    public void startGather(OnTraceListener listener) {
        handler.post(() -> {
            if (trace == null) {
                listener.onStartGatherCallback(12002, "服务未开启");
            } else if (gathering) {
                listener.onStartGatherCallback(12003, "已在采集");
            } else {
                gathering = true;
                lastPack = SystemClock.uptimeMillis();
                handler.post(gather);
                listener.onStartGatherCallback(0, "成功");
            }
        });
    }

    public void stopTrace(Trace trace, OnTraceListener listener) {
        handler.post(() -> {
            if (this.trace == null) {
                listener.onStopTraceCallback(11002, "服务未开启");
                return;
            }
            handler.removeCallbacks(gather);
            gathering = false;
            pack();
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
            this.trace = null;
            context.stopService(new Intent(context, LBSTraceService.class));
            listener.onStopTraceCallback(0, "成功");
        });
    }

    public void updateEntity(UpdateEntityRequest request, OnEntityListener listener) {
        handler.post(() -> {
            Entity entity = entity(request.serviceId, request.entityName, false);
            if (entity == null) {
                listener.onUpdateEntityCallback(new BaseResponse(request.tag, 3003, "entity不存在"));
                return;
            }
            if (request.entityDesc != null) {
                entity.desc = request.entityDesc;
            }
            if (request.columns != null) {
                entity.columns.putAll(request.columns);
            }
            entity.modifyTime = now();
            listener.onUpdateEntityCallback(new BaseResponse(request.tag, 0, "成功"));
        });
    }

    public void queryEntityList(EntityListRequest request, OnEntityListener listener) {
        handler.post(() -> {
            FilterCondition filter = request.filterCondition;
            Map<String, Entity> entities = services.get(request.serviceId);
            List<EntityInfo> found = new ArrayList<>();
            for (Entity e : entities == null ? Collections.<Entity>emptyList() : entities.values()) {
                TrackPoint last = e.points.isEmpty() ? null : e.points.get(e.points.size() - 1);
                if ((filter.entityNames == null || filter.entityNames.isEmpty() || filter.entityNames.contains(e.name))
                        && (filter.activeTime <= 0 || last != null && last.getLocTime() >= filter.activeTime)
                        && (filter.columns == null || e.columns.entrySet().containsAll(filter.columns.entrySet()))) {
                    found.add(new EntityInfo(e.name, e.desc, e.createTime, e.modifyTime, new HashMap<>(e.columns),
                            last == null ? null : new LatestLocation(last.getLocation(), last.getLocTime(),
                                    last.getHeight(), last.getRadius(), last.getSpeed(), last.getDirection())));
                }
            }
            listener.onEntityListCallback(new EntityListResponse(request.tag, 0, "成功", found.size(),
                    page(found, request.pageIndex, request.pageSize)));
        });
    }

    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        handler.post(() -> {
            Entity entity = entity(request.serviceId, request.entityName, false);
            if (entity == null) {
                listener.onHistoryTrackCallback(new HistoryTrackResponse(request.tag, 3003, "entity不存在", 0, 0,
                        null, null, null));
                return;
            }
            // Of the processing options, only the radius threshold is applied here, as a filter on
            // each point's accuracy radius; the Baidu service can also denoise and bind points to
            // roads when processing is asked for.
            int radius = request.processed && request.processOption != null ? request.processOption.radiusThreshold : 0;
            List<TrackPoint> points = new ArrayList<>();
            for (TrackPoint p : entity.points) {
                if (p.getLocTime() >= request.startTime && p.getLocTime() <= request.endTime
                        && (radius <= 0 || p.getRadius() <= radius)) {
                    points.add(p);
                }
            }
            double distance = 0;
            float[] result = new float[1];
            for (int i = 1; i < points.size(); i++) {
                LatLng a = points.get(i - 1).getLocation();
                LatLng b = points.get(i).getLocation();
                Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
                distance += result[0];
            }
            TrackPoint first = points.isEmpty() ? null : points.get(0);
            TrackPoint last = points.isEmpty() ? null : points.get(points.size() - 1);
            List<TrackPoint> sorted = new ArrayList<>(points);
            if (request.sortType == SortType.desc) {
                Collections.reverse(sorted);
            }
            listener.onHistoryTrackCallback(new HistoryTrackResponse(request.tag, 0, "成功", points.size(), distance,
                    first, last, page(sorted, request.pageIndex, request.pageSize)));
        });
    }

    private final Runnable gather = new Runnable() {
        @Override
        public void run() {
            Location location = lastKnownLocation();
            if (location != null) {
                cache.add(new TrackPoint(new LatLng(location.getLatitude(), location.getLongitude()),
                        System.currentTimeMillis() / 1000, location.getAltitude(), location.getAccuracy(),
                        location.getSpeed() * 3.6, (int) location.getBearing(), now(),
                        attributeListener == null ? null : attributeListener.onTrackAttributeCallback()));
            }
            if (SystemClock.uptimeMillis() - lastPack >= packInterval * 1000L) {
                pack();
            }
            handler.postDelayed(this, gatherInterval * 1000L);
        }
    };

    private void pack() {
        lastPack = SystemClock.uptimeMillis();
        entity(trace.serviceId, trace.entityName, true).points.addAll(cache);
        cache.clear();
    }

    /** GPS and network take the newer of the two fixes. */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = locationMode == LocationMode.Battery_Saving ? null
                    : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = locationMode == LocationMode.Device_Sensors ? null
                    : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return gps == null || network != null && network.getTime() > gps.getTime() ? network : gps;
        } catch (SecurityException e) {
            return null;
        }
    }

    private static Entity entity(long serviceId, String name, boolean create) {
        Map<String, Entity> entities = services.get(serviceId);
        if (entities == null) {
            entities = new LinkedHashMap<>();
            services.put(serviceId, entities);
        }
        Entity entity = entities.get(name);
        if (entity == null && create) {
            entity = new Entity(name);
            entities.put(name, entity);
        }
        return entity;
    }

    private static <T> List<T> page(List<T> list, int pageIndex, int pageSize) {
        int from = Math.min(list.size(), (pageIndex - 1) * pageSize);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize)));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static class Entity {
        final String name;
        final String createTime = now();
        String desc = "";
        String modifyTime = createTime;
        final Map<String, String> columns = new HashMap<>();
        final List<TrackPoint> points = new ArrayList<>();

        Entity(String name) {
            this.name = name;
        }
    }
}
