/*
 * Each accessor opens the AppPrefs file through PrefsHelper on every call, so no state is held
 * here. Setters write with apply, which finishes in the background. A missing value reads as an
 * empty string or false.
 */
package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * The app's own settings: the start-up ad (image path and config JSON) and the X5 engine.
 */
public class AppPrefs {
    private static final String NAME = "AppPrefs";

    private SharedPreferences prefs() {
        return PrefsHelper.getSharePrefs(NAME);
    }

    public String getAdsPath() {
        return prefs().getString("adsPath", "");
    }

    public void setAdsPath(String path) {
        prefs().edit().putString("adsPath", path).apply();
    }

    public String getAdsConfig() {
        return prefs().getString("adsConfig", "");
    }

    public void setAdsConfig(String config) {
        prefs().edit().putString("adsConfig", config).apply();
    }

    public boolean isX5Install() {
        return prefs().getBoolean("x5Install", false);
    }

    public void setX5Install(boolean install) {
        prefs().edit().putBoolean("x5Install", install).apply();
    }

    public boolean isUseX5Engine() {
        return prefs().getBoolean("useX5Engine", false);
    }

    public void setUseX5Engine(boolean use) {
        prefs().edit().putBoolean("useX5Engine", use).apply();
    }
}
