/*
 * Robolectric tests that drive the MDownloader Cordova plugin through execute against a
 * MockWebServer, checking both the result codes sent to the page and what ends up on disk. Each
 * test first writes SQLite databases or JSON files into the activity's files directory, then calls
 * an action through exec. A Page callback records every result, and the test blocks on done or
 * first until the results it needs have arrived. setUp must run first because it starts the server
 * and builds the plugin and dir; tearDown shuts the server down after every test.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.plugin.downloader.MQueueManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MDownloaderTest {
    /**
     * A fresh server per test instance, so request counts and takeRequest only see this test's
     * traffic.
     */
    private final MockWebServer server = new MockWebServer();
    private CordovaPlugin plugin;
    /**
     * The activity's files directory: databases, JSON inputs and download targets all live here.
     */
    private File dir;

    /** The page's callback: every result it receives, as [code, args...] or the error message. */
    static class Page extends CallbackContext {
        final List<JSONArray> results = new ArrayList<>();
        boolean finished;

        /**
         * No webview is attached, so results reach only the overridden sendPluginResult below.
         */
        Page() {
            super("cb", null);
        }

        /**
         * Flattens a result into one JSON array with keepCallback appended last, e.g. multipart 3
         * and {"code":"500","message":"bad"} sent without keep becomes [3,{...},false].
         */
        @Override
        public synchronized void sendPluginResult(PluginResult r) {
            StringBuilder s = new StringBuilder("[");
            if (r.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
                for (int i = 0; i < r.getMultipartMessagesSize(); i++) {
                    s.append(i == 0 ? "" : ",").append(r.getMultipartMessage(i).getMessage());
                }
            } else if (r.getStatus() != PluginResult.Status.OK.ordinal()) {
                // Non-OK single results are tagged "error" so they cannot be confused with a code.
                s.append("\"error\",").append(r.getMessage());
            } else {
                s.append(r.getMessage());
            }
            // Sticky once set. A result closes the call when it drops the callback, or when its
            // text is exactly "[2" (code 2 alone), so [2,true] also ends the wait.
            finished |= !r.getKeepCallback() || s.toString().equals("[2");
            try {
                results.add(new JSONArray(s.append("]").toString()).put(r.getKeepCallback()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Wakes done or first, which wait on this same monitor.
            notifyAll();
        }

        /** Waits for the call's final result: a closing one, or downloadData's SUCCESS. */
        synchronized List<JSONArray> done() throws InterruptedException {
            // Twenty-second deadline. wait(200) releases the lock so sendPluginResult can keep
            // adding results, then the loop rechecks the flag.
            long end = System.currentTimeMillis() + 20000;
            while (!finished) {
                assertTrue("no final result: " + results, System.currentTimeMillis() < end);
                wait(200);
            }
            return results;
        }

        /** Waits for the first n results. */
        synchronized List<JSONArray> first(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (results.size() < n) {
                assertTrue("no result " + n + ": " + results, System.currentTimeMillis() < end);
                wait(200);
            }
            return results;
        }
    }

    @Before
    public void setUp() throws Exception {
        // /data/err answers with rows plus errCode 500, and any other /data path gets REPLY. /slow
        // holds its headers for three seconds, /a and /b answer "file/a" and "file/b", and
        // everything else, such as /x, is a 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/data")) {
                    return new MockResponse().setBody(path.equals("/data/err")
                            ? "{\"result\":[{\"operation\":\"insert\",\"table\":\"t\",\"rows\":[{\"id\":\"9\",\"name\":\"x\"}]}],"
                            + "\"errCode\":\"500\",\"errMsg\":\"bad\"}" : REPLY);
                } else if (path.equals("/slow")) {
                    return new MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS);
                } else if (path.equals("/a") || path.equals("/b")) {
                    return new MockResponse().setBody("file" + path);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 picks any free port; server.url builds the addresses the tests pass in.
        server.start(0);
        PageCalls page = new PageCalls();
        plugin = page.plugin("MDownloader");
        dir = page.activity.getFilesDir();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Traced in order: the insert ignores the duplicate id 1 ("dup"), and replace_insert turns 2
     * into b2 and adds 3:c. The update sets 3 to a name with a quote, and the delete removes 1,
     * leaving "2:b2 3:it's".
     */
    static final String REPLY = "{\"result\":["
            + "{\"operation\":\"insert\",\"table\":\"t\",\"onconflict\":\"ignore\",\"rows\":"
            + "[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"},{\"id\":\"1\",\"name\":\"dup\"}]},"
            + "{\"operation\":\"replace_insert\",\"table\":\"t\",\"rows\":[{\"id\":\"2\",\"name\":\"b2\"},{\"id\":\"3\",\"name\":\"c\"}]},"
            + "{\"operation\":\"update\",\"table\":\"t\",\"set\":{\"name\":\"it's\"},\"condition\":\"id=3\"},"
            + "{\"operation\":\"delete\",\"table\":\"t\",\"condition\":\"id=1\"}]}";

    /**
     * execute must return true (the action is recognised); results then arrive asynchronously on
     * the returned Page.
     */
    private Page exec(String action, String args) throws Exception {
        Page page = new Page();
        assertTrue(plugin.execute(action, new JSONArray(args), page));
        return page;
    }

    /**
     * Creates table t (id, name) and returns the full path, which tests pass either whole or as a
     * bare name.
     */
    private String db(String name) {
        String path = new File(dir, name).getPath();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)");
        db.close();
        return path;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(dir, name);
        try (FileWriter w = new FileWriter(file)) {
            w.write(text);
        }
        return file;
    }

    /**
     * Renders table t ordered by id, with columns joined by ':' and rows by spaces, e.g. "2:b2
     * 3:it's"; an empty table gives "".
     */
    private String rows(String path) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT * FROM t ORDER BY id", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                s.append(i == 0 ? "" : ":").append(c.getString(i));
            }
            s.append(' ');
        }
        c.close();
        db.close();
        return s.toString().trim();
    }

    @Test
    public void downloadDataRunsEachOperationInTheDatabase() throws Exception {
        String path = db("get.db");
        // The bare name "get.db" is accepted as the target, resolving to the file db() created
        // under dir.
        List<JSONArray> r = exec("downloadData", "['" + server.url("/data") + "','get.db']").done();
        assertEquals("[1,true] [2,true]", join(r));
        assertEquals("2:b2 3:it's", rows(path));
    }

    @Test
    public void downloadDataPostFailsOnErrCodeAndWritesNothing() throws Exception {
        String path = db("post.db");
        // httpMethod 2 sends a POST with the body fields form-encoded and the header fields
        // copied, as the asserts on the recorded request below confirm.
        Page page = exec("downloadData", "['" + server.url("/data/err") + "','" + path
                + "',{httpMethod:2,httpBodyFields:{k:'v'},httpHeaderFields:{'X-Token':'tok'}}]");
        // Result 1 is code 3 carrying the server's errCode and errMsg, and the insert rows in the
        // same reply are not written.
        assertEquals("[3,{\"code\":\"500\",\"message\":\"bad\"},false]", page.done().get(1).toString());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("k=v", request.getBody().readUtf8());
        assertEquals("tok", request.getHeader("X-Token"));
        assertEquals("", rows(path));
    }

    @Test
    public void compatibleNotExistKeepsTheTableColumnsAndClearCompatibleCacheRereadsThem() throws Exception {
        String path = db("compat.db");
        String reply = "{\"result\":[{\"operation\":\"insert\",\"table\":\"t\",\"onconflict\":\"replace\",\"rows\":[{\"id\":\"1\",\"name\":\"a\",\"extra\":\"e\"}]},"
                + "{\"operation\":\"update\",\"table\":\"t\",\"set\":{\"name\":\"b\",\"extra\":\"f\"},\"condition\":\"id=1\"}]}";
        File json = write("compat.json", reply);
        // compatibleNotExist lets a row carry the column extra, which t lacks at first; the first
        // run stores only id and name.
        String args = "[['" + json + "'],'" + path + "',{compatibleNotExist:true}]";
        assertEquals(2, exec("downloadDataFromFiles", args).done().get(1).getInt(0));
        assertEquals("1:b", rows(path));

        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("ALTER TABLE t ADD COLUMN extra TEXT");
        db.close();
        // After the column is added, clearCompatibleCache answers "OK", and the next run writes
        // extra, so the row gains ":f".
        assertEquals("[\"OK\",false]", join(exec("clearCompatibleCache", "[]").results));
        assertEquals(2, exec("downloadDataFromFiles", args).done().get(1).getInt(0));
        assertEquals("1:b:f", rows(path));
    }

    @Test
    public void downloadDataFromFilesWritesAllFilesInOneTransactionOrNothing() throws Exception {
        String path = db("files.db");
        File a = write("a.json", "{\"result\":[{\"operation\":\"insert\",\"table\":\"t\",\"rows\":[{\"id\":\"5\",\"name\":\"e\"}]}]}");
        File b = write("b.json", REPLY);
        // a.json is valid but none.json is missing. The error code 3 comes back and the table
        // stays empty, so a's row was not committed.
        List<JSONArray> r = exec("downloadDataFromFiles", "[['" + a + "','" + dir + "/none.json'],'" + path + "']").done();
        assertEquals("[3,{\"code\":-1,\"message\":\"file does not exist\"},false]", r.get(1).toString());
        assertEquals("", rows(path));

        assertEquals("[1,true] [2,true]", join(exec("downloadDataFromFiles", "[['" + a + "','" + b + "'],'" + path + "']").done()));
        assertEquals("2:b2 3:it's 5:e", rows(path));
    }

    /**
     * Each entry saves to "dl" + its path, e.g. "/a" goes to dl/a under dir; mode is inserted as a
     * raw JSON value.
     */
    private List<JSONArray> download(String mode, String... paths) throws Exception {
        JSONArray entries = new JSONArray();
        for (String p : paths) {
            entries.put(new org.json.JSONObject().put("url", server.url(p)).put("path", "dl" + p));
        }
        return exec("downloadFile", "[" + entries + ",{mode:" + mode + "}]").done();
    }

    private static String join(List<JSONArray> results) {
        StringBuilder s = new StringBuilder();
        for (JSONArray r : results) {
            s.append(s.length() == 0 ? "" : " ").append(r);
        }
        return s.toString();
    }

    /**
     * One token per result: its code, followed by the URL's last segment when the second element
     * is an object with a url. For example, a start, an /a finish, an /x failure, a /b finish and
     * the end give "1 4a 3x 4b 2".
     */
    private static String codes(List<JSONArray> results) {
        StringBuilder s = new StringBuilder();
        for (JSONArray r : results) {
            s.append(r.optInt(0)).append(r.optJSONObject(1) != null && r.optJSONObject(1).has("url")
                    ? r.optJSONObject(1).optString("url").replaceAll(".*/", "") : "").append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void downloadFileReportsStartProgressAndEnd() throws Exception {
        List<JSONArray> r = download("0", "/a");
        assertTrue(r.get(0).getJSONObject(1).getLong("queueId") > 0);
        // The regex strips the leading object. The body "file/a" is six bytes long, matching both
        // numbers after code 4.
        assertEquals("[4,6,6,true]", r.get(1).toString().replaceAll("\\{.*\\},", ""));
        assertEquals("[2,false]", r.get(2).toString());
        assertEquals(3, r.size());
        assertEquals("file/a", new String(java.nio.file.Files.readAllBytes(new File(dir, "dl/a").toPath())));
    }

    @Test
    public void failedFilesAreReportedBeforeTheEndAndQuitTheQueueOutsideMode0() throws Exception {
        // Mode 0 carries on past the 404 for /x and fetches all three files.
        assertEquals("1 4a 3x 4b 2", codes(download("0", "/a", "/x", "/b")));
        assertEquals(3, server.getRequestCount());
        // Mode 1 stops at the failing /x, so /a is never requested and the count rises by one
        // only.
        assertEquals("1 3x 2", codes(download("1", "/x", "/a")));
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void aFailedSingleFileReportsStraightToTheCallbackAndEndsItsQueue() throws Exception {
        Page page = exec("downloadFile", "[[{url:'" + server.url("/x") + "',path:'x'}]]");
        // Waits for the start result, which carries queueId, and the error that follows it.
        long queueId = page.first(2).get(0).getJSONObject(1).getLong("queueId");
        assertEquals("[3,{\"code\":-1,\"message\":\"download fail,responseCode error: 404\"},true]",
                page.results.get(1).toString().replaceAll("\\{\"url[^}]*\\},", ""));
        // Polls up to 100 × 50 ms for the queue to leave the manager after its only file failed.
        for (int i = 0; MQueueManager.getQueue(queueId) != null; i++) {
            assertTrue("the queue is still running", i < 100);
            Thread.sleep(50);
        }
        // Interrupting a queue that has already ended answers "error", and no end code reaches the
        // download's callback.
        assertEquals("error", exec("interruptDownload", "[" + queueId + "]").results.get(0).getString(0));
        assertEquals(2, page.results.size());
    }

    @Test
    public void interruptDownloadStopsARunningQueue() throws Exception {
        JSONArray entries = new JSONArray("[{url:'" + server.url("/slow") + "',path:'s'},{url:'"
                + server.url("/a") + "',path:'a'}]");
        Page page = exec("downloadFile", "[" + entries + "]");
        // Waits by hand for the first result, using the same monitor sendPluginResult notifies.
        synchronized (page) {
            while (page.results.isEmpty()) {
                page.wait(100);
            }
        }
        long queueId = page.results.get(0).getJSONObject(1).getLong("queueId");
        // Blocks until the /slow request has reached the server, so the interrupt lands during its
        // three-second header delay.
        server.takeRequest();
        Page stop = exec("interruptDownload", "[" + queueId + "]");
        // The interrupt reports the position reached (0) and the queue size (2), and the
        // download's own callback still gets its end code.
        assertEquals("[{\"current\":0,\"size\":2},false]", stop.results.get(0).toString());
        assertTrue(join(page.done()).contains("[2,false]"));
        assertFalse(new File(dir, "a").exists());

        assertEquals("error", exec("interruptDownload", "[" + queueId + "]").results.get(0).getString(0));
    }
}
