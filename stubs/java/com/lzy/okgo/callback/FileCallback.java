// A small stand-in for OkGo's FileCallback (see com.lzy.okgo.OkGo): saves the response body as
// destFileDir/destFileName; a null name is taken from Content-Disposition, else the URL.
package com.lzy.okgo.callback;

import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class FileCallback extends AbsCallback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        String name = destFileName;
        String disposition = response.header("Content-Disposition");
        if (name == null && disposition != null && disposition.contains("filename=")) {
            name = disposition.substring(disposition.indexOf("filename=") + 9).replaceAll("[\";]", "").trim();
        }
        if (name == null || name.isEmpty()) {
            List<String> segments = response.request().url().pathSegments();
            name = segments.get(segments.size() - 1);
        }
        name = new File(name).getName();
        if (name.isEmpty()) name = "unknownfile_" + System.currentTimeMillis();
        IOUtils.createFolder(destFileDir);
        File file = new File(destFileDir, name);
        // The body is copied with no progress reports, unlike OkGo, whose FileCallback reports
        // download progress through downloadProgress while it writes.
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }
}
