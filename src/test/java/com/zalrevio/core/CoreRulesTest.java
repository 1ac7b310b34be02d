/*
 * Checks two core rules under Robolectric. The first is the PluginResult shapes that
 * CallbackWrapper sends through a CallbackContext. The second is how FileManager turns relative,
 * file-URL and absolute paths into absolute paths and content URIs.
 */
package com.zalrevio.core;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /** Each result as "status keep message", a multipart one as its parts' messages. */
    private static String shape(PluginResult result) {
        // A multipart result starts with an empty message; its parts' messages are joined with
        // '|'. For example, the parts 2 and "a" give 2|"a".
        StringBuilder message = new StringBuilder(result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART ? "" : result.getMessage());
        for (int i = 0; result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART && i < result.getMultipartMessagesSize(); i++) {
            message.append(i == 0 ? "" : "|").append(result.getMultipartMessage(i).getMessage());
        }
        // The status number is an ordinal of PluginResult.Status, so its name is read back by
        // index.
        return PluginResult.Status.values()[result.getStatus()] + " " + result.getKeepCallback() + " " + message;
    }

    @Test
    public void callbackWrapperSendsTheContractShapes() {
        List<String> sent = new ArrayList<>();
        // The overridden sendPluginResult records each result instead of passing it on, so no web
        // view is needed.
        CallbackWrapper callback = new CallbackWrapper(new CallbackContext("Svc1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                sent.add(shape(result));
            }
        });
        // keep(true) holds for the next calls too: success(4, 5L) and paramsError are still sent
        // with keep true, until keep(false) turns it off for defError and error.
        callback.keep(true).success(2, "a", 3, new JSONObject(), true);
        callback.success(4, 5L);
        // paramsError sends code 1001 with the given text, while defError sends -1 with the
        // exception's message, and error() with no argument sends -1 with an empty message.
        callback.paramsError("p");
        callback.keep(false).defError(new IllegalStateException("boom"));
        callback.error();
        assertEquals(List.of(
                "OK true 2|\"a\"|3|{}|true",
                "OK true 4|5",
                "ERROR true {\"code\":1001,\"message\":\"p\"}",
                "ERROR false {\"code\":-1,\"message\":\"boom\"}",
                "ERROR false {\"code\":-1,\"message\":\"\"}"), sent);
    }

    @Test
    public void absolutePathTakesRelativeFileUrlAndAbsoluteForms() {
        File files = APPContext.get().getFilesDir();
        // A relative path resolves under the files folder; a file URL loses its scheme and is
        // URL-decoded, so %20 becomes a space; an empty path stays empty.
        assertEquals(new File(files, "ads/a.png").getAbsolutePath(), FileManager.getAbsolutePath("ads/a.png"));
        assertEquals("/sdcard/a b.pdf", FileManager.getAbsolutePath("file:///sdcard/a%20b.pdf"));
        assertEquals("/data/x.txt", FileManager.getAbsolutePath("/data/x.txt"));
        assertEquals("", FileManager.getAbsolutePath(""));
        Uri uri = FileManager.getUriForPath(APPContext.get(), new File(files, "doc.pdf").getAbsolutePath());
        // A path in the files folder maps under the fileprovider authority with a "files" segment
        // before the name.
        assertEquals("content://com.zalrevio.yunke.marketing.fileprovider/files/doc.pdf", uri.toString());
    }
}
