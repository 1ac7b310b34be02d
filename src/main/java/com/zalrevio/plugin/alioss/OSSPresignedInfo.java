/*
 * Gson-parsed request for an OSS presigned URL. It gives the endpoint and auth URL for the client,
 * plus the bucket, key, HTTP method and expiry that OSSHelper.getPresignedUrl uses.
 */
package com.zalrevio.plugin.alioss;

import com.zalrevio.core.utils.GsonInit;

import org.json.JSONObject;

public class OSSPresignedInfo {

    private String endPoint;
    private String federationAuthUrl;
    private String bucket;
    private String objectKey;
    /**
     * Matched case-insensitively; an empty or unknown value becomes GET.
     */
    private String method;
    /**
     * In seconds; zero or less is treated as 3600.
     */
    private long expires;

    public static OSSPresignedInfo withJson(JSONObject json) {
        return GsonInit.fromJson(json, OSSPresignedInfo.class);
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

    public long getExpires() {
        return expires;
    }

    public String getMethod() {
        return method;
    }

}
