/*
 * Static helpers for the previewer. They guess whether a path is a video from its extension, build
 * ExoPlayer media sources over a shared process-wide disk cache, and turn content or file URIs
 * into filesystem paths. They also localize a Context through an optional language class found by
 * reflection. The cache is created lazily on the first buildMediaSource call and reused after
 * that.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class MediaUtils {
    private MediaUtils() {
    }

    /**
     * Case-insensitive suffix match: "clip.MP4" is true, "clip.mp4?x=1" is false, and null or
     * empty is false.
     */
    public static boolean isVideo(String path) {
        return !TextUtils.isEmpty(path)
                && (path.toLowerCase().endsWith(".mp4")
                || path.toLowerCase().endsWith(".avi")
                || path.toLowerCase().endsWith(".asf")
                || path.toLowerCase().endsWith(".mkv")
                || path.toLowerCase().endsWith(".wmv")
                || path.toLowerCase().endsWith(".mpeg4")
                || path.toLowerCase().endsWith(".rm")
                || path.toLowerCase().endsWith(".mov")
                || path.toLowerCase().endsWith(".rmvb")
                || path.toLowerCase().endsWith(".m4v")
                || path.toLowerCase().endsWith(".flv"));
    }


    /**
     * volatile so that double-checked locking in buildMediaSource publishes a fully built cache to
     * other threads.
     */
    private static volatile Cache sVideoCache;

    @NonNull
    private static Cache buildVideoCache(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache dir is used instead.
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        cacheDir = new File(cacheDir, "media_previewer_video_cache");
        // The evictor drops least-recently-used data beyond 512 MiB (536,870,912 bytes).
        // SimpleCache allows one instance per folder, which the single static field provides.
        return new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(512 * 1024 * 1024));
    }

    /**
     * The data source chain is HTTP, then DefaultDataSourceFactory so that file, asset and content
     * URIs also work, then the cache when saveCache is true. The cache itself is built on the
     * first call even when saveCache is false.
     */
    public static MediaSource buildMediaSource(Context context, Uri uri, boolean saveCache) {
        if (sVideoCache == null) {
            synchronized (MediaUtils.class) {
                if (sVideoCache == null) {
                    sVideoCache = buildVideoCache(context);
                }
            }
        }

        // User agent "MediaPreviewer", no transfer listener, 8000 ms connect and read timeouts,
        // and redirects between http and https allowed.
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory("MediaPreviewer", null,
                8000, 8000, true);

        dataSourceFactory = new DefaultDataSourceFactory(context, null, dataSourceFactory);

        dataSourceFactory = saveCache ? new CacheDataSourceFactory(sVideoCache, dataSourceFactory) : dataSourceFactory;

        // The type is inferred from the last path segment's extension: "a.m3u8" gives HLS, ".mpd"
        // gives DASH, ".ism" gives SmoothStreaming, and anything else, for example "a.mp4", gives
        // TYPE_OTHER and a progressive source.
        int type = Util.inferContentType(uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                // DASH and SmoothStreaming load manifests through a second
                // DefaultDataSourceFactory that wraps the same chain, and media chunks through the
                // chain directly.
                return new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(dataSourceFactory),
                        new DefaultDataSourceFactory(context, null, dataSourceFactory)).createMediaSource(uri);
            case C.TYPE_SS:
                return new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(dataSourceFactory),
                        new DefaultDataSourceFactory(context, null, dataSourceFactory)).createMediaSource(uri);
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .setExtractorsFactory(new DefaultExtractorsFactory())
                        .createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    /**
     * Reads the DATA column from the first row of the query. It returns null when the resolver
     * gives no cursor, and the cursor is always closed in finally.
     */
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String realPath(String url){
        if (url != null && url.startsWith("file")) {
            Uri uri = Uri.parse(url);
            return uri.getPath();
        }
        return url;
    }


    /**
     * Uses reflection so the optional LanguageManager class is needed only at run time. Any
     * failure, such as a missing class or method or a bad cast, returns basecontext unchanged, and
     * a null locale does too.
     */
    public static Context getLocalizedContext(Context basecontext) {
        Context context = basecontext;
        try {
            Class<?> languageManagerClz = Class.forName("com.zalrevio.plugin.utils.LanguageManager");
            Method method = languageManagerClz.getDeclaredMethod("getLanguage");
            String language = (String) method.invoke(null);
            Method localeForLanguageMethod = languageManagerClz.getDeclaredMethod("getLocaleForLanguage", String.class);
            Locale locale = (Locale) localeForLanguageMethod.invoke(null, language);
            if (locale != null) {
                Configuration configuration = basecontext.getResources().getConfiguration();
                configuration.setLocale(locale);
                context = basecontext.createConfigurationContext(configuration);
            }
        } catch (Exception e) {
            // LanguageManager is optional; fall back to the given context
        }
        return context;
    }

}
