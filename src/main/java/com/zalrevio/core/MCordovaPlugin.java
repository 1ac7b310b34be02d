/*
 * Forwards each cordova execute call unchanged to onExecute, which subclasses override. The result
 * helpers each wrap the CallbackContext in a new CallbackWrapper, so a keep flag applies only to
 * the result sent with it.
 */
package com.zalrevio.core;

import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin base that hands the plain CallbackContext to onExecute; its results follow
 * CallbackWrapper's shapes.
 */
public abstract class MCordovaPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return onExecute(action, args, callbackContext);
    }

    /**
     * The default claims no action, so cordova treats every action as unknown until a subclass
     * overrides this.
     */
    protected boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** Sends the multipart OK result [code, args...]; keep leaves the page's callback open. */
    protected void callback(int code, CallbackContext callbackContext, boolean keep, Object... args) {
        new CallbackWrapper(callbackContext).keep(keep).success(code, args);
    }

    protected void success(CallbackContext callbackContext, Object message) {
        new CallbackWrapper(callbackContext).success(message);
    }

    protected void error(CallbackContext callbackContext, String message) {
        new CallbackWrapper(callbackContext).error(message);
    }

    /**
     * Only builds the object {code: -1, message}; nothing is sent to the page.
     */
    protected JSONObject getErrJson(String message) {
        return getErrJson(CallbackWrapper.DEF_ERROR, message);
    }

    protected JSONObject getErrJson(int code, String message) {
        return CallbackWrapper.errorJSON(code, message);
    }
}
