package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

/**
 * Start-up work of a plugin, named in the manifest and run by the app's Application class.
 */
public interface AppInit {

    void attachBaseContext(Context context);

    void onCreate(Application application);
}
