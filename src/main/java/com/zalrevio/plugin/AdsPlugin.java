/*
 * Cordova plugin with two actions. savePath stores an ad file path, resolved under the app's files
 * directory, together with its config JSON in AppPrefs, or clears both. openAdPage resolves a file
 * path, checks that the file exists, parses a config with Gson, and launches AdsActivity. Action
 * names that match no enum constant return false to Cordova.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.plugin.ads.AdsActivity;
import com.zalrevio.plugin.ads.AdsConfig;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告页
 */
public class AdsPlugin extends BaseCordovaPlugin {

    /**
     * Constant names must equal the action strings sent from JavaScript exactly, because onExecute
     * maps them with valueOf.
     */
    private enum Action {
        savePath,
        openAdPage,
    }

    private AppPrefs appPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // onExecute depends on this having run, because appPrefs is set only here.
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action axn;
        try {
            axn = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            return false;
        }
        switch (axn) {
            case savePath:
                String path = args.getString(0);
                JSONObject config = args.optJSONObject(1);
                // An empty path clears both stored values and still succeeds. A non-empty path is
                // taken as relative to getFilesDir(). If that file is missing, an error is
                // reported and the stored values are left unchanged.
                if (TextUtils.isEmpty(path)) {
                    appPrefs.setAdsPath("");
                    appPrefs.setAdsConfig("");
                } else {
                    File file = new File(activity.getFilesDir(), path);
                    if (!file.exists()) {
                        callback.error("路径错误");
                        break;
                    }
                    appPrefs.setAdsPath(file.getAbsolutePath());
                    // A missing config object is stored as an empty string rather than left as the
                    // previous value.
                    appPrefs.setAdsConfig(config == null ? "" : config.toString());
                }
                callback.success();
                break;
            case openAdPage:
                // Checks run in order: path non-empty, file exists, config object present. The
                // first failure reports an error and stops. The success path starts the activity
                // and sends no callback result.
                String absolutePath = FileManager.getAbsolutePath(args.getString(0));
                if (TextUtils.isEmpty(absolutePath)) {
                    callback.error("路径不能为空");
                    break;
                }
                File file = new File(absolutePath);
                if (!file.exists()) {
                    callback.error("图片不存在");
                    break;
                }
                JSONObject json = args.optJSONObject(1);
                if (json == null) {
                    callback.error("参数不能为空");
                    break;
                }
                AdsConfig adsConfig = GsonInit.fromJson(json.toString(), AdsConfig.class);
                AdsActivity.start(activity, adsConfig, file.getPath(), true);
                break;
        }
        return true;
    }
}
