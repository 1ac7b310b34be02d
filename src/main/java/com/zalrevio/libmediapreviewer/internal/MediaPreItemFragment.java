/*
 * Decides whether an item is a video before its real page is built. initViews sends an HTTP HEAD
 * request for the path through OkGo. convertResponse turns the response into a filename with
 * Utils. onSuccess asks MediaUtils.isVideo about that name and reports the answer through
 * Callback, and onError reports false. Utils takes the name from Content-Disposition or else from
 * the URL. It adds a suffix matched from Content-Type, falls back to a generated name and
 * URL-decodes the result.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.text.TextUtils;
import android.view.View;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.zalrevio.libmediapreviewer.R;
import com.zalrevio.libmediapreviewer.component.MediaUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MediaPreItemFragment extends MediaBaseItemFragment {
    /**
     * Gets true only when MediaUtils.isVideo accepts the derived filename. A failed request and a
     * non-video name both give false.
     */
    public interface Callback{
        void onTypeConfirmed(boolean isVideo);

    }
    /**
     * Checked before each call, so a fragment with no callback set just drops the result.
     */
    private Callback callback;
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_pre_item;
    }

    @Override
    protected void initViews(View view) {
        // tag(this) labels the request with this fragment so OkGo can find it by tag.
        OkGo.<String>head(getPath())
                .tag(this)
                .execute(new AbsCallback<String>() {
                    @Override
                    public String convertResponse(okhttp3.Response response) throws Throwable {
                        String filename = Utils.getFilename(response, getPath());
                        // A trailing ";" left by the header parsing is removed, as in "a.mp4;" to
                        // "a.mp4".
                        if(filename.endsWith(";")){
                            filename = filename.substring(0,filename.length() - 1);
                        }
                        return filename;
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<String> response) {
                        if(response != null && MediaUtils.isVideo(response.body())){
                            if(callback != null){
                                callback.onTypeConfirmed(true);
                            }
                        } else {
                            if(callback != null){
                                callback.onTypeConfirmed(false);
                            }
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        if(callback != null){
                            callback.onTypeConfirmed(false);
                        }
                    }
                });
    }




    /**
     * Holds only static helpers; its constructor is never used in the shown code.
     */
    private static class Utils{
        public Utils() {
        }
        /**
         * Maps document, archive and plain-text content types to suffixes. No video type is
         * listed, so wrapSuffix never adds a video suffix.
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
         * Example: with no Content-Disposition, the URL "h/files/report?id=3" and a Content-Type
         * of "application/pdf", the URL gives "report" and the suffix step makes it "report.pdf".
         * wrapSuffix returns null for an empty name, which leads to the "unknownfile_" name with
         * the current time. Decoding turns "%20" or "+" into a space. A malformed escape throws
         * IllegalArgumentException, and then the undecoded name is returned.
         */
        public static   String getFilename(okhttp3.Response response, String url){
            String filename = getHeaderFilenameByContentDisposition(response);
            filename = wrapSuffix(TextUtils.isEmpty(filename) ? getFilenameByUrl(url) : filename,response);
            if(TextUtils.isEmpty(filename)){
                filename = "unknownfile_"+System.currentTimeMillis();
            }
            try {
                return URLDecoder.decode(filename, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                return filename;
            }
        }

        private static   String getHeaderFilenameByContentDisposition(okhttp3.Response response){
            String headerFilename = response.header("Content-Disposition");
            if(headerFilename != null){
                // Quotes and spaces are removed first, so a quoted "a b.mp4" becomes ab.mp4.
                headerFilename = headerFilename.replaceAll("\"","");
                headerFilename = headerFilename.replaceAll(" ","");
                int index ;
                // 9 is the length of "filename=". Everything after its first match is returned, so
                // any later parameters stay attached.
                if( (index = headerFilename.indexOf("filename=")) != -1){
                    return headerFilename.substring(index + 9);
                }
                // 10 is the length of "filename*=". The 7-character UTF-8'' charset prefix is
                // dropped, and the percent-encoded rest is decoded later in getFilename.
                if((index = headerFilename.indexOf("filename*=")) != -1){
                    headerFilename = headerFilename.substring(index + 10);
                    if(headerFilename.startsWith("UTF-8''")){
                        headerFilename = headerFilename.substring(7);
                    }
                    return headerFilename;
                }
            }
            return null;
        }

        /**
         * The first segment holding "?" wins and is cut before it: "h/v/a.mp4?t=1" gives "a.mp4".
         * Without "?" the last segment is used, and split drops trailing empty strings, so "h/v/"
         * gives "v". A URL of only slashes splits to an empty array and gives null.
         */
        private static   String getFilenameByUrl(String url){
            String[] split = url.split("/");
            String fileName;
            int index;
            for (String s : split) {
                if(s.contains("?")){
                    if((index = s.indexOf("?")) != -1 ){
                        fileName = s.substring(0,index);
                        return fileName;
                    }
                }
            }
            if(split.length > 0) {
                fileName = split[split.length - 1];
                return fileName;
            }
            return null;
        }

        /**
         * A name counts as having a suffix if any listed suffix appears anywhere in it, so
         * "a.docx.mp4" is left as it is. Content types are matched by substring in HashMap order,
         * which is not fixed. A type that contains another key, such as a macro-enabled Excel
         * type, may therefore get either suffix.
         */
        private static   String wrapSuffix(String filename , okhttp3.Response response){
            if(TextUtils.isEmpty(filename)){
                return null;
            }
            boolean hasSuffix = false;
            for (String value : CONTENT_TYPE_AND_SUFFIXES.values()) {
                if(filename.contains(value)){
                    hasSuffix = true;
                    break;
                }
            }
            if(!hasSuffix){
                String contentType = response.header("Content-Type");
                if(contentType != null){
                    contentType = contentType.replaceAll("\"","");
                    for (Map.Entry<String, String> entry : CONTENT_TYPE_AND_SUFFIXES.entrySet()) {
                        if (contentType.contains(entry.getKey())){
                            filename += entry.getValue();
                            break;
                        }
                    }
                }
            }
            return filename;
        }
    }

}
