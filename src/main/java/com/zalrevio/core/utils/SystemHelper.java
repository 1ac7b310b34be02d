/*
 * Decides once per installed version whether the guide should open, keeping the last version shown
 * in its own SharedPreferences file.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

public final class SystemHelper {

    private SystemHelper() {
    }

    /**
     * Whether the guide may open now: once per installed version (versionCode), recorded here.
     */
    public static boolean canLaunchGuide(Context context) {
        int version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the app's own package info cannot be read, the guide is not shown.
            return false;
        }
        SharedPreferences prefs = PrefsHelper.getSharePrefs("SystemHelper");
        if (prefs.getInt("guideVersion", -1) == version) return false;
        // The version is recorded before returning true, so a second call with the same
        // versionCode returns false; for example, stored 3 and installed 4 gives true once.
        prefs.edit().putInt("guideVersion", version).apply();
        return true;
    }
}
