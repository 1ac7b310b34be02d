/*
 * Cordova plugin that serves five JavaScript actions: downloading JSON from a URL and parsing it
 * into storage at a local path, parsing several local JSON files into one target path, downloading
 * a batch of files through the TransferUtils singleton, interrupting a transfer by id, and
 * clearing a compatibility cache. onExecute reads positional arguments, resolves paths with
 * FileUtils.getAbsolutePath and picks GET or POST from an optional options object. Downloads and
 * file parsing run on the Cordova thread pool and report their phases through callback using the
 * START, SUCCESS, ERROR and PROGRESS codes. The compatibleNotExist option chooses
 * CommonDataDownloadLogic2 instead of CommonDataDownloadLogic for parsing.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.http.OkHttpUtil;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic;
import com.zalrevio.plugin.downloader.CommonDataDownloadLogic2;
import com.zalrevio.plugin.downloader.CommonDataRule;
import com.zalrevio.plugin.downloader.MResponseException;
import com.zalrevio.plugin.downloader.TransferUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MDownloader extends MCordovaPlugin {
    /**
     * Compared against the httpMethod option; onExecute treats any value other than 1 as POST, so
     * for example 3 also takes the POST branch.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;
    /**
     * Status codes passed to callback so the JavaScript side can tell which phase an event belongs
     * to.
     */
    private static final int START = 1;
    private static final int SUCCESS = 2;
    private static final int ERROR = 3;
    private static final int PROGRESS = 4;
    /**
     * Action names matched in onExecute; downloadFile and the others are the strings JavaScript
     * must pass.
     */
    private static final String ACTION_DOWNLOAD = "downloadData";
    private static final String ACTION_DOWNLOAD_DATAFROMFILES = "downloadDataFromFiles";
    private static final String ACTION_DOWNLOAD_FILE = "downloadFile";
    private static final String ACTION_INTERRUPT_DOWNLOAD = "interruptDownload";


    private static final String PARAM_MODE = "mode";
    private static final String PARAM_URL = "url";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_METHOD = "httpMethod";


    /**
     * Every onExecute call overwrites these with its own action and arguments, so with overlapping
     * calls they hold only the most recent one.
     */
    private String action;
    private JSONArray paramsJson;

    @Override
    protected void pluginInitialize() {

    }

    /**
     * Returns true for each recognised action and false for any other name; argument errors from
     * getString or getJSONArray propagate as JSONException.
     */
    @Override
    public boolean onExecute(String action, JSONArray params, final CallbackContext callbackContext) throws JSONException {
        this.action = action;
        this.paramsJson = params;
        if (ACTION_DOWNLOAD.equals(action)) {
            // Arguments are [url, path, options?]; a missing url or path throws before any work is
            // queued.
            final String url = params.getString(0);
            final String path = FileUtils.getAbsolutePath(params.getString(1));
            JSONObject body = params.optJSONObject(2);
            int method = GET_METHOD;
            if(body != null){
                // The method defaults to GET, so {"httpMethod":2} is needed to send a POST.
                method = body.optInt(PARAM_METHOD, GET_METHOD);
            }
            boolean compatibleNotExist = body != null && body.optBoolean("compatibleNotExist", false);
            if(method == GET_METHOD){
                downloadData(url, path, callbackContext, method, null, null, compatibleNotExist);
            } else {
                // POST requires an httpBodyFields object, since getJSONObject throws when it is
                // absent, while httpHeaderFields is optional.
                Map<String, Object> bodyFields = JSONUtils.toMap(body.getJSONObject("httpBodyFields"));
                Map<String, Object> headers = JSONUtils.toMap(body.optJSONObject("httpHeaderFields"));
                downloadData(url, path, callbackContext, method, bodyFields, headers, compatibleNotExist);
            }
            return true;
        } else if (ACTION_DOWNLOAD_FILE.equals(action)) {
            int mode = 0;
            // Arguments are [array of {url, path} objects, options?]; mode defaults to 0 and is
            // handed unchanged to TransferUtils.
            JSONArray arr = params.getJSONArray(0);
            JSONObject body = params.optJSONObject(1);
            int method = GET_METHOD;
            if(body != null){
                mode = body.optInt(PARAM_MODE, 0);
                method = body.optInt(PARAM_METHOD, GET_METHOD);
            }
            if(method == GET_METHOD) {
                downloadFile(arr, mode, callbackContext, method, null, null);
            } else {
                Map<String, Object> bodyFields = JSONUtils.toMap(body.getJSONObject("httpBodyFields"));
                Map<String, Object> headers = JSONUtils.toMap(body.optJSONObject("httpHeaderFields"));
                downloadFile(arr, mode, callbackContext, method, bodyFields, headers);
            }
            return true;
        } else if (ACTION_DOWNLOAD_DATAFROMFILES.equals(action)) {
            JSONArray paths = params.getJSONArray(0);
            String targetPath = FileUtils.getAbsolutePath(params.getString(1));
            JSONObject body = params.optJSONObject(2);
            // Substituting an empty object lets optBoolean run without a null check, giving
            // compatibleNotExist false.
            if (body == null) {
                body = new JSONObject();
            }
            boolean compatibleNotExist = body.optBoolean("compatibleNotExist", false);
            downloadDataFromFiles(paths, targetPath, callbackContext, compatibleNotExist);
            return true;
        } else if (ACTION_INTERRUPT_DOWNLOAD.equals(action)) {
            // optLong returns 0 when no id is given, so the interrupt is attempted for id 0.
            long transferId = params.optLong(0);
            interruptDownload(transferId, callbackContext);
            return true;
        } else if ("clearCompatibleCache".equals(action)) {
            // Runs on the calling thread and replies OK straight away, with no error path.
            CommonDataDownloadLogic2.clearTableGroup();
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            return true;
        }
        return false;
    }

    /**
     * A null result from interruptTransfer is reported as an error whose message says the queue
     * cannot be stopped because it has finished or does not exist.
     */
    private void interruptDownload(long transferId, CallbackContext callbackContext) {
        TransferUtils.TransferResult transferResult = TransferUtils.getInstance().interruptTransfer(transferId);
        if (transferResult != null) {
            success(callbackContext, transferResult.toJson());
        } else {
            error(callbackContext, "无法停止该下载队列。该下载队列已完成或者不存在");
        }
    }

    /**
     * Opens every file before parsing, building one JSONReader per path in the same order as
     * paths, then passes the whole list to a single parseMultipleJson call. The three lists stay
     * index-aligned so the closing loop can close the j-th reader, stream reader and stream
     * together.
     */
    private void downloadDataFromFiles(final JSONArray paths, final String targetPath, final CallbackContext callbackContext,final boolean compatibleNotExist) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    long readFiles = System.currentTimeMillis();
                    callback(START, callbackContext, true);
                    List<JSONReader> readers = new ArrayList<>();
                    List<InputStream> streams = new ArrayList<>();
                    List<InputStreamReader> streamReaders = new ArrayList<>();

                    for (int i = 0; i < paths.length(); i++) {
                        String path = FileUtils.getAbsolutePath(paths.getString(i));
                        // Existence is checked before opening, so an empty or missing path aborts
                        // the batch with an ERROR event and nothing is parsed.
                        if (TextUtils.isEmpty(path) || !FileUtils.isExistFile(path)) {
                            // The files opened before this one are closed.
                            for (InputStream opened : streams) {
                                opened.close();
                            }
                            callback(ERROR, callbackContext, false, getErrJson("file does not exist"));
                            return;
                        }
                        // InputStreamReader without a charset decodes with the platform default.
                        InputStream stream = new FileInputStream(new File(path));
                        InputStreamReader streamReader = new InputStreamReader(stream);
                        readers.add(new JSONReader(streamReader));
                        streams.add(stream);
                        streamReaders.add(streamReader);
                    }
                    long readFilesComplete = System.currentTimeMillis();

                    Timber.d("read file" + (readFilesComplete - readFiles) + "ms");


                    // Both logic classes get the same target path and reader list; only the flag
                    // decides which one writes.
                    if (compatibleNotExist) {
                        CommonDataDownloadLogic2.parseMultipleJson(targetPath,readers);
                    } else {
                        CommonDataDownloadLogic.parseMultipleJson(targetPath, readers);
                    }


                    // Closing happens only after parsing returns normally; an exception from
                    // parsing jumps straight to the catch below.
                    for (int j = 0; j < readers.size(); j++) {
                        JSONReader reader = readers.get(j);
                        InputStreamReader streamReader = streamReaders.get(j);
                        InputStream stream = streams.get(j);
                        reader.close();
                        streamReader.close();
                        stream.close();
                    }
                    long closed = System.currentTimeMillis();
                    Timber.d("close stream" + (closed - readFilesComplete) + "ms");

                    // SUCCESS is sent after every stream is closed, so JavaScript hears of
                    // completion only when the files are released.
                    callback(SUCCESS, callbackContext, true);
                } catch (Exception e) {
                    Timber.e(e);
                    // The exception message becomes the error text, which may be null for
                    // exceptions built without one.
                    callback(ERROR, callbackContext, false, getErrJson(e.getMessage()));
                }
            }
        });

    }

    /**
     * START is sent before the request, so JavaScript sees it even when the request later fails.
     */
    private void downloadData(final String url, final String path, final CallbackContext callbackContext, final int method, final Map params, final Map headers, final boolean compatibleNotExist) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                InputStreamReader isr = null;
                JSONReader reader = null;
                callback(START, callbackContext, true);
                long start = System.currentTimeMillis();
                try {
                    Response response;
                    // The GET branch ignores params and headers; only POST sends them.
                    if(method == GET_METHOD){
                        response = OkHttpUtil.get(url);
                    } else {
                        response = OkHttpUtil.post(url, params, headers);
                    }

                    // isSuccessful covers status codes 200 to 299; any other code sends an error
                    // naming the url and closes the body without reading it.
                    if (response.isSuccessful()) {
                        // parse the response JSON into the database at path
                        is = response.body().byteStream();
                        // Request time is measured up to the point the body stream is obtained, so
                        // it excludes reading the body.
                        long requestComplete = System.currentTimeMillis();
                        Timber.i("downloadData request used time:" + (requestComplete - start) + "ms");
                        isr = new InputStreamReader(is);
                        // The JSONReader pulls from the response stream as parsing proceeds, so
                        // the body is never held as one string.
                        reader = new JSONReader(isr);
                        CommonDataRule rule;
                        if (compatibleNotExist) {
                            rule = CommonDataDownloadLogic2.parseJson(path, reader);
                        } else {
                            rule = CommonDataDownloadLogic.parseJson(path, reader);
                        }
                        Timber.d("onParseComplete rules:" + rule);
                        // SUCCESS is sent before the parse timing is logged; the returned rule is
                        // only logged.
                        callback(SUCCESS, callbackContext, true);
                        long parseComplete = System.currentTimeMillis();
                        Timber.i("downloadData parseJson used time:" + (parseComplete - requestComplete) + "ms");
                    } else {
                        Timber.e("code:" + response.code());
                        error(callbackContext, "请求url错误, 请稍后重试. url:" + url);
                        ResponseBody body = response.body();
                        if (body != null) {
                            body.close();
                        }
                    }
                } catch (MResponseException resEx) {
                    Timber.e("MResponseException" + resEx);
                    callback(ERROR, callbackContext, false, resEx.toJson());
                } catch (Exception e) {
                    Timber.e("downloadData error:" + e);
                    callback(ERROR, callbackContext, false, getErrJson(e.toString()));
                } finally {
                    // The finally block closes reader, then isr, then is, each in its own try so a
                    // failure closing one does not skip the rest; it also runs after the
                    // non-success branch, when all three are still null.
                    long finish = System.currentTimeMillis();
                    Timber.d("downloadData total used time: " + (finish - start) + "ms");
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (isr != null) {
                        try {
                            isr.close();
                        } catch (IOException e) {
                            Timber.e("downloadData close reader Exception:" + e);
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Timber.e("downloadData close Stream Exception:" + e);
                        }
                    }
                }

            }
        });
    }


    /**
     * Builds one FileBean per argument object and starts a single TransferUtils download for the
     * batch. Each bean keeps its whole source object as params, so progress and failure events
     * echo back the object JavaScript sent and the caller can match events to files.
     */
    private void downloadFile(final JSONArray args, final int mode, final CallbackContext callbackContext, final int method, final Map params, final Map headers) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    List<TransferUtils.FileBean> beans = new ArrayList<>();
                    for (int i = 0; i < args.length(); i++) {
                        JSONObject obj = args.getJSONObject(i);
                        String url = obj.getString(PARAM_URL);
                        String path = FileUtils.getAbsolutePath(obj.getString(PARAM_PATH));
                        TransferUtils.FileBean bean = new TransferUtils.FileBean();
                        bean.url = url;
                        bean.localPath = path;
                        bean.params = obj;
                        beans.add(bean);
                    }

                    Timber.d("beans:" + beans);

                    // onComplete sends SUCCESS with false, while the start, progress and per-file
                    // failure events pass true.
                    TransferUtils.getInstance().download(beans, mode, new TransferUtils.RequestCallback() {

                        @Override
                        public void onStart(JSONObject message) {
                            Timber.i("onStart...");
                            callback(START, callbackContext, true, message);
                        }

                        @Override
                        public void onProgress(int progress, int size, TransferUtils.FileBean fileBean) {
                            // Progress events carry the file's original argument object together
                            // with the progress and size values from TransferUtils.
                            callback(PROGRESS, callbackContext, true, fileBean.params, progress, size);
                        }

                        @Override
                        public void onComplete() {
                            callback(SUCCESS, callbackContext, false);
                        }

                        @Override
                        public void onFailure(TransferUtils.FileBean fileBean, int code, String message) {
                            // Logs a download failure with the message and the file's argument
                            // object.
                            Timber.e("下载失败：" + message + ", obj:" + fileBean.params);
                            // A single file's failure is sent as ERROR with its code and message,
                            // using the same true flag as progress events rather than the false
                            // used by onComplete.
                            callback(ERROR, callbackContext, true, fileBean.params, getErrJson(code, message));
                        }
                    }, method, params, headers);
                } catch (JSONException e) {
                    Timber.e("参数不合法" + e);
                    error(callbackContext, "参数不合法:" + e.getMessage());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    error(callbackContext, "参数不合法:" + e.getMessage());
                }
            }
        });

    }
}
