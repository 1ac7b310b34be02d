package com.zalrevio.yunke.marketing;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.AppInit;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets APPContext and runs each AppInit the manifest names: a meta-data entry under
 * application whose name starts with "AppInit" and whose value is the AppInit class.
 */
public class MainApplication extends Application {
    private final List<AppInit> appInits = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        APPContext.set(this);
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    if (!key.startsWith("AppInit")) continue;
                    try {
                        appInits.add((AppInit) Class.forName(metaData.getString(key)).getDeclaredConstructor().newInstance());
                    } catch (ReflectiveOperationException | ClassCastException e) {
                        Log.e("MainApplication", "AppInit " + metaData.getString(key) + " not loaded", e);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MainApplication", "no application info", e);
        }
        for (AppInit appInit : appInits) {
            appInit.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (AppInit appInit : appInits) {
            appInit.onCreate(this);
        }
    }
}
