/*
 * Carries an error code and message taken from a download response, as text for logs and as JSON
 * for the page.
 */
package com.zalrevio.plugin.downloader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载响应中带有errCode或errMsg时抛出
 */
public class MResponseException extends Exception {
    private String errCode;
    private String errMsg;

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String getMessage() {
        // Unset fields print as null, for example "errCode:null, errMsg:x".
        return "errCode:" + errCode + ", errMsg:" + errMsg;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null field leaves its key out, because JSONObject.put with null removes the key.
            json.put("code", errCode);
            json.put("message", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
