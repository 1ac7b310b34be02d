/*
 * Gives plugins the host activity, the latest call's CallbackWrapper, a numbered permission flow
 * and a shared loading dialog. requestPermission answers at once when every permission is held.
 * Otherwise it stores the request under a new code and asks cordova, whose answer reaches
 * onRequestPermissionResult. That method looks the request up, checks each permission again and
 * calls granted, denied or cancel. The dialog is made on first use and shown or hidden on the UI
 * thread.
 */
package com.zalrevio.core.base;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrevio.core.utils.PermissionRequester;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plugin base: each call's CallbackContext is wrapped in a CallbackWrapper, kept in callback and
 * handed to onExecute. Permission requests go through cordova's own requestPermissions, so the
 * CordovaInterface sees every one.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {
    /**
     * Set in initialize and null before it, so the UI helpers need initialize to have run.
     */
    protected AppCompatActivity activity;
    /** The wrapper of the latest call. */
    protected CallbackWrapper callback;

    /**
     * Pending requests by code; an entry is removed when its answer arrives, so each answer is
     * handled once.
     */
    private final Map<Integer, PermissionRequest> permissionRequests = new ConcurrentHashMap<>();
    /**
     * Grows by one for each request that needs asking; changed only under the map's lock.
     */
    private int permissionRequestCode;
    private ProgressDialog loadDialog;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Replaced on every call, so a plugin that answers later should keep its own reference to
        // this wrapper.
        callback = new CallbackWrapper(callbackContext);
        return onExecute(action, args, callback);
    }

    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        return false;
    }

    protected void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    protected void requestPermission(PermissionRequester.Callback callback, String... permissions) {
        requestPermission(null, callback, permissions);
    }

    /**
     * As above; a refusal also answers the page through wrapper with an error.
     */
    protected void requestPermission(CallbackWrapper wrapper, PermissionRequester.Callback callback, String... permissions) {
        // With no permissions, granted stays true and the callback runs at once.
        boolean granted = true;
        for (String permission : permissions) {
            granted &= cordova.hasPermission(permission);
        }
        if (granted) {
            callback.granted();
            return;
        }
        int requestCode;
        // Locked so two threads never get the same code.
        synchronized (permissionRequests) {
            requestCode = ++permissionRequestCode;
        }
        permissionRequests.put(requestCode, new PermissionRequest(wrapper, callback, permissions));
        cordova.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        PermissionRequest request = permissionRequests.remove(requestCode);
        if (request == null) return;
        List<String> refused = new ArrayList<>();
        boolean forGood = false;
        // Goes by cordova's current state for the stored list, not by grantResults; any permission
        // not held now counts as refused.
        for (String permission : request.permissions) {
            if (!cordova.hasPermission(permission)) {
                refused.add(permission);
                // An interrupted request answers with no permissions: that is no refusal for good.
                forGood |= permissions.length > 0 && !activity.shouldShowRequestPermissionRationale(permission);
            }
        }
        if (refused.isEmpty()) {
            request.callback.granted();
            return;
        }
        String[] refusedArray = refused.toArray(new String[0]);
        // Denied when at least one refused permission needs no rationale any more, which means it
        // was refused for good; otherwise cancel. For example, two refused with one of them
        // needing no rationale calls denied with both.
        if (forGood) {
            request.callback.denied(refusedArray);
        } else {
            request.callback.cancel(refusedArray);
        }
        // The page hears of the refusal only when a wrapper was given, and only after the callback
        // has run.
        if (request.wrapper != null) {
            request.wrapper.defError("权限被拒绝: " + String.join(",", refused));
        }
    }

    protected void showLoadDialog() {
        runOnUiThread(() -> {
            // Made once on first show and reused afterwards; hiding before any show does nothing.
            if (loadDialog == null) {
                loadDialog = new ProgressDialog(activity);
                loadDialog.setCancelable(false);
                loadDialog.setMessage("加载中...");
            }
            loadDialog.show();
        });
    }

    protected void hideLoadDialog() {
        runOnUiThread(() -> {
            if (loadDialog != null) loadDialog.dismiss();
        });
    }

    private static class PermissionRequest {
        final CallbackWrapper wrapper;
        final PermissionRequester.Callback callback;
        final String[] permissions;

        PermissionRequest(CallbackWrapper wrapper, PermissionRequester.Callback callback, String[] permissions) {
            this.wrapper = wrapper;
            this.callback = callback;
            this.permissions = permissions;
        }
    }
}
