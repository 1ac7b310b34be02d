/*
 * Starts the TBS web engine at app start, but only when every permission in
 * TbsInitializer.MUST_PERMISSIONS is already granted. Otherwise initTbs can be called later, for
 * example once permissions arrive. A static flag makes repeat calls return at once, and the
 * view-init callback saves whether the engine loaded into AppPrefs.
 */
package com.zalrevio.plugin.x5engine;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.tbslib.TbsInitializer;

public class AppInitImpl implements AppInit {

	private static boolean isInitialized = false;

	@Override
	public void attachBaseContext(Context context) {
		
	}

	@Override
	public void onCreate(Application application) {
		boolean permissionGranted = true;
        for (String permission : TbsInitializer.MUST_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(application, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                // One denied permission is enough to skip init, so the rest are not checked.
                break;
            }
        }
        if (permissionGranted) {
            initTbs(application);
        }
		
	}

	public static void initTbs(Application application) {
		if (isInitialized) {
            return;
        }
        TbsInitializer.getInstance().registerInitCallback(new TbsInitializer.InitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean success) {
                // Stores false as well as true, so the saved flag follows the latest result.
                PrefsHelper.getPrefs(AppPrefs.class).setX5Install(success);
            }
        }).init(application);
        // Set once init has been started, before its callbacks report back.
        isInitialized = true;
    }

}
