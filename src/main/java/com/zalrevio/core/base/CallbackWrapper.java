/*
 * Every public method ends in send, which puts the current keep flag on the result. Values are
 * mapped to the bridge's types by result, and each error goes through errorJSON with code -1, or
 * 1001 for parameter errors.
 */
package com.zalrevio.core.base;

import com.zalrevio.core.utils.StrUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One result shape for every plugin: success(code, args...) sends a multipart OK result
 * [code, args...], so the page's callback gets them as separate arguments; errors carry
 * {"code": ..., "message": ...}. keep(true) keeps the page's callback open for later results
 * until a result is sent after keep(false).
 */
public class CallbackWrapper {
    public static final int DEF_ERROR = -1;
    public static final int PARAMS_ERROR = 1001;

    private final CallbackContext context;
    /**
     * Volatile because keep and a later send may run on different threads.
     */
    private volatile boolean keep;

    public CallbackWrapper(CallbackContext context) {
        this.context = context;
    }

    public CallbackWrapper keep(boolean keep) {
        this.keep = keep;
        return this;
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(Object message) {
        send(result(PluginResult.Status.OK, message));
    }

    public void success(int code, Object... args) {
        List<PluginResult> parts = new ArrayList<>();
        // The code goes first as an int, so it is always the page callback's first argument.
        parts.add(new PluginResult(PluginResult.Status.OK, code));
        // A null args array sends just [code]; a null element becomes a null string part.
        if (args != null) {
            for (Object arg : args) {
                parts.add(result(PluginResult.Status.OK, arg));
            }
        }
        send(new PluginResult(PluginResult.Status.OK, parts));
    }

    /**
     * Sends code -1 with an empty message.
     */
    public void error() {
        error(DEF_ERROR, "");
    }

    public void error(String message) {
        error(DEF_ERROR, message);
    }

    public void error(int code, String message) {
        send(new PluginResult(PluginResult.Status.ERROR, errorJSON(code, message)));
    }

    public void defError(String message) {
        error(DEF_ERROR, message);
    }

    public void defError(Throwable e) {
        error(DEF_ERROR, StrUtils.transformThrowable(e));
    }

    public void paramsError(String message) {
        error(PARAMS_ERROR, message);
    }

    public static JSONObject errorJSON(int code, String message) {
        JSONObject json = new JSONObject();
        // put with a string name and an int or String value does not throw here; the catch only
        // meets the checked exception.
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException ignore) {
        }
        return json;
    }

    private void send(PluginResult result) {
        result.setKeepCallback(keep);
        context.sendPluginResult(result);
    }

    private static PluginResult result(PluginResult.Status status, Object message) {
        if (message == null) {
            return new PluginResult(status, (String) null);
        } else if (message instanceof JSONObject) {
            return new PluginResult(status, (JSONObject) message);
        } else if (message instanceof JSONArray) {
            return new PluginResult(status, (JSONArray) message);
        } else if (message instanceof Boolean) {
            return new PluginResult(status, (Boolean) message);
        } else if (message instanceof Number) {
            Number number = (Number) message;
            // Whole numbers in int range stay exact; the rest go as the bridge's float.
            return number.doubleValue() == number.intValue()
                    ? new PluginResult(status, number.intValue()) : new PluginResult(status, number.floatValue());
        }
        // Everything else, including a String, goes as its toString.
        return new PluginResult(status, message.toString());
    }
}
