/*
 * Bridges script actions to a full-screen media previewer and to a menu dialog shown over it.
 * "open" first asks for media-read permission (image and video permissions from Android 13 on,
 * external storage before). It then turns the URL array and options into a MediaPreviewerFragment,
 * shows it on the UI thread, and installs a MediaCallback that relays previewer events through the
 * stored open callback as numbered codes: 0 open, 1 error, 2 close, 3 save, 4 page turn, 5 button.
 * A non-null fragment marks the previewer as open, and only onClose clears it. "replace",
 * "showDialog" and "close" act on that open fragment.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.os.Build;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.libmediapreviewer.MediaBean;
import com.zalrevio.libmediapreviewer.MediaCallback;
import com.zalrevio.libmediapreviewer.MediaOptions;
import com.zalrevio.libmediapreviewer.MediaPreviewerFragment;
import com.zalrevio.libmediapreviewer.internal.MediaBaseFragment;
import com.zalrevio.libmediapreviewer.internal.MediaVideoItemFragment;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMediaPreviewer extends BaseCordovaPlugin {
    private CallbackWrapper baseCallback;
    private CallbackWrapper replaceCallback;
    private MediaPreviewerFragment fragment;
    private QMUIDialog qmuiDialog;

    /**
     * Set by resume and pause so that "close" is ignored while the activity is in the background.
     */
    private boolean isFront = true;

    /**
     * Result codes for the showDialog callback: 0 dialog shown, 1 item chosen, 2 dialog cancelled,
     * 3 request rejected.
     */
    private static final int OPEN_DIALOG_SUCCESS = 0;
    private static final int CLICK_DIALOG = 1;
    private static final int CANCEL_DIALOG = 2;
    private static final int ERROR_DIALOG = 3;

    @Override
    public boolean onExecute(String action, final JSONArray args, final CallbackWrapper callbackContext) throws JSONException {
        switch (action) {
            case "open":
                String[] permission;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                } else {
                    permission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                }

                // open runs only from the granted callback, so args and callbackContext are held
                // until permission is given.
                requestPermission(callbackContext, new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        open(args, callbackContext);
                    }
                }, permission);
                return true;
            case "replace":
                replace(args, callbackContext);
                return true;
            case "close":
                close(callbackContext);
                return true;
            case "showDialog":
                showDialog(args, callbackContext);
                return true;
        }
        return false;
    }

    @Override
    public Object onMessage(String id, Object data) {
        if ("onBackPressed".equals(id)) {
            return onBackPressed();
        }
        return null;
    }

    private boolean onBackPressed() {
        // False when no previewer is open; otherwise the result of the fragment's dismiss.
        return fragment != null && fragment.dismiss();
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        isFront = true;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        isFront = false;
    }

    private void open(final JSONArray args, final CallbackWrapper baseCallback) {
        // A second open while one previewer is up is answered with code 1 and an error, leaving
        // the first previewer and its callback in place.
        if (fragment != null) {
            baseCallback.keep(true).success(1, CallbackWrapper.DEF_ERROR, "不能重复打开");
            return;
        }

        // Must be stored before getPathList, because that method reports bad input through this
        // field rather than through a parameter.
        this.baseCallback = baseCallback;

        List<MediaBean> list = getPathList(args);
        // getPathList has already answered the caller, so nothing is shown.
        if (list.isEmpty()) {
            return;
        }

        JSONObject jsonObject = args.optJSONObject(1);
        // A missing options object is parsed as an empty JSON object, so MediaOptions then gets no
        // values from the caller.
        MediaOptions options = GsonInit.fromJson(jsonObject == null ? new JSONObject() : jsonObject, MediaOptions.class);

        fragment = MediaPreviewerFragment.newInstance(list, options);

        runOnUiThread(() -> fragment.show(activity));
        // Registered through a static setter on MediaBaseFragment so previewer events reach this
        // instance's baseCallback and replaceCallback fields.
        setMediaCallback();
    }

    private void replace(final JSONArray args, final CallbackWrapper callbackContext) {
        // Without an open previewer the request is dropped with no reply.
        if (fragment == null) {
            return;
        }

        // Kept so onReplaceSuccess and onReplaceError can answer this request; a later replace
        // overwrites it.
        this.replaceCallback = callbackContext;

        // args is handed to the fragment unparsed.
        runOnUiThread(() -> fragment.setNewImagePath(args));
    }

    private void showDialog(final JSONArray args, final CallbackWrapper callbackContext) {
        if (fragment == null) {
            callbackContext.success(ERROR_DIALOG, CallbackWrapper.errorJSON(CallbackWrapper.DEF_ERROR, "请先打开图片浏览界面"));
            return;
        }

        // Only one menu dialog at a time; a second request gets code 3 while the first stays open.
        if (qmuiDialog != null && qmuiDialog.isShowing()) {
            callbackContext.success(ERROR_DIALOG, CallbackWrapper.errorJSON(CallbackWrapper.DEF_ERROR, "已经打开弹框"));
            return;
        }

        String[] items = null;
        // If args[0] is missing or not an array, items stays null and is reported below as a
        // parameter error; non-string entries are taken in string form.
        try {
            JSONArray array = args.getJSONArray(0);
            items = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                items[i] = array.optString(i, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (items == null || items.length <= 0) {
            callbackContext.success(ERROR_DIALOG, CallbackWrapper.errorJSON(CallbackWrapper.PARAMS_ERROR, "请传入数组参数"));
            return;
        }

        qmuiDialog = new QMUIDialog.MenuDialogBuilder(activity).
                addItems(items, (dialog, which) -> {
                    callbackContext.success(CLICK_DIALOG, which);
                    dialog.dismiss();
                }).
                show();

        // Cancelling, as with back or an outside touch, sends code 2 instead of an item index.
        qmuiDialog.setOnCancelListener(dialog -> {
            callbackContext.success(CANCEL_DIALOG, "");
        });

        // Sent last with keep(true) so the same callback can still deliver the later click or
        // cancel result.
        callbackContext.keep(true).success(OPEN_DIALOG_SUCCESS, "");
    }

    private void close(final CallbackWrapper callbackContext) {
        // In the background the request returns without replying to callbackContext.
        if (!isFront) { //当前页面不在前台
            return;
        }
        // Clears the static video play-mode listener, then dismisses the previewer through the
        // same path as a back press.
        MediaVideoItemFragment.setVideoPlayModeCallback(null);
        onBackPressed();
        callbackContext.success();
    }

    private List<MediaBean> getPathList(JSONArray args) {
        // Each entry is either a plain URL string or an object with "url" and optional
        // "description", and entries with empty URLs are skipped. For example, ["a.jpg",
        // {"url":""}, {"url":"b.mp4","description":"x"}] yields two beans, (a.jpg, "") and (b.mp4,
        // x).
        JSONArray imagePaths = args.optJSONArray(0);
        if (imagePaths == null || imagePaths.length() == 0) {
            baseCallback.paramsError( "mediaUrls 不能为空");
            return Collections.emptyList();
        }
        List<MediaBean> list = new ArrayList<>();

        for (int i = 0; i < imagePaths.length(); i++) {
            JSONObject object = imagePaths.optJSONObject(i);
            if (object == null) {
                String url = imagePaths.optString(i);
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                list.add(new MediaBean(url, ""));
            } else {
                String url = object.optString("url");
                if (TextUtils.isEmpty(url)){
                    continue;
                }
                list.add(new MediaBean(url, object.optString("description")));
            }
        }

        // Non-empty input whose URLs were all empty gets code 1 with PARAMS_ERROR instead of
        // paramsError.
        if (list.isEmpty()) {
            baseCallback.success(1, CallbackWrapper.PARAMS_ERROR, "mediaUrls is empty");
            return Collections.emptyList();
        }
        return list;
    }

    private void close() {
        // keep(false) makes code 2 the last result on the open callback. Clearing fragment
        // afterwards lets a new open proceed.
        baseCallback.keep(false).success(2, "close");
        if (qmuiDialog != null && qmuiDialog.isShowing()) {
            qmuiDialog.dismiss();
        }
        fragment = null;
    }

    private void setMediaCallback() {
        // Each relay checks baseCallback for null and keeps it open. Replace results go to
        // replaceCallback instead.
        MediaBaseFragment.setMediaCallback(new MediaCallback() {
            @Override
            public void onOpen() {
                if (baseCallback != null) {
                    baseCallback.keep(true).success(0, "open success");
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (baseCallback != null) {
                    // Only the numeric code is sent on; errorMessage is not forwarded.
                    baseCallback.keep(true).success(1, errorCode);
                }
            }

            @Override
            public void onClose() {
                close();
            }

            @Override
            public void onSave(String path) {
                if (baseCallback != null) {
                    baseCallback.keep(true).success(3, path);
                }
            }

            @Override
            public void onTurnPages(int position) {
                if (baseCallback != null) {
                    baseCallback.keep(true).success(4, position);
                }
            }

            @Override
            public void onBtnClick(String btnCaption) {
                if (baseCallback != null) {
                    baseCallback.keep(true).success(5, btnCaption);
                }
            }

            @Override
            public void onReplaceSuccess() {
                if (replaceCallback != null) {
                    replaceCallback.success("替换成功");
                }
            }

            @Override
            public void onReplaceError(int code, String errorMessage) {
                if (replaceCallback != null) {
                    replaceCallback.error(code, errorMessage);
                }
            }
        });
    }
}
