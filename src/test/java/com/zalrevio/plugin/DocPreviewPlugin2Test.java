/*
 * Calls the DocPreviewPlugin2 plugin's open action and checks what it does. Local and remote
 * documents are shown through a FileProvider URI in a viewer that is started for a result, and the
 * answer depends on the outcome. A MockWebServer dispatcher serves a download named by
 * Content-Disposition, a text file with only a Content-Type, and 404 for every other path; HEAD
 * requests get an empty body. Results are collected into a shared list that await polls while it
 * runs the main looper. await then clears the list, so each call sees only the results that
 * arrived since the previous one. The static FileProvider root cache is cleared around each test
 * so that URIs resolve against that test's folders.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.zalrevio.yunke.marketing.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class DocPreviewPlugin2Test {

    private final MockWebServer server = new MockWebServer();
    /**
     * A list that can be appended to while await iterates over it and clears it.
     */
    private final List<PluginResult> results = new CopyOnWriteArrayList<>();
    private MainActivity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // The same dispatcher answers both HEAD and GET. A HEAD gets the headers with an empty
        // body, which lets the plugin learn the name and type before it downloads.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean head = "HEAD".equals(request.getMethod());
                switch (request.getPath()) {
                    case "/get?id=7":
                        return new MockResponse().setHeader("Content-Type", "application/octet-stream")
                                .setHeader("Content-Disposition", "attachment; filename=\"report.pdf\";")
                                .setBody(head ? "" : "%PDF-1.4 report");
                    case "/files/notes":
                        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                                .setBody(head ? "" : "some notes");
                    default:
                        // Any other path answers 404, whether the request is a HEAD or a GET,
                        // which the error test relies on.
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        clearFileProviderRoots();
        PageCalls page = new PageCalls();
        activity = page.activity;
        plugin = page.plugin("DocPreviewPlugin2");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        clearFileProviderRoots();
    }

    /** FileProvider caches its roots statically, so they would outlive Robolectric's per-test folders. */
    private static void clearFileProviderRoots() throws Exception {
        // The private static field is reached by reflection, and the roots are cleared both before
        // the activity is built and after the test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void open(String path) throws Exception {
        // Each call gets a new callback that collects every result, kept or final, into the shared
        // list.
        plugin.execute("open", new JSONArray().put(path), new CallbackContext("DocPreviewPlugin2", plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /** Waits for n results, running the main looper, and gives each as "parts... [keep]". */
    private List<String> await(int n) throws InterruptedException {
        // The loop polls for up to 500 rounds of 10 ms, about five seconds, and stops early once n
        // results are in. A final idle delivers anything posted last. If fewer than n results
        // arrived, whatever did arrive is returned, so the caller's assertEquals shows what
        // happened.
        for (int i = 0; i < 500 && results.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (PluginResult result : results) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                PluginResult part = result.getMultipartMessage(i);
                // String parts are shown without JSON quotes and other parts in their JSON form,
                // so the code 1 and "open" render as "1 open".
                text.append(i > 0 ? " " : "").append(part.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                        ? part.getStrMessage() : part.getMessage());
            }
            out.add(text + (result.getKeepCallback() ? " keep" : ""));
        }
        results.clear();
        return out;
    }

    private Intent nextViewer(String type) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        assertEquals("com.zalrevio.yunke.marketing.fileprovider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Android answers a result request started in a new task with an immediate cancel.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private File cached(String url, String name) {
        // The cache name joins the URL's hashCode and the resolved file name. For example,
        // "report.pdf" from Content-Disposition gives "<hash>_report.pdf" in the external cache
        // folder.
        return new File(activity.getExternalCacheDir(), url.hashCode() + "_" + name);
    }

    @Test
    public void localPdfOpensInAViewerAndItsReturnClosesIt() throws Exception {
        File pdf = new File(activity.getFilesDir(), "docs/a.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));

        // A relative path is resolved against the app's files folder, and the FileProvider URI
        // shows it under "/files/".
        open("docs/a.pdf");
        // Code 1 with "open" on a kept callback means the viewer was started and the callback
        // stays open until it returns.
        assertEquals(List.of("1 open keep"), await(1));
        Intent intent = nextViewer("application/pdf");
        assertEquals("/files/docs/a.pdf", intent.getData().getPath());

        // When the viewer's result comes back, the callback closes with code 2 and the absolute
        // path of the file shown.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(List.of("2 " + pdf.getAbsolutePath()), await(1));
    }

    @Test
    public void remoteDocumentIsNamedByContentDispositionDownloadedOnceAndOpened() throws Exception {
        String url = server.url("/get?id=7").toString();
        open(url);
        assertEquals(List.of("1 open keep"), await(1));
        Intent viewer = nextViewer("application/pdf");
        File file = cached(url, "report.pdf");
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The first open sends two requests: a HEAD to learn the name and type, then a GET for the
        // body.
        assertEquals(2, server.getRequestCount());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The loading dialog was created with its message and has already been dismissed by the
        // time the viewer opens.
        assertFalse(dialog.isShowing());
        assertEquals("加载中...", shadowOf((ProgressDialog) dialog).getMessage());
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, null);
        assertEquals(List.of("2 " + file.getAbsolutePath()), await(1));

        open(url);
        assertEquals(List.of("1 open keep"), await(1));
        nextViewer("application/pdf");
        assertEquals("HEAD", server.takeRequest().getMethod());
        assertEquals("GET", server.takeRequest().getMethod());
        assertEquals("HEAD", server.takeRequest().getMethod());
        // Opening the same URL again sends only a HEAD and reuses the cached file, so the count
        // goes from 2 to 3.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void remoteDocumentWithoutDispositionIsNamedByUrlAndContentType() throws Exception {
        String url = server.url("/files/notes").toString();
        open(url);
        assertEquals(List.of("1 open keep"), await(1));
        nextViewer("text/plain");
        // With no Content-Disposition, the name comes from the last URL segment "notes", and the
        // extension comes from the text/plain type.
        assertTrue(cached(url, "notes.txt").isFile());
    }

    @Test
    public void imageIsKnownByItsBoundsAndOtherFilesAreRefused() throws Exception {
        // Robolectric's bitmap decoder otherwise makes up a size for any bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File other = new File(activity.getFilesDir(), "notes.bin");
        Files.write(other.toPath(), "plain bytes".getBytes(StandardCharsets.UTF_8));
        open("file://" + other.getAbsolutePath());
        assertEquals(List.of("3 {\"code\":1001,\"message\":\"不支持的文件类型\"}"), await(1));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        File image = new File(activity.getFilesDir(), "picture.dat");
        Files.write(image.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
        open(image.getAbsolutePath());
        assertEquals(List.of("1 open keep"), await(1));
        nextViewer("image/*");
    }

    @Test
    public void errorsAnswerThreeWithTheErrorJson() throws Exception {
        // Both requests fail before any viewer is started, and their answers arrive in the order
        // the opens were made: code 3 followed by error JSON.
        open("");
        open("docs/missing.pdf");
        assertEquals(List.of("3 {\"code\":1001,\"message\":\"path不能为空\"}",
                "3 {\"code\":1001,\"message\":\"文件不存在\"}"), await(2));

        // A failed HEAD falls back to a plain download, which fails too.
        open(server.url("/gone.pdf").toString());
        String answer = await(1).get(0);
        assertTrue(answer, answer.startsWith("3 "));
        assertEquals(-1, new JSONObject(answer.substring(2)).getInt("code"));
        assertEquals(2, server.getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
