/*
 * Static wrappers over one shared OkHttpClient. get and post block and return the open Response,
 * while the async variants enqueue and report to an okhttp Callback. Form posts and the multipart
 * upload both build on request, which sets the url, tag and headers. handleDownloadFile streams a
 * Response body into a file.
 */
package com.zalrevio.core.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's HTTP calls, all on one OkHttpClient; async calls carry a tag so they can be cancelled.
 */
public class OkHttpUtil {

    public interface DownloadProgress {
        /**
         * @param progress bytes written so far
         * @param total    the body's length, -1 when unknown
         */
        void inProgress(int progress, int total);
    }

    /**
     * A single client, so every call shares its connection pool and dispatcher; cancelling by tag
     * goes through getOkhttpClient.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static OkHttpClient getOkhttpClient() {
        return client;
    }

    /**
     * Blocks the calling thread; the caller must close the returned Response.
     */
    public static Response get(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    /**
     * A raw map: keys and values are turned into strings by String.valueOf in postRequest.
     */
    public static Response post(String url, Map params, Map headers) throws IOException {
        return client.newCall(postRequest(url, params, headers, null)).execute();
    }

    public static void getAsync(String url, String tag, Callback callback) {
        client.newCall(new Request.Builder().url(url).tag(tag).build()).enqueue(callback);
    }

    public static void postAsync(String url, Map params, Map headers, String tag, Callback callback) {
        client.newCall(postRequest(url, params, headers, tag)).enqueue(callback);
    }

    /**
     * Uploads file as the multipart part named name, with params as the other parts.
     */
    public static void postAsync(String url, String name, File file, String mime, Map<String, String> params,
                                 Map<String, String> headers, String tag, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(name, file.getName(), RequestBody.create(MediaType.parse(mime), file));
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                body.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        client.newCall(request(url, headers, tag).post(body.build()).build()).enqueue(callback);
    }

    private static Request postRequest(String url, Map<?, ?> params, Map<?, ?> headers, String tag) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<?, ?> e : params.entrySet()) {
                // For example {"a": 1} gives the form field a=1, and a null value becomes the text
                // "null".
                body.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return request(url, headers, tag).post(body.build()).build();
    }

    private static Request.Builder request(String url, Map<?, ?> headers, String tag) {
        Request.Builder builder = new Request.Builder().url(url).tag(tag);
        if (headers != null) {
            for (Map.Entry<?, ?> e : headers.entrySet()) {
                // header replaces any earlier value of the same name, so only one value per header
                // name is sent.
                builder.header(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return builder;
    }

    public static void handleDownloadFile(String path, Response response) throws IOException {
        handleDownloadFile(path, response, null);
    }

    /**
     * Writes the response body to path (making its folder), reporting progress after each chunk.
     */
    public static void handleDownloadFile(String path, Response response, DownloadProgress progress) throws IOException {
        File file = new File(path);
        // Null when path has no folder part, such as a bare file name; then no folder is made.
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // The body, its stream and the file are closed even when reading or writing fails; closing
        // the body also releases the connection.
        try (ResponseBody body = response.body(); InputStream in = body.byteStream();
             OutputStream out = new FileOutputStream(file)) {
            // -1 when the length is unknown, and the -1 is passed on to progress as it is.
            int total = (int) body.contentLength();
            byte[] buffer = new byte[8192];
            int written = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                // A 20000-byte body gives rising totals that end at 20000, such as 8192, 16384 and
                // 20000; read may return fewer bytes per chunk, which gives more reports.
                written += read;
                if (progress != null) {
                    progress.inProgress(written, total);
                }
            }
        }
    }
}
