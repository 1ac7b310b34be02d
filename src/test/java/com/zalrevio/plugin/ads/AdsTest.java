/*
 * Tests the start-up ad. savePath stores an image path and config in AppPrefs so the next
 * MainActivity launch starts AdsActivity, while openAdPage starts it at once. AdsActivity then
 * counts down, closes, opens the guide or fires page events. RxJava's computation scheduler is
 * replaced by a TestScheduler, so countdowns advance only through tick. The page's
 * NativeToJsMessageQueue is kept so events sent to JavaScript can be popped and checked. setUp
 * writes a 4x4 PNG named ad.png in the files dir for the valid paths to point to.
 */
package com.zalrevio.plugin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.plugin.PageCalls;
import com.zalrevio.yunke.marketing.MainActivity;
import com.zalrevio.yunke.marketing.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** AdsPlugin through its service on the running MainActivity, and the ad screen through AdsActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Config JSON left without its closing brace, so tests can append fields and then close it.
     * Its 3000 ms duration gives a countdown that starts at 3.
     */
    private static final String DUE = "{\"duration\":3000,\"showDuration\":true,\"countDownTextColor\":\"#FFFFFF\","
            + "\"skipBtnBgColor\":\"#66000000\"";
    private final TestScheduler time = new TestScheduler();
    private MainActivity main;
    private NativeToJsMessageQueue page;

    @Before
    public void setUp() throws Exception {
        // Set before launch so that timers created afterwards run on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        main = launch();
        try (FileOutputStream out = new FileOutputStream(new File(main.getFilesDir(), "ad.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private MainActivity launch() throws Exception {
        PageCalls calls = new PageCalls();
        // The field is looked up on the web view's own concrete class.
        page = (NativeToJsMessageQueue) PageCalls.get(calls.webView, calls.webView.getClass(), "nativeToJsMessageQueue");
        page.setBridgeMode(0); // as the page's cordova.js does once loaded: messages wait for it
        return calls.activity;
    }

    /** Calls the service as the page's cordova.exec does; returns what its callback receives. */
    private List<String> exec(String action, String args) throws Exception {
        List<String> results = new ArrayList<>();
        // main is set only in setUp, so every exec goes to the first activity's plugin, even after
        // later launches.
        CordovaWebView webView = (CordovaWebView) PageCalls.get(main, CordovaActivity.class, "appView");
        CallbackContext context = new CallbackContext("AdsPlugin1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getStatus() + " " + result.getMessage());
            }
        };
        // true means the action was recognized. Only results sent during execute are returned,
        // because no looper is idled here.
        assertTrue(webView.getPluginManager().getPlugin("AdsPlugin").execute(action, new JSONArray(args), context));
        return results;
    }

    /**
     * Pops the next started activity, so a second call returns the one after it or null.
     */
    private Intent nextStarted(android.app.Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * triggerActions runs scheduler work due at time zero, and idling shows the first count.
     */
    private AdsActivity open(String config, boolean onlyOpen) throws Exception {
        AdsActivity.start(main, GsonInit.fromJson(config, AdsConfig.class),
                new File(main.getFilesDir(), "ad.png").getPath(), onlyOpen);
        AdsActivity ads = Robolectric.buildActivity(AdsActivity.class, nextStarted(main)).setup().get();
        time.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        return ads;
    }

    /**
     * Moves virtual time forward, then runs the main-thread work the scheduler posted.
     */
    private void tick(long ms) {
        time.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savePathShowsTheAdAtTheNextLaunchAndAnEmptyPathClears() throws Exception {
        // The file name is resolved against the files dir, and the absolute path is what gets
        // stored.
        assertEquals("[1 \"OK\"]", exec("savePath", "[\"ad.png\"," + DUE + "}]").toString());
        AppPrefs prefs = new AppPrefs();
        assertEquals(new File(main.getFilesDir(), "ad.png").getAbsolutePath(), prefs.getAdsPath());
        // The default of true in the check below means a missing only_open extra would fail it.
        MainActivity next = launch();
        Intent ad = nextStarted(next);
        assertEquals(AdsActivity.class.getName(), ad.getComponent().getClassName());
        assertFalse(ad.getBooleanExtra("only_open", true));

        // An empty path clears both stored values, and later launches start nothing.
        exec("savePath", "[\"\"]");
        assertEquals("", prefs.getAdsPath());
        assertEquals("", prefs.getAdsConfig());
        assertNull(nextStarted(launch()));
    }

    @Test
    public void theStartUpAdIsNotShownOutsideItsTime() throws Exception {
        // endTime 1000 puts the ad outside its time, so the next launch starts no ad.
        exec("savePath", "[\"ad.png\"," + DUE + ",\"endTime\":1000}]");
        assertNull(nextStarted(launch()));
    }

    @Test
    public void savePathOfAMissingFileAnswersAnErrorAndKeepsTheStoredAd() throws Exception {
        exec("savePath", "[\"ad.png\"," + DUE + "}]");
        // A missing file answers code -1 and leaves the earlier stored path and config in place.
        assertEquals("[9 {\"code\":-1,\"message\":\"路径错误\"}]", exec("savePath", "[\"none.png\",{}]").toString());
        assertTrue(new AppPrefs().getAdsPath().endsWith("ad.png"));
        assertTrue(new AppPrefs().getAdsConfig().contains("3000"));
    }

    @Test
    public void openAdPageShowsTheAdNowAndAnswersItsErrors() throws Exception {
        // On success openAdPage sends no answer and starts AdsActivity with only_open true.
        assertEquals("[]", exec("openAdPage", "[\"ad.png\"," + DUE + "}]").toString());
        Intent ad = nextStarted(main);
        assertEquals(AdsActivity.class.getName(), ad.getComponent().getClassName());
        assertTrue(ad.getBooleanExtra("only_open", false));

        // Empty path, missing image and missing config each answer code -1, and none of them
        // starts an activity.
        assertEquals("[9 {\"code\":-1,\"message\":\"路径不能为空\"}]", exec("openAdPage", "[\"\",{}]").toString());
        assertEquals("[9 {\"code\":-1,\"message\":\"图片不存在\"}]", exec("openAdPage", "[\"none.png\",{}]").toString());
        assertEquals("[9 {\"code\":-1,\"message\":\"参数不能为空\"}]", exec("openAdPage", "[\"ad.png\"]").toString());
        assertNull(nextStarted(main));
    }

    @Test
    public void theCountdownShowsTheSecondsLeftAndItsEndClosesTheScreen() throws Exception {
        // The countdown shows 3, then 2 after one second. At 3000 ms the screen finishes and, with
        // onlyOpen true, starts nothing.
        AdsActivity ads = open(DUE + "}", true);
        TextView num = ads.findViewById(R.id.skip_num);
        assertEquals("3", num.getText().toString());
        tick(1000);
        assertEquals("2", num.getText().toString());
        assertFalse(ads.isFinishing());
        tick(2000);
        assertTrue(ads.isFinishing());
        assertNull(nextStarted(ads));
    }

    @Test
    public void withoutOnlyOpenTheEndOpensTheGuideOncePerVersion() throws Exception {
        AdsActivity ads = open(DUE + "}", false);
        tick(3000);
        assertTrue(ads.isFinishing());
        // Only the first run starts GuideActivity; the second run in the same test starts nothing.
        assertEquals("com.zalrevio.plugin.guide.GuideActivity", nextStarted(ads).getComponent().getClassName());
        AdsActivity again = open(DUE + "}", false);
        tick(3000);
        assertTrue(again.isFinishing());
        assertNull(nextStarted(again));
    }

    @Test
    public void skipIsIgnoredUnlessSkippableAndThenSends103WithTheParams() throws Exception {
        AdsActivity ads = open(DUE + ",\"params\":\"p1\"}", true);
        // Without skippable the skip tap is ignored: the screen stays and no event is queued.
        ads.findViewById(R.id.layout_skip).performClick();
        assertFalse(ads.isFinishing());
        assertNull(page.popAndEncode(false));

        ads = open(DUE + ",\"skippable\":true,\"skipTextColor\":\"#FFFFFF\",\"params\":\"p1\"}", true);
        ads.findViewById(R.id.layout_skip).performClick();
        assertTrue(ads.isFinishing());
        // With skippable true, the tap finishes the screen and fires coreEvent 103 with params as
        // data.
        assertTrue(page.popAndEncode(false).contains("cordova.fireDocumentEvent('coreEvent',{\"code\":103,\"data\":\"p1\"});"));
    }

    @Test
    public void anImageTapSends102OnlyWithParams() throws Exception {
        AdsActivity ads = open(DUE + "}", true);
        // An image tap without params does nothing. With params, it finishes the screen and fires
        // 102.
        ads.findViewById(R.id.image_view).performClick();
        assertFalse(ads.isFinishing());
        assertNull(page.popAndEncode(false));

        ads = open(DUE + ",\"params\":\"p2\"}", true);
        ads.findViewById(R.id.image_view).performClick();
        assertTrue(ads.isFinishing());
        assertTrue(page.popAndEncode(false).contains("cordova.fireDocumentEvent('coreEvent',{\"code\":102,\"data\":\"p2\"});"));
    }
}
