package com.zalrevio.core.util;

import com.zalrevio.core.utils.FileManager;

import java.io.File;

public class FileUtils {

    /**
     * A path relative to the app's files folder, a file:// URL or an absolute path, made absolute.
     */
    public static String getAbsolutePath(String path) {
        return FileManager.getAbsolutePath(path);
    }

    public static boolean isExistFile(String path) {
        return new File(path).isFile();
    }
}
