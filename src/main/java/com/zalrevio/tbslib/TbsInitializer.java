/*
 * Starts the X5 web environment when init is called and passes its two completion results to every
 * registered callback. One shared instance holds the callbacks, so registration and init can
 * happen from different places.
 */
package com.zalrevio.tbslib;

import android.Manifest;
import android.app.Application;

import com.tencent.smtt.sdk.QbSdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the X5 environment of the TBS SDK and passes its results to every registered callback.
 */
public class TbsInitializer {

    /**
     * The permissions the X5 environment needs before it is started.
     */
    public static final String[] MUST_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final TbsInitializer INSTANCE = new TbsInitializer();

    /**
     * Copy-on-write, so callbacks can be registered while results are being delivered without a
     * ConcurrentModificationException; a callback registered after a result was delivered does not
     * receive that result.
     */
    private final List<InitCallback> callbacks = new CopyOnWriteArrayList<>();

    public static TbsInitializer getInstance() {
        return INSTANCE;
    }

    public TbsInitializer registerInitCallback(InitCallback callback) {
        callbacks.add(callback);
        return this;
    }

    public void init(Application application) {
        QbSdk.initX5Environment(application, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                for (InitCallback callback : callbacks) {
                    callback.onCoreInitFinished();
                }
            }

            @Override
            public void onViewInitFinished(boolean success) {
                // The SDK's success flag is passed unchanged to each callback.
                for (InitCallback callback : callbacks) {
                    callback.onViewInitFinished(success);
                }
            }
        });
    }

    public interface InitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean success);
    }
}
