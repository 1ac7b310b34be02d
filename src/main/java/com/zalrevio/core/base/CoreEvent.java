package com.zalrevio.core.base;

import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native events for the page: post fires the document event "coreEvent" with {code, data} in the
 * running app's web view, which the app's activity hands over once it has one.
 */
public final class CoreEvent {
    private static CordovaWebView webView;

    private CoreEvent() {
    }

    public static void setWebView(CordovaWebView view) {
        webView = view;
    }

    public static void post(int code, String data) {
        try {
            JSONObject event = new JSONObject().put("code", code).put("data", data);
            webView.sendJavascript("cordova.fireDocumentEvent('coreEvent'," + event + ");");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
