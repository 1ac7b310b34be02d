// A small stand-in for OkGo's utils.IOUtils (see com.lzy.okgo.OkGo).
package com.lzy.okgo.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class IOUtils {

    public static void createFolder(String path) {
        createFolder(new File(path));
    }

    public static void createFolder(File folder) {
        folder.mkdirs();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
