/*
 * Drives a floating teleprompter overlay held as a singleton by Teleprompter, posting every view
 * change to the UI thread. "open" requires non-empty text and applies the parsed settings; on
 * Android 6+ without overlay permission it sends the user to the system overlay settings and
 * finishes the request in onActivityResult. Back events reach the listener stored by
 * "setEventListener" as code 1 "onBack". They come either from the teleprompter's own callback or
 * from an intent whose URI has scheme "teleprompter" and this app's package name as host, checked
 * on the current intent at registration and on each new intent. Every action, known or not,
 * returns true.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libteleprompter.Teleprompter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeleprompterPlugin extends BaseCordovaPlugin {
    private CallbackWrapper openCallback;
    private CallbackWrapper eventCallback;

    /**
     * Request code for the overlay-permission screen, matched in onActivityResult.
     */
    private static final int RQ_OPEN = 1;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callbackContext) throws JSONException {
        switch (action) {
            case "initialize":
                callbackContext.success();
                break;
            case "open":
                // Parsing happens on the calling thread; only the teleprompter calls are posted to
                // the UI thread.
                Config openConfig = parseParams(args);
                if (StrUtils.isEmpty(openConfig.text)) {
                    callbackContext.paramsError("text不能为空");
                    return true;
                }
                cordova.getActivity().runOnUiThread(() -> {
                    // Settings are applied even when permission must be asked first, so the
                    // overlay already has them when onActivityResult shows it.
                    setConfig(openConfig);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            !Settings.canDrawOverlays(cordova.getContext())) {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse("package:" + cordova.getContext().getPackageName()));
                        cordova.startActivityForResult(this, intent, RQ_OPEN);

                        // Saved so onActivityResult can answer this request once the user returns
                        // from settings.
                        openCallback = callbackContext;
                    } else {
                        Teleprompter.getInstance(cordova.getContext()).show();
                        callbackContext.success();
                    }
                });
                break;
            case "update":
                cordova.getActivity().runOnUiThread(() -> {
                    // parseParams fills defaults for absent keys, so an update replaces every
                    // setting. For example, {"text":"x"} alone also resets the font size to 14.
                    setConfig(parseParams(args));
                });
                break;
            case "close":
                cordova.getActivity().runOnUiThread(() -> {
                    Teleprompter.getInstance(cordova.getContext()).dismiss();
                });
                break;
            case "replay":
                cordova.getActivity().runOnUiThread(() -> {
                    Teleprompter.getInstance(cordova.getContext()).replay();
                });
                break;
            case "play":
                cordova.getActivity().runOnUiThread(() -> {
                    Teleprompter.getInstance(cordova.getContext()).play();
                });
                break;
            case "pause":
                cordova.getActivity().runOnUiThread(() -> {
                    Teleprompter.getInstance(cordova.getContext()).pause();
                });
                break;
            case "setEventListener":
                eventCallback = callbackContext;
                // A launch intent carrying the teleprompter URI counts as one back event once a
                // listener exists. Clearing the intent stops it from firing again on a later
                // registration.
                if (isTeleprompterScheme(cordova.getActivity().getIntent())) {
                    onBackEvent();
                    cordova.getActivity().setIntent(null);
                }
                // A method reference, so overlay back events are reported the same way as URI
                // intents.
                Teleprompter.setCallback(this::onBackEvent);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Applies the same URI rule to intents that arrive while the activity is running.
        if (isTeleprompterScheme(intent)) {
            onBackEvent();
            activity.setIntent(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQ_OPEN) {
            // The result code is ignored; permission is read again from Settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(cordova.getContext())) {
                //获取权限
                Teleprompter.getInstance(cordova.getContext()).show();
                if (openCallback != null) openCallback.success();
            } else {
                // Code 1100 if the user came back without granting permission.
                if (openCallback != null) openCallback.error(1100, "无悬浮窗权限");
            }
        }
    }

    private Config parseParams(JSONArray args) {
        Config config = new Config();
        // Without args or an object at index 0, Config keeps Java defaults (null text and zeros),
        // not the defaults below.
        if (args == null) return config;
        JSONObject jsonObject = args.optJSONObject(0);
        if (jsonObject == null) return config;
        config.text = jsonObject.optString("text");
        try {
            // Any string Color.parseColor rejects, such as "#GG0000", falls back to white, the
            // same as the default.
            config.textColor = Color.parseColor(jsonObject.optString("textColor", "#FFFFFF"));
        } catch (Exception ignore) {
            config.textColor = Color.WHITE;
        }
        // When the keys are absent, font size defaults to 14, interval to 250 and countdown to 0.
        config.fontSize = jsonObject.optInt("fontSize", 14);

        config.timeInterval = jsonObject.optLong("timeInterval", 250L);
        config.countdown = jsonObject.optInt("countdown", 0);
        return config;
    }

    private void setConfig(Config config) {
        Teleprompter teleprompter = Teleprompter.getInstance(cordova.getContext());
        teleprompter.setText(config.text);
        teleprompter.setTextColor(config.textColor);
        teleprompter.setTextSize(config.fontSize);

        teleprompter.setTimeInterval(config.timeInterval);
        teleprompter.setCountdown(config.countdown);
    }

    private boolean isTeleprompterScheme(Intent intent) {
        if (intent == null) return false;
        Uri uri = intent.getData();
        if (uri == null) return false;
        return "teleprompter".equals(uri.getScheme()) && cordova.getContext().getPackageName().equals(uri.getHost());
    }

    private void onBackEvent() {
        // Skipped until setEventListener has stored a callback; keep(true) lets repeated back
        // events reuse it.
        if (eventCallback != null)
            eventCallback.keep(true).success(1, "onBack");
    }

    /**
     * Plain holder filled by parseParams and copied field by field into the singleton by
     * setConfig.
     */
    private static class Config {
        String text;
        int textColor;
        int fontSize;
        long timeInterval;
        int countdown;
    }
}
