/*
 * Drives AliOSSPlugin's transfer, head and presign actions against a local OSS and STS server that
 * runs as a Python process for the whole class. Each test calls the plugin the way cordova.exec
 * does, collects every result until one no longer keeps the callback, and compares them as JSON
 * arrays. Uploaded and downloaded bytes are checked against the server's data folder and the
 * activity's files folder. Transfer actions report events tagged 1 (start), 2 (progress), 4
 * (error), 5 (item done) and 3 (finish).
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AliOSSPlugin on the running MainActivity, against the OSS + STS stand-in in stubs/oss-server. */
@RunWith(RobolectricTestRunner.class)
public class AliOSSPluginTest {

    /**
     * Each event begins with the status ordinal, so OK shows as 1 in the expected strings below.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private static final String BUCKET = "demo-bucket";

    /**
     * This is the server's data folder: objects are kept at BUCKET/key, and their headers at
     * .meta/BUCKET/key.json, as stored and acl read them.
     */
    @ClassRule
    public static final TemporaryFolder store = new TemporaryFolder();
    private static Process server;
    private static String endPoint;
    private static final OkHttpClient http = new OkHttpClient();

    private CordovaPlugin plugin;
    private File files;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the server's stderr goes to a log file under
        // target.
        server = new ProcessBuilder("python3", "stubs/oss-server/oss_server.py", "--port", "0",
                "--dir", store.getRoot().getPath()).redirectError(new File("target/oss-server.log")).start();
        // The first line the server prints ends with its host:port after the last space, and that
        // becomes the http endpoint every request uses.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        endPoint = "http://" + line.substring(line.lastIndexOf(' ') + 1);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh page and plugin, and its own activity files folder, which
        // relative objectLocalPath values resolve against.
        PageCalls page = new PageCalls();
        plugin = page.plugin("AliOSSPlugin");
        files = page.activity.getFilesDir();
    }

    @Test
    public void putObjectUploadsInPartsWithByteProgress() throws Exception {
        byte[] data = write("up.bin", 600_000);
        JSONObject object = object("put/up.bin").put("objectLocalPath", "up.bin").put("acl", "public-read");

        // The second argument carries options, here a request timeout of 20.
        List<JSONArray> events = exec("putObject", object, new JSONObject().put("requestTimeout", 20));

        assertEquals("[1,1,\"onStart\"]", events.get(0).toString());
        // The event before finish is the last progress event: [1, 2, object, sent, total]. Both
        // counts are 600000, so the whole file went up.
        JSONArray lastProgress = events.get(events.size() - 2);
        assertEquals(2, lastProgress.getInt(1));
        assertEquals(object.toString(), lastProgress.getJSONObject(2).toString());
        assertEquals(600_000, lastProgress.getLong(3));
        assertEquals(600_000, lastProgress.getLong(4));
        assertEquals("[1,3,\"onFinish\"]", events.get(events.size() - 1).toString());
        assertArrayEquals(data, stored("put/up.bin"));
        assertEquals("public-read", acl("put/up.bin"));
    }

    @Test
    public void getObjectResumesAShorterFileInChunks() throws Exception {
        byte[] data = seed("get/big.bin", 10_000);
        File local = new File(files, "down/big.bin");
        local.getParentFile().mkdirs();
        // The local file already holds the first 1000 bytes. With the checkpoint on and a chunk of
        // 2000, the download resumes at byte 1000 and stops at 3000 of 10000.
        Files.write(local.toPath(), Arrays.copyOf(data, 1000));
        JSONObject object = object("get/big.bin").put("objectLocalPath", "down/big.bin")
                .put("enableCheckPoint", true).put("downloadLength", 2000);

        List<JSONArray> events = exec("getObject", object);
        JSONArray lastProgress = events.get(events.size() - 2);
        assertEquals(3000, lastProgress.getLong(3));
        assertEquals(10_000, lastProgress.getLong(4));
        assertArrayEquals(Arrays.copyOf(data, 3000), Files.readAllBytes(local.toPath()));

        // Without a chunk size it reads to the end; a file already whole is fetched again, not appended.
        object.remove("downloadLength");
        exec("getObject", object);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
        exec("getObject", object);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void putObjectsSendsProgressPerItemAndErrorsForBadItems() throws Exception {
        byte[] first = write("a.txt", 100);
        byte[] second = write("b.txt", 200);
        JSONObject a = item("batch/a.txt", "a.txt").put("acl", "private");
        JSONObject b = item("batch/b.txt", new File(files, "b.txt").getAbsolutePath());
        // This item has no objectKey. It yields an error event carrying the item itself, and the
        // batch still goes on to finish.
        JSONObject bad = new JSONObject().put("bucket", BUCKET).put("objectLocalPath", "a.txt");

        List<JSONArray> events = exec("putObjects", batch(a, b, bad));

        // Progress and done events end with the item's 1-based position and the batch size, so a
        // is 1 of 3 and b is 2 of 3; the bad item gets neither.
        assertEquals(Arrays.asList("[1,1,\"onStart\"]",
                "[1,2," + a + ",1,3]", "[1,5," + a + ",1,3]",
                "[1,2," + b + ",2,3]", "[1,5," + b + ",2,3]",
                "[1,4," + bad + ",{\"code\":-1,\"message\":\"参数错误\"}]",
                "[1,3,\"onFinish\"]"), strings(events));
        assertArrayEquals(first, stored("batch/a.txt"));
        assertArrayEquals(second, stored("batch/b.txt"));
        assertEquals("private", acl("batch/a.txt"));
    }

    @Test
    public void getObjectsDownloadsEachItemAndReportsAMissingObject() throws Exception {
        byte[] data = seed("batch/c.bin", 5000);
        JSONObject c = item("batch/c.bin", "got/c.bin");
        JSONObject missing = item("batch/none.bin", "got/none.bin");

        // The missing object comes first, so the five events are start, its error, c's progress,
        // c's done and finish; c is 2 of 2.
        List<JSONArray> events = exec("getObjects", batch(missing, c));

        assertEquals(5, events.size());
        JSONArray error = events.get(1);
        assertEquals(4, error.getInt(1));
        assertEquals(missing.toString(), error.getJSONObject(2).toString());
        // The server's 404 status and message are passed through as the error's code and message.
        assertEquals("{\"code\":404,\"message\":\"The specified key does not exist.\"}", error.getString(3));
        assertEquals("[1,2," + c + ",2,2]", events.get(2).toString());
        assertEquals("[1,5," + c + ",2,2]", events.get(3).toString());
        assertArrayEquals(data, Files.readAllBytes(new File(files, "got/c.bin").toPath()));
    }

    @Test
    public void headObjectAnswersTheObjectsHeaders() throws Exception {
        seed("head/h.bin", 1234);

        // headObject keeps no callback, so there is a single result: [OK, headers object].
        List<JSONArray> events = exec("headObject", object("head/h.bin"));

        assertEquals(1, events.size());
        JSONObject headers = events.get(0).getJSONObject(1);
        assertEquals(OK, events.get(0).getInt(0));
        assertEquals(1234, headers.getLong("Content-Length"));
        assertTrue(headers.has("ETag"));
    }

    @Test
    public void getPresignedUrlGivesAUrlThatFetchesTheObject() throws Exception {
        byte[] data = seed("sign/s.bin", 300);

        List<JSONArray> events = exec("getPresignedUrl", object("sign/s.bin").put("expires", 60));

        String url = events.get(0).getString(1);
        // The URL is the object's address on the endpoint with a query that includes Expires.
        // Fetching it without credentials returns the data, so the server accepted its signature.
        assertTrue(url, url.startsWith(endPoint + "/" + BUCKET + "/sign/s.bin?") && url.contains("Expires="));
        assertArrayEquals(data, http.newCall(new Request.Builder().url(url).build()).execute().body().bytes());
    }

    @Test
    public void transfersReportBadCallsAsErrorEventsBetweenStartAndFinish() throws Exception {
        String paramsError = "{\"code\":-1,\"message\":\"参数错误\"}";
        // With no arguments at all, the error event echoes an empty argument array between start
        // and finish.
        assertEquals(Arrays.asList("[1,1,\"onStart\"]", "[1,4,[]," + paramsError + "]", "[1,3,\"onFinish\"]"),
                strings(exec("putObject")));
        JSONObject noData = new JSONObject().put("endPoint", endPoint).put("federationAuthUrl", endPoint + "/sts");
        // A batch without data fails before any item runs; the error echoes the whole argument
        // array, [noData].
        assertEquals("[1,4,[" + noData + "]," + paramsError + "]", exec("getObjects", noData).get(1).toString());

        JSONObject noFile = object("x/none.bin").put("objectLocalPath", "none.bin");
        assertEquals("[1,4,[" + noFile + "],{\"code\":-1,\"message\":\"文件不存在\"}]",
                exec("putObject", noFile).get(1).toString());

        write("sts.bin", 10);
        JSONObject badSts = object("x/sts.bin").put("objectLocalPath", "sts.bin")
                .put("federationAuthUrl", endPoint + "/no-sts-here");
        // When the STS address answers 400, its status and reason become the error, for single and
        // batch uploads alike.
        assertEquals("[1,4,[" + badSts + "],{\"code\":400,\"message\":\"Bad Request\"}]",
                exec("putObject", badSts).get(1).toString());
        JSONObject badStsBatch = batch(item("x/sts.bin", "sts.bin")).put("federationAuthUrl", endPoint + "/no-sts-here");
        assertEquals("[1,4,[" + badStsBatch + "],{\"code\":400,\"message\":\"Bad Request\"}]",
                exec("putObjects", badStsBatch).get(1).toString());

        JSONObject missing = object("x/none.bin").put("objectLocalPath", "none.bin");
        // A server-side failure during getObject echoes the object alone, not the argument array,
        // with code 404.
        JSONArray notFound = exec("getObject", missing).get(1);
        assertEquals(missing.toString(), notFound.getJSONObject(2).toString());
        assertEquals(404, notFound.getJSONObject(3).getInt("code"));
    }

    @Test
    public void headAndPresignAnswerBadCallsWithOneError() throws Exception {
        JSONObject noKey = new JSONObject().put("endPoint", endPoint).put("bucket", BUCKET);
        // These actions send no start or finish events: a bad call gets one ERROR result carrying
        // the parameter error.
        assertEquals("[[" + ERROR + ",{\"code\":-1,\"message\":\"参数错误\"}]]", exec("headObject", noKey).toString());
        assertEquals("[[" + ERROR + ",{\"code\":-1,\"message\":\"参数错误\"}]]",
                exec("getPresignedUrl", noKey).toString());
        assertEquals("[[" + ERROR + ",{\"code\":400,\"message\":\"Bad Request\"}]]",
                exec("headObject", object("x").put("federationAuthUrl", endPoint + "/no-sts-here")).toString());
        JSONArray missing = exec("headObject", object("head/none.bin")).get(0);
        assertEquals(ERROR, missing.getInt(0));
        // For headObject, a missing object comes back as code -1, not the 404 that getObject
        // reports.
        assertEquals(-1, missing.getJSONObject(1).getInt("code"));
    }

    /** Calls the plugin as the page's cordova.exec does; each result until the last as [status, parts...]. */
    private List<JSONArray> exec(String action, Object... args) throws Exception {
        // A blocking queue is used because transfer results may arrive from other threads, while
        // the test thread waits on them in order.
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext context = new CallbackContext("AliOSSPlugin1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // execute must return true, meaning the plugin took the action.
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), context));
        List<JSONArray> events = new ArrayList<>();
        PluginResult result;
        do {
            // Each wait is capped at 60 seconds; a missing result fails the test instead of
            // hanging it.
            result = results.poll(60, TimeUnit.SECONDS);
            assertNotNull(action + " gave no last result", result);
            // Messages are already JSON text, so the status and each part are joined and parsed.
            // For example, status 1 with parts 1 and "onStart" gives [1,1,"onStart"].
            StringBuilder json = new StringBuilder("[").append(result.getStatus());
            if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
                for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                    json.append(',').append(result.getMultipartMessage(i).getMessage());
                }
            } else {
                json.append(',').append(result.getMessage());
            }
            events.add(new JSONArray(json.append(']').toString()));
        } while (result.getKeepCallback());
        return events;
    }

    private static List<String> strings(List<JSONArray> events) {
        List<String> out = new ArrayList<>();
        for (JSONArray event : events) out.add(event.toString());
        return out;
    }

    private static JSONObject object(String key) throws Exception {
        return new JSONObject().put("endPoint", endPoint).put("federationAuthUrl", endPoint + "/sts")
                .put("bucket", BUCKET).put("objectKey", key);
    }

    private static JSONObject item(String key, String localPath) throws Exception {
        return new JSONObject().put("bucket", BUCKET).put("objectKey", key).put("objectLocalPath", localPath);
    }

    private static JSONObject batch(JSONObject... items) throws Exception {
        return new JSONObject().put("endPoint", endPoint).put("federationAuthUrl", endPoint + "/sts")
                .put("data", new JSONArray(Arrays.asList(items)));
    }

    private byte[] write(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so a given size always yields the same bytes; the
        // returned array is what the checks compare against.
        new Random(size).nextBytes(data);
        Files.write(new File(files, name).toPath(), data);
        return data;
    }

    /** Puts an object on the stand-in over plain HTTP. */
    private static byte[] seed(String key, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        // The object is uploaded with a plain PUT straight to endpoint/bucket/key, without the
        // plugin or STS, so tests can download it.
        http.newCall(new Request.Builder().url(endPoint + "/" + BUCKET + "/" + key)
                .put(RequestBody.create(MediaType.get("application/octet-stream"), data)).build()).execute().close();
        return data;
    }

    /** The ACL the stand-in stored with the object, from its x-oss-object-acl header. */
    private static String acl(String key) throws Exception {
        // The server writes each object's request headers into a JSON file beside the data folder.
        File meta = new File(store.getRoot(), ".meta/" + BUCKET + "/" + key + ".json");
        return new JSONObject(new String(Files.readAllBytes(meta.toPath()))).optString("x-oss-object-acl");
    }

    private static byte[] stored(String key) throws Exception {
        return Files.readAllBytes(new File(store.getRoot(), BUCKET + "/" + key).toPath());
    }
}
