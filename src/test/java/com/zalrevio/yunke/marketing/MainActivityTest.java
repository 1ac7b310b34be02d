/*
 * Checks that MainActivity's back press asks the Cordova plugins first. A test plugin registered
 * as "Back" answers the "onBackPressed" message with true while handles[0] is set, and the
 * activity stays open. Once the flag is cleared it answers null, and the activity finishes.
 */
package com.zalrevio.yunke.marketing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void backKeyGoesToPluginsFirst() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Cordova SystemWebView is the first child of the content view, and its PluginManager
        // is where the test plugin is added.
        PluginManager plugins = ((SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0))
                .getCordovaWebView().getPluginManager();
        // An array so that the anonymous plugin sees the flag the test changes later.
        boolean[] handles = {true};
        plugins.addService(new PluginEntry("Back", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                return "onBackPressed".equals(id) && handles[0] ? true : null;
            }
        }));
        plugins.getPlugin("Back");

        // The plugin answers true, so the press is consumed and the activity keeps running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        handles[0] = false;
        // Now the plugin answers null, so the default back handling finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
