package com.zalrevio.core;

import android.app.Application;

/**
 * The running Application, set by the app's Application class before any AppInit runs.
 */
public final class APPContext {
    private static Application application;

    private APPContext() {
    }

    public static void set(Application app) {
        application = app;
    }

    public static Application get() {
        return application;
    }
}
