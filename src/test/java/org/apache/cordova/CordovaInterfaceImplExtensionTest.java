/*
 * Runs MainActivity under Robolectric with a probe plugin registered on its Cordova web view, so a
 * plugin call for permissions goes through BaseCordovaPlugin.requestPermission and the activity's
 * permission handling. Each test calls ask to run the probe, takes the system permission prompt
 * the activity started with prompt, answers it with answer, and then checks the shared events
 * list. That list collects both the probe's success callbacks and every PluginResult sent back.
 * Idling the main looper after each step lets posted dialogs, prompts and callbacks run before the
 * assertions look at them.
 */
package org.apache.cordova;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.yunke.marketing.MainActivity;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The permission layer through MainActivity's CordovaInterface and BaseCordovaPlugin.requestPermission. */
@RunWith(RobolectricTestRunner.class)
public class CordovaInterfaceImplExtensionTest {
    /**
     * Shared by the probe and the callback context in ask: success adds "granted <first
     * permission>", and every plugin result adds "<status ordinal> <message>".
     */
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;
    private CordovaPlugin probe;

    /** Asks for the permissions in its args; "granted" on success, the page's results otherwise. */
    public static class Probe extends BaseCordovaPlugin {
        List<String> events;

        @Override
        protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
            String[] permissions = new String[args.length()];
            for (int i = 0; i < permissions.length; i++) permissions[i] = args.getString(i);
            // The success callback logs only permissions[0], so a grant of several permissions
            // records just the first name; refusals reach the page through callback instead.
            requestPermission(callback, () -> events.add("granted " + permissions[0]), permissions);
            return true;
        }
    }

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its content view and web
        // view exist before the lookup below.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This assumes the SystemWebView is the first child of the content view; any other layout
        // makes the cast throw.
        SystemWebView webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Probe plugin = new Probe();
        plugin.events = events;
        PluginManager pluginManager = webView.getCordovaWebView().getPluginManager();
        pluginManager.addService(new PluginEntry("Probe", plugin));
        probe = pluginManager.getPlugin("Probe");
    }

    private void ask(String... permissions) throws JSONException {
        // The callback context has a null web view, and its sendPluginResult is overridden so
        // results land in events instead of going to a page; getStatus gives the ordinal, which is
        // why tests compare against Status.ERROR.ordinal().
        probe.execute("ask", new JSONArray(Arrays.asList(permissions)), new CallbackContext("Probe1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                events.add(result.getStatus() + " " + result.getMessage());
            }
        });
        // Without this, the description dialog and the permission prompt, if they are posted,
        // would not exist yet when the test looks for them.
        ShadowLooper.idleMainLooper();
    }

    /** The system prompt the activity started, or null. */
    private Intent prompt() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so each call returns the next started
        // activity; an activity that is not a permission prompt also gives null.
        return intent == null || !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) ? null : intent;
    }

    /** Answers the system prompt as the user does; a refusal is for good ("don't ask again"). */
    private void answer(Intent prompt, boolean grant) {
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every permission in the prompt gets the same answer, so a mixed answer cannot be
        // expressed here.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Only a grant is also recorded on the shadow application, so later permission checks see
        // it; a refusal leaves the permissions ungranted.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        // Delivers the prompt's result to the activity the way the system returns a permission
        // request, with matching name and result arrays.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects the text of every TextView below the view, depth first, one per line; views that
     * are neither TextView nor ViewGroup add an empty line.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void descriptionShowsBeforeFirstRequestAndCloses() throws JSONException {
        ask(ACCESS_FINE_LOCATION);
        Dialog description = ShadowDialog.getLatestDialog();
        assertTrue(description.isShowing());
        assertTrue(text(description.getWindow().getDecorView()), text(description.getWindow().getDecorView()).contains("云客营销需要获取您的精确位置"));
        Intent prompt = prompt();
        answer(prompt, true);
        assertEquals(List.of("granted " + ACCESS_FINE_LOCATION), events);
        assertFalse(description.isShowing());
    }

    @Test
    public void refusedForGoodFailsAtOnceAndShowsDeniedDialog() throws JSONException {
        ask(ACCESS_FINE_LOCATION);
        answer(prompt(), false);
        // Cleared so the assertions below count only what the second request produces.
        events.clear();

        ask(ACCESS_FINE_LOCATION);
        // After a permanent refusal the request fails at once: no prompt is started, one error
        // result is sent, and the denied dialog lists the permission's description.
        assertNull("no system prompt", prompt());
        assertEquals(1, events.size());
        // The message is JSON whose first key is code, with -1 marking the refusal.
        assertTrue(events.get(0), events.get(0).startsWith(PluginResult.Status.ERROR.ordinal() + " {\"code\":-1,"));
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(denied.isShowing());
        assertEquals("以下权限已被拒绝，请在设置中开启：\n云客营销需要获取您的精确位置，用于定位和记录轨迹",
                shadowOf(denied).getMessage().toString());
    }

    @Test
    public void refusedForGoodWithoutDescriptionIsAnsweredByTheSystem() throws JSONException {
        // Asked beside one with a description, it is no longer new when asked again.
        ask(ACCESS_FINE_LOCATION, CAMERA);
        answer(prompt(), false);
        events.clear();

        // CAMERA alone gets a system prompt again, and only the system's refusal produces the
        // single error result.
        ask(CAMERA);
        answer(prompt(), false);
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith(PluginResult.Status.ERROR.ordinal() + " {\"code\":-1,"));
    }

    @Test
    public void requestWhileDialogOpenWaitsAndRunsAfter() throws JSONException {
        ask(ACCESS_FINE_LOCATION);
        Intent first = prompt();
        ask(READ_PHONE_STATE);
        // The second request is queued while the first prompt is open and starts only after it is
        // answered.
        assertNull("the second request waits", prompt());

        answer(first, true);
        assertEquals(List.of("granted " + ACCESS_FINE_LOCATION), events);
        Intent second = prompt();
        // The queued request prompts for its own permission only, not for the first one again.
        assertEquals(List.of(READ_PHONE_STATE), Arrays.asList(second.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("读取手机状态"));
        answer(second, true);
        assertEquals(List.of("granted " + ACCESS_FINE_LOCATION, "granted " + READ_PHONE_STATE), events);
    }
}
