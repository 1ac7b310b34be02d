/*
 * Robolectric tests that open the MMediaPreviewer plugin inside MainActivity over two local PNGs
 * and a video path, then act on its views by id. They check the callback messages and the visible
 * UI state. exec turns each PluginResult into a line of text such as `OK 0,"open success" keep`
 * and then idles the main looper, so work posted on the main thread has already run before the
 * asserts. A canvas shadow records watermark text in bitmap descriptions, the Album provider
 * stands in for MediaStore in the save tests, and one test swaps RxJava's io scheduler for a
 * manual one.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.zalrevio.libmediapreviewer.R;
import com.zalrevio.libmediapreviewer.internal.MediaBaseItemFragment;
import com.zalrevio.yunke.marketing.MainActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MMediaPreviewerTest.TextOnPathCanvas.class)
public class MMediaPreviewerTest {
    /** Legacy graphics draw no text: this writes drawTextOnPath into the target bitmap's description. */
    @Implements(Canvas.class)
    public static class TextOnPathCanvas extends ShadowLegacyCanvas {
        @Implementation
        protected void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
            // theWatermarkIsDrawnOntoTheBitmap reads this line back through
            // ShadowBitmap.getDescription.
            appendDescription("text on path: " + text + "\n");
        }
    }

    /** MediaStore's provider: rows are numbered from 0 and name a file in the album. */
    public static class Album extends ContentProvider {
        /**
         * The next id insert hands out: the first saved row is 0, the next 1, and so on.
         */
        private int rows;
        /**
         * Every uri passed to delete, in call order; aFailedSaveDeletesItsRow compares it with the
         * single row it expected to be dropped.
         */
        private final List<Uri> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, rows++);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Reuses the caller's projection for the column names and fills only the first column,
            // with a path built from the uri's id, e.g. id 1 gives "/sdcard/Pictures/1.png".
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Pictures/" + ContentUris.parseId(uri) + ".png"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri);
            // Reports one row deleted regardless of the uri.
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MainActivity activity;
    private CordovaPlugin plugin;
    private File imageA;
    private File imageB;

    @Before
    public void setUp() throws Exception {
        // Grants both media read permissions to the application before any action runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        PageCalls page = new PageCalls();
        activity = page.activity;
        plugin = page.plugin("MMediaPreviewer");
        // Solid red and solid blue 60×40 PNGs, so the two pages hold different bytes.
        imageA = png("a.png", 0xFFFF0000);
        imageB = png("b.png", 0xFF0000FF);
    }

    @Test
    public void openShowsThePagesAndSendsItsEvents() throws Exception {
        List<String> events = openThree("{\"textProperty\":{\"leftBtn\":{\"text\":\"Share\"},\"rightBtn\":{\"text\":\"Edit\"}}}");
        // The first result on open's callback is code 0 with keep, so later events arrive on the
        // same list.
        assertEquals("OK 0,\"open success\" keep", events.get(0));
        assertEquals("1/3", this.<TextView>view(R.id.page_number).getText().toString());
        assertEquals(3, this.<ViewPager>view(R.id.view_pager).getAdapter().getCount());
        // Image pages load asynchronously; await idles the looper until a bitmap is set.
        await(() -> imageBitmap() != null);

        view(R.id.tv_bottom_left).performClick();
        view(R.id.tv_bottom_right).performClick();
        // Each bottom button sends code 5 with its side name through open's callback.
        assertEquals("OK 5,\"left\" keep", events.get(1));
        assertEquals("OK 5,\"right\" keep", events.get(2));

        // A tap on the page hides the bars, another shows them again.
        view(R.id.view_pager).performClick();
        assertEquals(View.GONE, view(R.id.top_bar).getVisibility());
        assertEquals(View.GONE, view(R.id.bottom_bar).getVisibility());
        view(R.id.view_pager).performClick();
        assertEquals(View.VISIBLE, view(R.id.top_bar).getVisibility());
    }

    @Test
    public void pageTurnSendsThePositionAndTheVideoPagePlaysFullScreen() throws Exception {
        List<String> events = openThree("{}");
        // Index 2 of the three pages is the video.
        ViewPager pager = view(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        // A page turn sends code 4 with the new position, and the counter shows position + 1.
        assertEquals("OK 4,1 keep", events.get(1));
        assertEquals("2/3", this.<TextView>view(R.id.page_number).getText().toString());

        pager.setCurrentItem(2);
        idle();
        // On the video page the bottom bar is hidden and the player view supplies its own
        // controls.
        assertEquals(View.GONE, view(R.id.bottom_bar).getVisibility());
        PlayerView playerView = view(R.id.player_view);
        assertNotNull(playerView.findViewById(R.id.exo_play));
        view(R.id.play_btn).performClick();
        assertTrue(playerView.getPlayer().getPlayWhenReady());

        // Full screen turns to landscape; the back key only leaves it, close leaves it and closes.
        view(R.id.iv_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onBackPressed();
        // The back key restores portrait but leaves the previewer open, whereas close below both
        // leaves full screen and removes the container.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNotNull(activity.findViewById(R.id.mediapreviewer_container));
        view(R.id.iv_full_screen).performClick();
        exec("close", "[]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertNull(activity.findViewById(R.id.mediapreviewer_container));
        assertEquals("OK 2,\"close\"", events.get(events.size() - 1));
    }

    @Test
    public void remoteItemsAreTypedByAHeadRequest() throws Exception {
        MockWebServer server = new MockWebServer();
        // MockWebServer hands out queued responses in arrival order: the first request is typed a
        // video by the attachment filename alone, and the second an image by its Content-Type.
        server.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment; filename=\"clip.mp4\""));
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png"));
        server.start();
        exec("open", "[[\"" + server.url("/media?id=1") + "\", \"" + server.url("/media?id=2") + "\"]]");
        // The player view only appears once an item has been typed as video from those headers.
        await(() -> activity.findViewById(R.id.player_view) != null);
        assertEquals("HEAD", server.takeRequest().getMethod());
        server.shutdown();
    }

    @Test
    public void replaceSwapsAnImagePage() throws Exception {
        openThree("{}");
        File imageC = png("c.png", 0xFF00FF00);
        // Index 1 is the second image; the page's fragment then reports the new file's path.
        assertEquals("[OK \"替换成功\"]", exec("replace", "[\"" + imageC + "\", 1]").toString());
        ViewPager pager = view(R.id.view_pager);
        pager.setCurrentItem(1);
        idle();
        await(() -> imageBitmap() != null);
        assertEquals(imageC.getPath(), ((MediaBaseItemFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(1)).getPath());
    }

    @Test
    public void replaceRefusesWrongArguments() throws Exception {
        // Before any open, replace sends no result at all.
        assertTrue(exec("replace", "[\"x.png\", 0]").isEmpty());
        openThree("{}");
        // With three pages, index 3 is out of range and gets the same 1001 error as a missing
        // index; index 2 is refused with its own message because it is the video.
        assertEquals("[ERROR {\"code\":1001,\"message\":\"参数错误\"}]", exec("replace", "[\"x.png\", 3]").toString());
        assertEquals("[ERROR {\"code\":1001,\"message\":\"参数错误\"}]", exec("replace", "[\"x.png\"]").toString());
        assertEquals("[ERROR {\"code\":1001,\"message\":\"该位置不是图片，无法替换\"}]", exec("replace", "[\"x.png\", 2]").toString());
    }

    @Test
    public void showDialogAnswersClickAndCancel() throws Exception {
        openThree("{}");
        List<String> first = exec("showDialog", "[[\"Copy\", \"Forward\"]]");
        // Showing the dialog answers code 0 with keep; a click then sends code 1 with the item's
        // index (Forward is 1), and a cancel sends code 2.
        assertEquals("OK 0,\"\" keep", first.get(0));
        clickText("Forward");
        assertEquals("OK 1,1 keep", first.get(1));

        List<String> second = exec("showDialog", "[[\"Copy\"]]");
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("OK 2,\"\" keep", second.get(1));
    }

    @Test
    public void closeAndTheBackKeySendClose() throws Exception {
        List<String> events = openThree("{}");
        // close answers its own call exactly once; the close event itself arrives last on open's
        // callback, without keep.
        assertEquals(1, exec("close", "[]").size());
        assertEquals("OK 2,\"close\"", events.get(events.size() - 1));
        assertNull(activity.findViewById(R.id.mediapreviewer_container));

        events = openThree("{}");
        activity.onBackPressed();
        idle();
        assertEquals("OK 2,\"close\"", events.get(events.size() - 1));
        assertNull(activity.findViewById(R.id.mediapreviewer_container));
        // The previewer consumes the back key, so the activity keeps running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openRefusesASecondOpenAndEmptyLists() throws Exception {
        openThree("{}");
        // A second open is refused on its own callback with code 1 and -1, while the first
        // previewer stays up.
        assertEquals("[OK 1,-1,\"不能重复打开\" keep]", openThree("{}").toString());
        exec("close", "[]");
        // A list of only empty entries gets code 1 and 1001 as an OK result, whereas an empty
        // array is an ERROR result.
        assertEquals("[OK 1,1001,\"mediaUrls is empty\"]", exec("open", "[[\"\", {\"url\": \"\"}]]").toString());
        assertEquals("[ERROR {\"code\":1001,\"message\":\"mediaUrls 不能为空\"}]", exec("open", "[[]]").toString());
        assertNull(activity.findViewById(R.id.mediapreviewer_container));
    }

    @Test
    public void theWatermarkIsDrawnOntoTheBitmap() throws Exception {
        openThree("{\"textProperty\":{\"shadow\":{\"text\":\"CONFIDENTIAL\",\"size\":14,\"color\":\"#FF0000\",\"alpha\":0.5}}}");
        await(() -> imageBitmap() != null);
        ShadowBitmap bitmap = Shadow.extract(imageBitmap());
        assertTrue(bitmap.getDescription(), bitmap.getDescription().contains("text on path: CONFIDENTIAL"));
    }

    @Test
    public void saveStoresThePageThroughMediaStore() throws Exception {
        // The authority "media" makes inserts into MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // reach Album.
        Album album = Robolectric.setupContentProvider(Album.class, "media");
        ByteArrayOutputStream[] rows = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (int i = 0; i < rows.length; i++) {
            // Rows 0 and 1 get byte streams, so whatever the plugin writes to each saved row can
            // be inspected.
            shadowOf(activity.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i), rows[i]);
        }
        List<String> events = openThree("{}");
        view(R.id.save_btn).performClick();
        await(() -> events.size() > 1);
        assertEquals("OK 3,\"/sdcard/Pictures/0.png\" keep", events.get(1));
        // The first save writes the PNG file's bytes unchanged into row 0.
        assertArrayEquals(Files.readAllBytes(imageA.toPath()), rows[0].toByteArray());

        // A long press offers the same save in a menu.
        view(R.id.view_pager).performLongClick();
        clickText("保存到相册");
        await(() -> events.size() > 2);
        assertEquals("OK 3,\"/sdcard/Pictures/1.png\" keep", events.get(2));
        assertEquals(2, album.rows);
        // Both saves come from page 0, so the second row holds the same number of bytes.
        assertEquals(rows[0].size(), rows[1].size());
    }

    @Test
    public void aFailedSaveDeletesItsRow() throws Exception {
        Album album = Robolectric.setupContentProvider(Album.class, "media");
        Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 0);
        shadowOf(activity.getContentResolver()).registerOutputStream(row, new ByteArrayOutputStream());
        List<String> events = openThree("{}");
        // Removing the source file makes the save fail after its row was inserted; code 1 with 999
        // is sent and row 0 is deleted again.
        assertTrue(imageA.delete());
        view(R.id.save_btn).performClick();
        await(() -> events.size() > 1);
        assertEquals("OK 1,999 keep", events.get(1));
        assertEquals(List.of(row), album.deleted);
    }

    @Test
    public void aWatermarkSaveLeftRunningByAClosedPreviewerEndsQuietly() throws Exception {
        TestScheduler io = new TestScheduler();
        List<Throwable> uncaught = new ArrayList<>();
        // io work now waits in the TestScheduler until triggerActions, and errors that reach
        // RxJava's global handler are collected instead of thrown.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        RxJavaPlugins.setErrorHandler(uncaught::add);
        try {
            openThree("{\"textProperty\":{\"shadow\":{\"text\":\"A\",\"saveWatermark\":true}}}");
            ViewPager pager = view(R.id.view_pager);
            ImageView page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0).requireView().findViewById(R.id.image_view);
            await(() -> page.getDrawable() instanceof BitmapDrawable);
            Object first = page.getDrawable();
            // A replaced page loads and saves again while its first save still waits.
            exec("replace", "[\"" + imageB + "\", 0]");
            await(() -> page.getDrawable() instanceof BitmapDrawable && page.getDrawable() != first);
            exec("close", "[]");
            // Runs the queued saves only after close, then checks that none of them ended in an
            // uncaught error.
            io.triggerActions();
            idle();
            assertEquals(List.of(), uncaught);
        } finally {
            // Restores the default schedulers and handler, so later tests run on the real io
            // scheduler.
            RxJavaPlugins.reset();
        }
    }

    private List<String> openThree(String options) throws Exception {
        // A plain path, an object with url and description, and a video path, followed by the
        // options object as the second argument.
        return exec("open", "[[\"" + imageA + "\", {\"url\": \"" + imageB + "\", \"description\": \"second\"}, \"/sdcard/v.mp4\"], " + options + "]");
    }

    /** Calls the plugin as cordova.exec does; the list gets every result sent. */
    private List<String> exec(String action, String args) throws Exception {
        // A thread-safe list, since results may be added off the main thread while the test reads
        // it.
        List<String> results = new CopyOnWriteArrayList<>();
        plugin.execute(action, new JSONArray(args), new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(text(result));
            }
        });
        // Runs whatever the action posted to the main thread, so synchronous UI results are
        // already present when exec returns.
        idle();
        return results;
    }

    private static String text(PluginResult result) {
        StringBuilder parts = new StringBuilder();
        if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
            for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                parts.append(i == 0 ? "" : ",").append(result.getMultipartMessage(i).getMessage());
            }
        } else {
            parts.append(result.getMessage());
        }
        // The status name comes from the result's ordinal. Multipart messages are joined with
        // commas, escaped slashes are turned back into "/" so file paths compare plainly, and "
        // keep" marks a kept callback.
        return PluginResult.Status.values()[result.getStatus()] + " " + parts.toString().replace("\\/", "/") + (result.getKeepCallback() ? " keep" : "");
    }

    private File png(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Lossless PNG at quality 100, so saves can be compared byte for byte with this file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast to whatever type the caller assigns to; the result is null when the id is
        // not in the current layout.
        return (T) activity.findViewById(id);
    }

    private Bitmap imageBitmap() {
        ImageView image = view(R.id.image_view);
        // Null until the first image_view found holds a BitmapDrawable, which is how tests tell
        // that an image has loaded.
        return image != null && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Clicks the item with this text in the shown dialogs. */
    private static void clickText(String text) {
        View view = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Keeps the first match across all shown dialogs.
            view = view != null ? view : find(dialog.getWindow().getDecorView(), text);
        }
        // Climbs to the nearest clickable ancestor, because a matched label may sit inside a
        // clickable row.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first search for a TextView whose text equals the target exactly.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 checks 20 ms apart (about five seconds), idling the looper each time so
        // background loads can post their results.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
