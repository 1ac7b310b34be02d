/*
 * Gson-parsed description of one OSS object for the resumable upload and download, HEAD and client
 * setup paths. checkParams and checkParamsForHeader validate it, returning an error message or
 * null when it is usable.
 */
package com.zalrevio.plugin.alioss;

import android.text.TextUtils;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;

import java.io.File;

import org.json.JSONObject;

public class OSSObjectInfo {

    private String bucket;
    private String endPoint;
    private String objectKey;
    private String objectLocalPath;
    /**
     * Chunk size for resumeDownload. Zero or less fetches the rest of the object, and anything
     * under 1024 is raised to 1024.
     */
    private long downloadLength;
    private long totalLength;
    private String acl;
    private String federationAuthUrl;
    /**
     * Also changed at runtime: resumeDownload turns it off when the local file is already
     * complete.
     */
    private boolean enableCheckPoint;

    public static OSSObjectInfo withJson(JSONObject json) {
        return GsonInit.fromJson(json, OSSObjectInfo.class);
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getFederationAuthUrl() {
        return federationAuthUrl;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getObjectLocalPath() {
        return FileManager.getAbsolutePath(objectLocalPath);
    }

    public boolean isEnableCheckPoint() {
        return enableCheckPoint;
    }

    public void setEnableCheckPoint(boolean enableCheckPoint) {
        this.enableCheckPoint = enableCheckPoint;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public String getAcl() {
        return acl;
    }

    /**
     * Returns an error message when a required field is empty or, if checkLocalFile is set, when
     * the resolved local file does not exist. A null result means the parameters passed.
     */
    public String checkParams(boolean checkLocalFile) {
        // The empty check is applied to the raw objectLocalPath, before FileManager resolves it.
        if (TextUtils.isEmpty(endPoint) ||
                TextUtils.isEmpty(bucket) ||
                TextUtils.isEmpty(objectKey) ||
                TextUtils.isEmpty(objectLocalPath)) {
            return "参数错误";
        }
        if (checkLocalFile) {
            File file = new File(getObjectLocalPath());
            if (!file.exists()) return "文件不存在";
        }
        return null;
    }

    /**
     * Same check without objectLocalPath, since a HEAD request needs no local file.
     */
    public String checkParamsForHeader() {
        if (TextUtils.isEmpty(endPoint) ||
                TextUtils.isEmpty(bucket) ||
                TextUtils.isEmpty(objectKey)) {
            return "参数错误";
        }
        return null;
    }

}
