/*
 * Cordova plugin exposing Alibaba Cloud OSS operations: upload or download of one or many objects,
 * header lookup, and presigned URLs. Each action runs on Cordova's thread pool. It parses the
 * object info and options from args, validates them, and checks STS credentials via checkStsParams
 * (null means success, a Response means an HTTP failure, anything else is an error message). It
 * then builds a client through OSSHelper. Transfers stream events over a kept callback with
 * numeric codes: 1 start, 2 progress, 5 per-file progress, 4 error, 3 finish. Header and
 * presigned-URL requests reply once.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.plugin.alioss.OSSHelper;
import com.zalrevio.plugin.alioss.OSSObjectBatchInfo;
import com.zalrevio.plugin.alioss.OSSObjectInfo;
import com.zalrevio.plugin.alioss.OSSOptionsInfo;
import com.zalrevio.plugin.alioss.OSSPresignedInfo;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AliOSSPlugin extends BaseCordovaPlugin {

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "putObject":
                handleObject(true, args, callback);
                break;
            case "getObject":
                handleObject(false, args, callback);
                break;
            case "putObjects":
                handleObjects(true, args, callback);
                break;
            case "getObjects":
                handleObjects(false, args, callback);
                break;
            case "headObject":
                headObject(args, callback);
                break;
            case "getPresignedUrl":
                getPresignedUrl(args, callback);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * 上传或下载单个文件
     *
     * @param isUpload 是否为上传
     * @param args     参数
     * @param callback 回调
     */
    private void handleObject(boolean isUpload, JSONArray args, CallbackWrapper callback) {
        // onStart is sent first and onFinish sits in finally, so a finish event follows even early
        // returns and caught exceptions. Errors use code 4 on a kept callback, so the stream stays
        // open until finish.
        cordova.getThreadPool().submit(() -> {
            JSONObject jsonObject = args.optJSONObject(0);
            try {
                onStart(callback);
                if (jsonObject == null) {
                    // Validation errors echo the whole args array, while caught exceptions echo
                    // only the first JSON object.
                    onError(callback, args, "参数错误");
                    return;
                }
                OSSObjectInfo ossObjectInfo = OSSObjectInfo.withJson(jsonObject);
                OSSOptionsInfo ossOptions = OSSOptionsInfo.withJson(args.optJSONObject(1));
                // checkParams returns an empty or null string when the object info is valid for
                // this direction.
                String error = ossObjectInfo.checkParams(isUpload);
                if (!TextUtils.isEmpty(error)) {
                    onError(callback, args, error);
                    return;
                }
                // Missing options fall back to a default OSSOptionsInfo, so checkStsParams and
                // getOSSClient always receive an instance.
                if (ossOptions == null) {
                    ossOptions = new OSSOptionsInfo();
                }
                Object checkResult = ossOptions.checkStsParams(ossObjectInfo.getFederationAuthUrl());
                if (checkResult == null) {
                    OSSClient client = OSSHelper.getOSSClient(activity, ossObjectInfo.getEndPoint(), ossOptions);
                    // Forwards the SDK's byte counts unchanged as code-2 progress events, tagged
                    // with the request JSON.
                    OSSProgressCallback progressCallback = (request, currentSize, totalSize) -> onProgress(callback, jsonObject, currentSize, totalSize);
                    if (isUpload) {
                        OSSHelper.resumeUpload(activity, client, ossObjectInfo, progressCallback);
                    } else {
                        OSSHelper.resumeDownload(client, ossObjectInfo, progressCallback);
                    }
                } else if (checkResult instanceof Response) {
                    onError(callback, args, ((Response) checkResult).code(), ((Response) checkResult).message());
                } else {
                    onError(callback, args, "" + checkResult);
                }
            } catch (Exception e) {
                Timber.e(e);
                // ServiceException carries the OSS HTTP status code; any other exception is
                // reported with the default error code and a transformed message.
                if (e instanceof ServiceException) {
                    onError(callback, jsonObject, ((ServiceException) e).getStatusCode(), ((ServiceException) e).getMessage());
                } else {
                    onError(callback, jsonObject, StrUtils.transformThrowable(e));
                }
            } finally {
                onFinish(callback);
            }
        });
    }

    /**
     * 上传或下载多个文件
     *
     * @param isUpload 是否为上传
     * @param args     参数
     * @param callback 回调
     */
    private void handleObjects(boolean isUpload, JSONArray args, CallbackWrapper callback) {
        // Requires an endpoint and a non-empty data array, and uses one client for every item.
        // Items are processed in order on the same pool thread. A failing item is reported with
        // its own JSON and the loop continues.
        cordova.getThreadPool().submit(() -> {
            JSONObject jsonObject = args.optJSONObject(0);
            try {
                onStart(callback);
                if (jsonObject == null) {
                    onError(callback, args, "参数错误");
                    return;
                }
                OSSObjectBatchInfo ossObjectBatchInfo = OSSObjectBatchInfo.withJson(jsonObject);
                OSSOptionsInfo ossOptions = OSSOptionsInfo.withJson(args.optJSONObject(1));
                JSONArray data = jsonObject.optJSONArray("data");
                if (TextUtils.isEmpty(ossObjectBatchInfo.getEndPoint()) || data == null || data.length() == 0) {
                    Timber.e("data is empty");
                    onError(callback, args, "参数错误");
                    return;
                }
                if (ossOptions == null) {
                    ossOptions = new OSSOptionsInfo();
                }
                Object checkResult = ossOptions.checkStsParams(ossObjectBatchInfo.getFederationAuthUrl());
                if (checkResult != null) {
                    if (checkResult instanceof Response) {
                        onError(callback, args, ((Response) checkResult).code(), ((Response) checkResult).message());
                    } else {
                        onError(callback, args, "" + checkResult);
                    }
                    return;
                }
                OSSClient client = OSSHelper.getOSSClient(activity, ossObjectBatchInfo.getEndPoint(), ossOptions);
                int length = data.length();
                // Only per-item failures are caught here. If setup code such as getOSSClient
                // throws, finally still sends finish but no error event.
                for (int i = 0; i < length; i++) {
                    JSONObject itemJson = data.optJSONObject(i);
                    try {
                        OSSObjectBatchInfo.OSSObject item = OSSObjectBatchInfo.OSSObject.withJson(itemJson);
                        // An item missing a bucket, object key or local path is reported with code
                        // 4 and skipped.
                        if (TextUtils.isEmpty(item.getBucket()) || TextUtils.isEmpty(item.getObjectKey()) || TextUtils.isEmpty(item.getObjectLocalPath())) {
                            onError(callback, itemJson, "参数错误");
                            continue;
                        }
                        if (isUpload) {
                            OSSHelper.upload(client, item);
                        } else {
                            OSSHelper.download(client, item);
                        }
                        // Counts use the item index, not the number of successes. For example,
                        // with 3 items where the second fails, the events are (1,3) and then
                        // (3,3). Each count is sent as both code 2 and code 5.
                        onProgress(callback, itemJson, i + 1, length);
                        onFileProgress(callback, itemJson, i + 1, length);
                    } catch (Exception e) {
                        Timber.e(e);
                        if (e instanceof ServiceException) {
                            onError(callback, itemJson, ((ServiceException) e).getStatusCode(), ((ServiceException) e).getMessage());
                        } else {
                            onError(callback, itemJson, StrUtils.transformThrowable(e));
                        }
                    }
                }
            } finally {
                onFinish(callback);
            }
        });
    }

    /**
     * 查询对象头信息
     *
     * @param args     参数
     * @param callback 回调
     */
    private void headObject(JSONArray args, CallbackWrapper callback) {
        // Replies once: either the result of OSSHelper.head or a defError. A null parse of the
        // first argument and a failed checkParamsForHeader are both rejected before any client is
        // built.
        cordova.getThreadPool().submit(() -> {
            OSSObjectInfo ossObjectInfo = OSSObjectInfo.withJson(args.optJSONObject(0));
            if (ossObjectInfo == null) {
                callback.defError("参数错误");
                return;
            }
            String error = ossObjectInfo.checkParamsForHeader();
            if (!TextUtils.isEmpty(error)) {
                callback.defError(error);
                return;
            }
            OSSOptionsInfo ossOptions = OSSOptionsInfo.withJson(args.optJSONObject(1));
            if (ossOptions == null) {
                ossOptions = new OSSOptionsInfo();
            }
            Object checkResult = ossOptions.checkStsParams(ossObjectInfo.getFederationAuthUrl());
            if (checkResult != null) {
                if (checkResult instanceof Response) {
                    callback.error(((Response) checkResult).code(), ((Response) checkResult).message());
                } else {
                    callback.defError("" + checkResult);
                }
                return;
            }
            try {
                OSSClient client = OSSHelper.getOSSClient(activity, ossObjectInfo.getEndPoint(), ossOptions);
                callback.success(OSSHelper.head(client, ossObjectInfo));
            } catch (Exception e) {
                Timber.e(e);
                callback.defError(e);
            }
        });
    }

    /**
     * Replies once with the URL from OSSHelper.getPresignedUrl. The endpoint, bucket and object
     * key must all be non-empty before the STS check and client creation.
     */
    private void getPresignedUrl(JSONArray args, CallbackWrapper callback) {
        cordova.getThreadPool().submit(() -> {
            OSSPresignedInfo ossPresigned = OSSPresignedInfo.withJson(args.optJSONObject(0));
            if (ossPresigned == null) {
                callback.defError("参数错误");
                return;
            }
            if (TextUtils.isEmpty(ossPresigned.getEndPoint()) || TextUtils.isEmpty(ossPresigned.getBucket()) || TextUtils.isEmpty(ossPresigned.getObjectKey())) {
                callback.defError("参数错误");
                return;
            }
            OSSOptionsInfo ossOptions = OSSOptionsInfo.withJson(args.optJSONObject(1));
            if (ossOptions == null) {
                ossOptions = new OSSOptionsInfo();
            }
            Object checkResult = ossOptions.checkStsParams(ossPresigned.getFederationAuthUrl());
            if (checkResult != null) {
                if (checkResult instanceof Response) {
                    callback.error(((Response) checkResult).code(), ((Response) checkResult).message());
                } else {
                    callback.defError("" + checkResult);
                }
                return;
            }
            try {
                OSSClient client = OSSHelper.getOSSClient(activity, ossPresigned.getEndPoint(), ossOptions);
                callback.success(OSSHelper.getPresignedUrl(client, ossPresigned));
            } catch (Exception e) {
                Timber.e(e);
                callback.defError(e);
            }
        });
    }

    /**
     * keep(true) keeps the JavaScript callback registered, so later progress, error and finish
     * results can still be delivered.
     */
    private void onStart(CallbackWrapper callback) {
        callback.keep(true).success(1, "onStart");
    }

    private void onProgress(CallbackWrapper callback, JSONObject request, long current, long total) {
        callback.keep(true).success(2, request, current, total);
    }

    private void onFileProgress(CallbackWrapper callback, JSONObject request, long current, long total) {
        callback.keep(true).success(5, request, current, total);
    }

    private void onFinish(CallbackWrapper callback) {
        // keep(false) makes this the last result the callback receives for the request.
        callback.keep(false).success(3, "onFinish");
    }

    private void onError(CallbackWrapper callback, Object request, String msg) {
        onError(callback, request, CallbackWrapper.DEF_ERROR, msg);
    }

    private void onError(CallbackWrapper callback, Object request, int code, String msg) {
        // Errors are sent through success with code 4 and an errorJSON payload, so the callback
        // stays open; JavaScript must branch on the numeric code.
        callback.keep(true).success(4, request, CallbackWrapper.errorJSON(code, msg));
    }
}
