package com.zalrevio.plugin.alioss;

import android.text.TextUtils;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Client options read from JSON, and the temporary credentials fetched from the STS service.
 */
public class OSSOptionsInfo {

    private static final OkHttpClient STS_CLIENT = new OkHttpClient();

    /**
     * Connection and socket timeout in seconds; 0 keeps the pooled client's 60 seconds.
     */
    private int requestTimeout;
    private transient OSSFederationToken federationToken;

    public static OSSOptionsInfo withJson(JSONObject json) {
        return GsonInit.fromJson(json, OSSOptionsInfo.class);
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    /**
     * Fetches the credentials from the STS service. Returns null when they are usable, the
     * Response when the service does not answer with a success, else an error message.
     */
    public Object checkStsParams(String federationAuthUrl) {
        if (TextUtils.isEmpty(federationAuthUrl)) return "参数错误";
        try (Response response = STS_CLIENT.newCall(new Request.Builder().url(federationAuthUrl).build()).execute()) {
            if (!response.isSuccessful()) return response;
            JSONObject json = new JSONObject(response.body().string());
            String accessKeyId = json.optString("AccessKeyId");
            String accessKeySecret = json.optString("AccessKeySecret");
            String securityToken = json.optString("SecurityToken");
            String expiration = json.optString("Expiration");
            if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret) ||
                    TextUtils.isEmpty(securityToken) || TextUtils.isEmpty(expiration)) {
                return "获取凭证失败";
            }
            federationToken = new OSSFederationToken(accessKeyId, accessKeySecret, securityToken, expiration);
            return null;
        } catch (Exception e) {
            return StrUtils.transformThrowable(e);
        }
    }

    public OSSFederationToken getOSSFederationToken() {
        return federationToken;
    }

}
