package com.zalrevio.core.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zalrevio.core.APPContext;

import java.io.File;

public final class FileManager {

    private FileManager() {
    }

    /**
     * A path relative to the app's files folder, a file:// URL or an absolute path, as an
     * absolute path; empty stays empty.
     */
    public static String getAbsolutePath(String path) {
        if (StrUtils.isEmpty(path)) return "";
        if (path.startsWith("file://")) return Uri.parse(path).getPath();
        if (path.startsWith("/")) return path;
        return new File(APPContext.get().getFilesDir(), path).getAbsolutePath();
    }

    /** A content URI for the file, through the FileProvider the manifest declares. */
    public static Uri getUriForPath(Context context, String path) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }
}
