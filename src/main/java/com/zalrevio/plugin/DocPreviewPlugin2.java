/*
 * Opens a document or image, named by a local path or an http(s) URL, in another app through an
 * ACTION_VIEW intent. Remote files go through openRemote on Cordova's thread pool: a blocking HEAD
 * request yields a cache name built from the URL hash and a header- or URL-derived name. An
 * existing cached copy is opened directly; otherwise OkGo downloads the file into the external
 * cache, or the internal one when external is unavailable. openFile chooses a MIME type, launches
 * the viewer and records docFile, which onActivityResult later reports. Open results arrive as
 * successes: code 1 on open, 2 with the path on close, 3 with an error JSON.
 */
package com.zalrevio.plugin;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.request.base.Request;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.StrUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class DocPreviewPlugin2 extends BaseCordovaPlugin {

    /**
     * Last file handed to a viewer; it is set only after the intent is launched, so callbackClose
     * sends an empty string until a file has been opened.
     */
    private File docFile;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("open".equals(action)) {
            open(args, callback);
            return true;
        }
        return super.onExecute(action, args, callback);
    }

    private void open(JSONArray args, CallbackWrapper callback) {
        String path = args.optString(0);
        if (StrUtils.isEmpty(path)) {
            callbackError(callback, CallbackWrapper.PARAMS_ERROR, "path不能为空");
            return;
        }
        // Any path starting with "http", https included, is handled on the thread pool because
        // openRemote runs a blocking HEAD request.
        if (path.startsWith("http")) {
            cordova.getThreadPool().submit(() -> {
                openRemote(path, callback);
            });
        } else {
            //本地资源
            File file = new File(FileManager.getAbsolutePath(path));
            if (file.exists() && file.isFile()) {
                openFile(file, callback);
            } else {
                callbackError(callback, CallbackWrapper.PARAMS_ERROR, "文件不存在");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending HEAD and download requests carry this plugin as their tag, so destroying the
        // plugin cancels them.
        OkGo.getInstance().cancelTag(this);
        super.onDestroy();
    }

    private void callbackOpen(CallbackWrapper callback) {
        callback.keep(true).success(1, "open");
    }

    private void callbackClose(CallbackWrapper callback) {
        // The close event uses keep(false), while the open event uses keep(true); it carries the
        // file path, or an empty string if nothing was opened.
        callback.keep(false).success(2, docFile == null ? "" : docFile.getAbsolutePath());
    }

    private void callbackError(CallbackWrapper callback, int errorCode, String msg) {
        // Errors go through success with code 3 and an errorJSON payload rather than
        // callback.error, so they arrive on the same channel as the open and close events.
        callback.success(3, CallbackWrapper.errorJSON(errorCode, msg));
    }

    /**
     * Any exception on the HEAD path falls through to a second download whose name is not set in
     * advance; a non-success status is turned into such an exception on purpose. That fallback
     * never looks for a cached copy.
     */
    private void openRemote(String url, CallbackWrapper callback) {
        try {
            //尝试使用lzy获取文件信息，若有文件名则使用，不再请求返回体文件名
            try (Response response = OkGo.head(url).tag(this).execute()) {
                if (response.isSuccessful()) {
                    // The URL's hashCode prefix keeps files of the same name from different URLs
                    // apart; for example, a hash of -1234 and the name report.pdf give
                    // -1234_report.pdf, with the minus sign kept.
                    final String filename = String.format("%s_%s", url.hashCode(), Utils.getFilename(response, url));
                    String fixedFilename = filename;
                    // A header such as attachment;filename=a.pdf; leaves a trailing semicolon on
                    // the extracted name, and it is dropped here: a.pdf; becomes a.pdf.
                    if (filename.endsWith(";")) {
                        fixedFilename = filename.substring(0, filename.length() - 1);
                    }
                    File cachedFile;
                    if (cordova.getActivity().getExternalCacheDir() != null) {
                        cachedFile = new File(cordova.getActivity().getExternalCacheDir(), fixedFilename);
                    } else {
                        cachedFile = new File(cordova.getActivity().getCacheDir(), fixedFilename);
                    }
                    // A file already saved under this name is reused without downloading. This
                    // does not happen when the name fell back to unknownfile_ plus the current
                    // milliseconds, since that differs on each call.
                    if (cachedFile.exists() && cachedFile.isFile()) {
                        openFile(cachedFile, callback);
                    } else {
                        // The loading dialog is shown in onStart and hidden in onFinish.
                        FileCallback fileCallback = new FileCallback(cachedFile.getParent(), cachedFile.getName()) {
                            @Override
                            public void onStart(Request<File, ? extends Request> request) {
                                showLoadDialog();
                            }

                            @Override
                            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                                openFile(response.body(), callback);
                            }

                            @Override
                            public void onError(com.lzy.okgo.model.Response<File> response) {
                                callbackError(callback, CallbackWrapper.DEF_ERROR, Log.getStackTraceString(response.getException()));
                            }

                            @Override
                            public void onFinish() {
                                hideLoadDialog();
                            }
                        };
                        OkGo.<File>get(url)
                                .tag(this)
                                .execute(fileCallback);
                    }
                } else {
                    throw new Exception("head请求失败");
                }
            }
        } catch (Exception e) {
            final File docDir;
            if (null != cordova.getActivity().getExternalCacheDir()) {
                docDir = cordova.getActivity().getExternalCacheDir();
            } else {
                docDir = cordova.getActivity().getCacheDir();
            }
            // A null file name is passed, which leaves the saved name to the FileCallback; the
            // handlers match those of the cached-name download above.
            FileCallback fileCallback = new FileCallback(docDir.getAbsolutePath(), null) {
                @Override
                public void onStart(Request<File, ? extends Request> request) {
                    showLoadDialog();
                }

                @Override
                public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                    openFile(response.body(), callback);
                }

                @Override
                public void onError(com.lzy.okgo.model.Response<File> response) {
                    callbackError(callback, CallbackWrapper.DEF_ERROR, Log.getStackTraceString(response.getException()));
                }

                @Override
                public void onFinish() {
                    hideLoadDialog();
                }
            };
            OkGo.<File>get(url)
                    .tag(this)
                    .execute(fileCallback);
        }
    }

    /**
     * Matches suffixes on the lowercased absolute path, so REPORT.PDF matches .pdf; toLowerCase
     * uses the default locale, which is what the SuppressLint covers. Newer Office suffixes share
     * the older type, so .docx is sent as application/msword.
     */
    @SuppressLint("DefaultLocale")
    private void openFile(File file, CallbackWrapper callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String lowerCaseFileName = file.getAbsolutePath().toLowerCase();
        String mimeType;
        if (lowerCaseFileName.endsWith(".doc") || lowerCaseFileName.endsWith(".docx")) {
            mimeType = "application/msword";
        } else if (lowerCaseFileName.endsWith(".ppt") || lowerCaseFileName.endsWith(".pptx")) {
            mimeType = "application/vnd.ms-powerpoint";
        } else if (lowerCaseFileName.endsWith(".xls") || lowerCaseFileName.endsWith(".xlsx")) {
            mimeType = "application/vnd.ms-excel";
        } else if (lowerCaseFileName.endsWith(".pdf")) {
            mimeType = "application/pdf";
        } else if (lowerCaseFileName.endsWith(".txt")) {
            mimeType = "text/plain";
        } else {
            // Other suffixes are probed as a bitmap: inJustDecodeBounds reads only the dimensions
            // without allocating pixels, and a positive width and height mark the file as an
            // image.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                mimeType = "image/*";
            } else {
                // Unsupported files return before anything is launched, so docFile keeps its
                // previous value.
                callbackError(callback, CallbackWrapper.PARAMS_ERROR, "不支持的文件类型");
                return;
            }
        }
        Uri uri = FileManager.getUriForPath(activity, file.getAbsolutePath());
        intent.setDataAndType(uri, mimeType);
        // Passing this plugin makes Cordova route the viewer's return to onActivityResult, which
        // sends the close event.
        cordova.startActivityForResult(this, intent, 1);

        this.docFile = file;
        callbackOpen(callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The close event is sent for every request code and result code, including when the
        // viewer was cancelled.
        super.onActivityResult(requestCode, resultCode, intent);
        callbackClose(callback);
    }

    // region: Utils

    private static class Utils {

        /**
         * Prefers the Content-Disposition name, falls back to the URL name, and then appends a
         * Content-Type suffix if the name has none. Percent-decoding comes after that, and a
         * failed decode keeps the raw name. Only the text after the last / or \ is kept:
         * a%2F..%2Fb.pdf decodes to a/../b.pdf and becomes b.pdf. Empty, . and .. fall back to
         * unknownfile_ plus the current milliseconds.
         */
        public static String getFilename(Response response, String url) {
            String headerFilename = getHeaderFilenameByContentDisposition(response);
            String filename = wrapSuffix(TextUtils.isEmpty(headerFilename) ? getFilenameByUrl(url) : headerFilename, response);
            if (TextUtils.isEmpty(filename)) {
                filename = "unknownfile_" + System.currentTimeMillis();
            }
            try {
                filename = URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
            if (TextUtils.isEmpty(filename) || ".".equals(filename) || "..".equals(filename)) {
                filename = "unknownfile_" + System.currentTimeMillis();
            }
            return filename;
        }

        private static String getHeaderFilenameByContentDisposition(Response response) {
            String contentDisposition = response.header("Content-Disposition");
            if (contentDisposition != null) {
                // Quotes and spaces are removed everywhere, so attachment; filename="my file.pdf"
                // gives myfile.pdf, including the space inside the name.
                contentDisposition = contentDisposition.replaceAll("\"", "");
                contentDisposition = contentDisposition.replaceAll(" ", "");
                // The plain form wins, and 9 is the length of filename=. The text filename*= does
                // not contain filename=, so it is tried only when the plain form is absent; 10 is
                // its length, and 7 skips the UTF-8'' prefix, leaving the still-encoded name for
                // getFilename to decode.
                int index = contentDisposition.indexOf("filename=");
                if (index != -1) {
                    return contentDisposition.substring(index + 9);
                }
                index = contentDisposition.indexOf("filename*=");
                if (index != -1) {
                    String filename = contentDisposition.substring(index + 10);
                    return filename.startsWith("UTF-8''") ? filename.substring(7) : filename;
                }
            }
            return null;
        }

        private static String getFilenameByUrl(String url) {
            String filename = null;
            String[] splits = url.split("/");
            for (String split : splits) {
                if (split.contains("?")) {
                    int index = split.indexOf("?");
                    if (index != -1) {
                        filename = split.substring(0, index);
                        break;
                    }
                }
            }
            if (filename == null) {
                if (splits.length > 0) {
                    filename = splits[splits.length - 1];
                }
            }
            return filename;
        }

        /**
         * A HashMap's iteration order is unspecified, so when a Content-Type contains several
         * keys, the suffix appended depends on that order;
         * application/vnd.ms-excel.sheet.macroEnabled.12, for example, also contains
         * application/vnd.ms-excel.
         */
        private static final Map<String, String> CONTENT_TYPE_AND_SUFFIXES = new HashMap<String, String>() {
            {
                put("application/msword", ".doc");
                put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", ".docx");
                put("application/vnd.openxmlformats-officedocument.wordprocessingml.template", ".dotx");
                put("application/vnd.ms-word.document.macroEnabled.12", ".docm");
                put("application/vnd.ms-word.template.macroEnabled.12", ".dotm");
                put("application/vnd.ms-excel", ".xls");
                put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", ".xlsx");
                put("application/vnd.openxmlformats-officedocument.spreadsheetml.template", ".xltx");
                put("application/vnd.ms-excel.sheet.macroEnabled.12", ".xlsm");
                put("application/vnd.ms-excel.template.macroEnabled.12", ".xltm");
                put("application/vnd.ms-excel.addin.macroEnabled.12", ".xlam");
                put("application/vnd.ms-excel.sheet.binary.macroEnabled.12", ".xlsb");
                put("application/vnd.ms-powerpoint", ".ppt");
                put("application/vnd.openxmlformats-officedocument.presentationml.presentation", ".pptx");
                put("application/vnd.openxmlformats-officedocument.presentationml.template", ".potx");
                put("application/vnd.openxmlformats-officedocument.presentationml.slideshow", ".ppsx");
                put("application/vnd.ms-powerpoint.addin.macroEnabled.12", ".ppam");
                put("application/vnd.ms-powerpoint.presentation.macroEnabled.12", ".pptm");
                put("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", ".ppsm");
                put("application/zip", ".zip");
                put("application/x-tar", ".tar");
                put("application/pdf", ".pdf");
                put("text/plain", ".txt");
            }
        };

        /**
         * Returns null for a null or empty name. The suffix test is a substring match anywhere in
         * the name, so report.docx passes through .doc and a.pdf.bak through .pdf. Only names
         * containing none of the suffixes get one: download with Content-Type application/pdf
         * becomes download.pdf.
         */
        private static String wrapSuffix(String filename, Response response) {
            if (TextUtils.isEmpty(filename)) {
                return null;
            }
            boolean containSuffix = false;
            for (String suffix : CONTENT_TYPE_AND_SUFFIXES.values()) {
                if (filename.contains(suffix)) {
                    containSuffix = true;
                    break;
                }
            }
            if (!containSuffix) {
                String contentType = response.header("Content-Type");
                if (contentType != null) {
                    contentType = contentType.replaceAll("\"", "");
                    for (Map.Entry<String, String> entry : CONTENT_TYPE_AND_SUFFIXES.entrySet()) {
                        if (contentType.contains(entry.getKey())) {
                            filename += entry.getValue();
                            break;
                        }
                    }
                }
            }
            return filename;
        }

    }

    // endregion

}
