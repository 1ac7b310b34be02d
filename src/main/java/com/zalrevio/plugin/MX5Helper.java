/*
 * Cordova plugin for the X5 web engine. It requests the permissions the TBS initializer needs and
 * initializes it once they are granted, reports from stored preferences whether X5 is installed
 * and enabled, and saves the enable flag. The flag takes effect only after a restart, so
 * useX5Engine can show a dialog whose confirm button ends the process.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.tbslib.TbsInitializer;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class MX5Helper extends BaseCordovaPlugin {

    private AppPrefs appPrefs;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Preferences read by the status actions and written by useX5Engine; they are loaded once
        // per plugin instance.
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
    }

    @Override
    protected boolean onExecute(String actionName, JSONArray args, CallbackWrapper wrapper) throws JSONException {
        switch (actionName) {
            case "requestPermission":
                // Runs on the UI thread. Only a grant initializes TBS and reports success; denial
                // and cancellation both report an error without detail.
                cordova.getActivity().runOnUiThread(() -> requestPermission(new PermissionRequester.Callback() {
                    @Override
                    public void granted() {
                        TbsInitializer.getInstance().init(activity.getApplication());
                        wrapper.success();
                    }

                    @Override
                    public void denied(String[] permissions) {
                        wrapper.error();
                    }

                    @Override
                    public void cancel(String[] permissions) {
                        wrapper.error();
                    }
                }, TbsInitializer.MUST_PERMISSIONS));

                break;

            case "isX5Install":
                // Reported as 1 or 0 rather than a boolean.
                wrapper.success(appPrefs.isX5Install() ? 1 : 0);
                break;

            case "isX5Open":
                wrapper.success(appPrefs.isUseX5Engine() ? 1 : 0);
                break;

            case "useX5Engine":
                // Both flags default to true, so a call without arguments enables X5 and shows the
                // dialog, while [false, false] disables it silently.
                boolean open = args.optBoolean(0, true);
                boolean isOpenDialog = args.optBoolean(1, true);
                appPrefs.setUseX5Engine(open);
                String message = String.format("%sX5内核，需重启APP后生效", open ? "已启用" : "已关闭");
                if (isOpenDialog) {
                    new QMUIDialog.MessageDialogBuilder(activity).setMessage(message).addAction("取消", (dialog, index) -> dialog.dismiss()).addAction("确定", (dialog, index) -> {
                        // Kills the process and then exits. The success below has already been
                        // sent, because show returns without waiting for the user.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }).show();
                }
                wrapper.success(message);
                break;
        }
        // Unlike the other plugins, this returns true for any action name, including ones the
        // switch does not handle.
        return true;
    }
}
