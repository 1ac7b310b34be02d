/*
 * Builds prefs objects by reflection and opens the app's private SharedPreferences files by name,
 * using the application Context from APPContext.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.APPContext;

public final class PrefsHelper {

    private PrefsHelper() {
    }

    /** A prefs class (such as AppPrefs) with a no-argument constructor. */
    public static <T> T getPrefs(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing or failing no-argument constructor becomes an unchecked error that names
            // the class.
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    public static SharedPreferences getSharePrefs(String name) {
        return APPContext.get().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
