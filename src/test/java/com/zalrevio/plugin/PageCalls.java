/*
 * Drives the Cordova plugins of a fully set-up MainActivity the way the page would, for use by
 * other tests. exec passes the raw JSON arguments to a plugin with a callback that collects
 * results into a list. It then idles the main looper so work posted there runs before the list is
 * returned, and results that arrive later still land in that same list. get reads private fields
 * by reflection; message and json turn a result into text or a JSONObject.
 */
package com.zalrevio.plugin;

import com.zalrevio.yunke.marketing.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity and calls its plugins as the page's cordova.exec does, keeping every result
 * that each call's callback receives.
 */
public class PageCalls {
    /**
     * setup() runs create, start and resume, so the Cordova web view exists before appView is
     * read. The fields must stay in this order because webView is read from activity.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * appView is declared on CordovaActivity, so the field is looked up on that class and not on
     * MainActivity.
     */
    public final CordovaWebView webView = (CordovaWebView) get(activity, CordovaActivity.class, "appView");

    public CordovaPlugin plugin(String service) {
        return webView.getPluginManager().getPlugin(service);
    }

    public List<PluginResult> exec(String service, String action, String rawArgs) throws JSONException {
        List<PluginResult> results = new ArrayList<>();
        // Each call gets a callback id from System.nanoTime(). sendPluginResult is overridden
        // without calling super, so results are kept here and never sent to the web view.
        plugin(service).execute(action, rawArgs, new CallbackContext(String.valueOf(System.nanoTime()), webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
        // Runs what the plugin posted to the main looper, so answers sent there are in results on
        // return. Answers that wait for something else, such as a permission result, are added
        // later.
        ShadowLooper.idleMainLooper();
        return results;
    }

    /** The message of a result, for a multipart result the JSON array of its parts' messages. */
    public static String message(PluginResult result) {
        // For example, a multipart result with parts 1 and "onBack" becomes [1,"onBack"].
        return result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART
                ? "[" + String.join(",", partMessages(result)) + "]" : result.getMessage();
    }

    public static JSONObject json(PluginResult result) throws JSONException {
        return new JSONObject(result.getMessage());
    }

    private static List<String> partMessages(PluginResult result) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
            parts.add(result.getMultipartMessage(i).getMessage());
        }
        return parts;
    }

    /**
     * Any reflection failure is rethrown as an unchecked exception, so callers need no throws
     * clause.
     */
    public static Object get(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
