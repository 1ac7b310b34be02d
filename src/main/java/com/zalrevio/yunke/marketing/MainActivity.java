package com.zalrevio.yunke.marketing;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaInterfaceImplExtension;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * The page's host: loads config.xml's page and plugins, puts the permission description layer in
 * front of the plugins' permission requests, and lets plugins take the back key.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImplExtension(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return MainActivity.this.onMessage(id, data);
            }
        };
    }

    /**
     * Posts "onBackPressed" to the loaded plugins and goes back only when none returns true.
     * PluginManager.postMessage drops the plugins' answers on Android 7 and later, so each loaded
     * plugin is asked here.
     */
    @Override
    public void onBackPressed() {
        if (appView != null) {
            for (CordovaPlugin plugin : loadedPlugins(appView.getPluginManager())) {
                // Plugins not loaded yet are null here.
                if (plugin != null && Boolean.TRUE.equals(plugin.onMessage("onBackPressed", null))) return;
            }
        }
        super.onBackPressed();
    }

    @SuppressWarnings("unchecked")
    private static Iterable<CordovaPlugin> loadedPlugins(PluginManager pluginManager) {
        try {
            Field field = PluginManager.class.getDeclaredField("pluginMap");
            field.setAccessible(true);
            Map<String, CordovaPlugin> plugins = (Map<String, CordovaPlugin>) field.get(pluginManager);
            synchronized (plugins) {
                return new ArrayList<>(plugins.values());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
