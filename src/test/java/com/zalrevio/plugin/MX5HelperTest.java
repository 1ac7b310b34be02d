/*
 * Checks the MX5Helper plugin through page-style calls made by PageCalls on a Robolectric
 * MainActivity. The permission request answers only once the user's choice comes back, the install
 * flag follows the view-init callback, and the X5 choice is stored and read back. setUp makes a
 * fresh PageCalls for each test, so each test starts its own activity. All tests share app, the
 * one Robolectric application whose granted permissions they change.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import com.zalrevio.plugin.x5engine.AppInitImpl;
import com.zalrevio.tbslib.TbsInitializer;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MX5HelperTest {

    /**
     * Permissions granted on this application's shadow let a later requestPermission answer OK at
     * once, with no prompt.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private PageCalls page;

    @Before
    public void setUp() {
        page = new PageCalls();
    }

    @Test
    public void requestPermissionStartsX5WhenGrantedAndFailsWhenRefused() throws Exception {
        // The list is still empty here. The callback fills it only when the activity delivers the
        // permission result a few lines below, and it adds to this same list.
        List<PluginResult> refused = page.exec("MX5Helper", "requestPermission", "[]");
        // The request code is read back from the shadow so that the simulated answer reaches the
        // request the plugin made.
        int code = shadowOf(page.activity).getLastRequestedPermission().requestCode;
        // One DENIED entry per permission keeps the grant array the same length as the permission
        // array.
        int[] denied = new int[TbsInitializer.MUST_PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        page.activity.onRequestPermissionsResult(code, TbsInitializer.MUST_PERMISSIONS, denied);
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.get(0).getStatus());

        shadowOf(app).grantPermissions(TbsInitializer.MUST_PERMISSIONS);
        List<PluginResult> granted = page.exec("MX5Helper", "requestPermission", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(), granted.get(0).getStatus());
    }

    @Test
    public void isX5InstallReadsWhatTheStartCallbackStored() throws Exception {
        // Before any engine start, isX5Install answers "0".
        assertEquals("0", page.exec("MX5Helper", "isX5Install", "[]").get(0).getMessage());
        shadowOf(app).grantPermissions(TbsInitializer.MUST_PERMISSIONS);
        // Starting the initializer with permissions granted registers the callbacks that the loop
        // below walks.
        new AppInitImpl().onCreate(app);
        // The engine reports its view loaded to every callback registered with the initializer.
        for (Object callback : (List<?>) PageCalls.get(TbsInitializer.getInstance(), TbsInitializer.class, "callbacks")) {
            ((TbsInitializer.InitCallback) callback).onViewInitFinished(true);
        }
        assertEquals("1", page.exec("MX5Helper", "isX5Install", "[]").get(0).getMessage());
    }

    @Test
    public void useX5EngineStoresTheChoiceAndShowsTheDialogUnlessTold() throws Exception {
        // With "[true, false]" the first argument turns X5 on and the second keeps the dialog from
        // showing. With "[false]" alone, the engine is turned off and a dialog is shown.
        assertEquals("已启用X5内核，需重启APP后生效",
                page.exec("MX5Helper", "useX5Engine", "[true, false]").get(0).getStrMessage());
        assertEquals("1", page.exec("MX5Helper", "isX5Open", "[]").get(0).getMessage());
        assertTrue(ShadowDialog.getLatestDialog() == null);

        assertEquals("已关闭X5内核，需重启APP后生效",
                page.exec("MX5Helper", "useX5Engine", "[false]").get(0).getStrMessage());
        assertEquals("0", page.exec("MX5Helper", "isX5Open", "[]").get(0).getMessage());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
