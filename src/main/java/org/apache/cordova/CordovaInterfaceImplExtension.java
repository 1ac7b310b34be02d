/*
 * Wraps Cordova's runtime-permission requests so each one first looks up explanatory text for the
 * requested permissions in a JSON asset and the string resources. A permission asked for the first
 * time, or one the system flags for rationale, gets a top-of-screen tip shown alongside the system
 * prompt. A previously seen, ungranted permission with no rationale is answered to the plugin at
 * once and a dialog offering the app settings is shown instead. While either dialog is open,
 * further requests are stacked and replayed one at a time, most recent first.
 */
package org.apache.cordova;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CordovaInterfaceImplExtension extends CordovaInterfaceImpl {

    /**
     * Non-null while the rationale tip is shown during a system request; cleared in
     * onRequestPermissionResult.
     */
    private volatile PermissionDialog permissionDialog ;
    /**
     * Non-null from the moment the denied dialog is built until one of its buttons or a cancel
     * runs nextWaitRequestTasks; while set, new requests are queued.
     */
    private AlertDialog alertDialog ;
    /**
     * Parsed once and shared by every instance; if the asset cannot be read it stays null and the
     * load is retried on the next lookup.
     */
    private static volatile JSONObject descriptionJson ;
    /**
     * Requests that arrived while a dialog was open; a stack, so the latest one is replayed first.
     */
    private final Stack<RequestTask>   waitRequestTasks = new Stack<>() ;

    public CordovaInterfaceImplExtension(AppCompatActivity activity ){
        super(activity);
    }

    /**
     * Sorts the ungranted permissions into texts to explain before the system prompt and texts for
     * the denied dialog, and returns null when the description asset is unavailable.
     */
    private PermissionDescriptions getPermissionDescriptions(String[] permissions ){
        if(descriptionJson == null ){
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(getContext().getAssets().open( "permission_description.json")))){
                StringBuilder sb = new StringBuilder();
                String str ;
                while((str = reader.readLine()) != null){
                    sb.append(str) ;
                }
                descriptionJson = new JSONObject(sb.toString()) ;
            }catch (Exception e ){
                e.printStackTrace(); 
            }
        }
        if(descriptionJson == null )return null ;

        PermissionDescriptions retDescription = new PermissionDescriptions();

        // Every permission seen before, stored as one concatenated string with no separator.
        retDescription.nonFirstPermission = SharedPreferencesManager.getString(activity) ;

        for(String permission : permissions ){

            boolean shouldShowRequestPermissionRationale = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                shouldShowRequestPermissionRationale = activity.shouldShowRequestPermissionRationale(permission);
            }

            // A permission missing from both the stored string and this call's list is treated as
            // needing an explanation. Example: stored "" and request [CAMERA] appends CAMERA and
            // forces the rationale flag, so an ungranted CAMERA lands in descriptions.
            if(!retDescription.nonFirstPermission.contains(permission) && !retDescription.firstPermissions.toString().contains(permission)){
                retDescription.firstPermissions.append(permission) ;
                shouldShowRequestPermissionRationale = true;
            }

            String appName = ResFinder.string(getContext(),"app_name") ;
            // 已经拒绝授权
            if(!hasPermission(permission) && !shouldShowRequestPermissionRationale){
                String desKey = descriptionJson.optString(permission) ;
                // Without an entry in the asset there is nothing to show: the system request answers it.
                if(TextUtils.isEmpty(desKey))continue;
                // The app name fills the resource's format specifier, if it has one; the JSON
                // value is a string-resource name, not the text itself.
                String description = String.format(Locale.getDefault(), ResFinder.string(getContext(), desKey) ,appName)  ;
                retDescription.deniedDescriptions.add(description) ;

                // The loop stops at the first denied permission, so later permissions are neither
                // described nor added to firstPermissions.
                break;
            }else if(!hasPermission(permission) && shouldShowRequestPermissionRationale){ // 需要提示
                String desKey = descriptionJson.optString(permission) ;
                if(TextUtils.isEmpty(desKey))continue;

                String description = String.format(Locale.getDefault(), ResFinder.string(getContext(), desKey) ,appName) ;
                retDescription.descriptions.add(description) ;
            }
        }
        return retDescription ;
    }

    /**
     * 弹出系统权限弹窗前的权限说明提示，无需提示时返回 null
     */
    public Dialog getPermissionDialog(Context context, String[] permissions ){
        // Shows the tip on the given context without touching permissionDialog or the queue, so
        // the caller owns dismissing it.
        PermissionDescriptions retDescription = getPermissionDescriptions(permissions) ;

        if(retDescription != null && !retDescription.descriptions.isEmpty()){
            PermissionDialog dialog =  new PermissionDialog(context, String.join( "\n", retDescription.descriptions)) ;
            dialog.show(); 

            // Stores the old list plus this call's new permissions, so they are no longer treated
            // as first requests.
            SharedPreferencesManager.saveString(context, retDescription.nonFirstPermission + retDescription.firstPermissions);
            return dialog ;
        }else{
            return null ;
        }
    }

    @Override
    public synchronized void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

        if(permissionDialog != null || alertDialog != null ){
            waitRequestTasks.push(new RequestTask(plugin,requestCode,permissions)) ;

            return ;
        }
        PermissionDescriptions retDescription = getPermissionDescriptions(permissions) ;

        if(retDescription != null ){
            // 已经拒绝授权
            if(!retDescription.deniedDescriptions.isEmpty()){
                // Only the grant-results call is guarded; the denied dialog is shown even when
                // plugin is null.
                if(plugin != null )
                try {
                    int[] grantResults = new int[permissions.length];
                    // 0 (PERMISSION_GRANTED) for those already granted; any other value means not granted.
                    for (int i = 0; i < permissions.length; i++) {
                        // Example: [CAMERA, RECORD_AUDIO] with only CAMERA granted gives [0, 1],
                        // and the system prompt is skipped entirely.
                        grantResults[i] = hasPermission(permissions[i]) ? 0 : 1;
                    }

                    plugin.onRequestPermissionResult(requestCode, permissions, grantResults);
                }catch (JSONException e){
                    e.printStackTrace();
                }

                // Returning here leaves alertDialog set, so later requests queue until the user
                // closes this dialog. The first-permission list is not saved on this path.
                getDeniedDialog(String.join("\n", retDescription.deniedDescriptions)).show() ;
                return ;
            }else if(!retDescription.descriptions.isEmpty()){ // 需要提示
                permissionDialog = new PermissionDialog(activity, String.join( "\n", retDescription.descriptions)) ;
                permissionDialog.show();

                // The tip stays up while the system prompt runs and is dismissed when the result
                // arrives.
                SharedPreferencesManager.saveString(activity, retDescription.nonFirstPermission + retDescription.firstPermissions);
            }
        }
        // Reached with no tip when every permission is granted, when no description text exists,
        // or when the asset failed to load.
        super.requestPermissions(plugin,requestCode,permissions) ;
    }

    /**
     * Builds the dialog only while alertDialog is null; each close clears it, so the next denial
     * builds a fresh one. Only the message is refreshed on reuse.
     */
    public AlertDialog getDeniedDialog(String descriptions ){
        if(alertDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(ResFinder.string(getContext(),"cordova_lib_setting"), (dialog, which) -> {
                // Replays the queue before leaving for settings, so a waiting request is not
                // blocked behind the settings screen.
                nextWaitRequestTasks();

                openPrefsSettings();
            }).setNegativeButton(ResFinder.string(getContext(),"cordova_lib_denied"), (dialog, which) -> {
                nextWaitRequestTasks();
            }).setOnCancelListener(dialog -> {
                nextWaitRequestTasks();
            });

            alertDialog =  builder.create() ;
        }
        // The message is the tip resource followed directly by the joined descriptions, with no
        // separator between them.
        alertDialog.setMessage(ResFinder.string(getContext(),"cordova_lib_denied_tip") + String.join("\n", descriptions));

        return alertDialog ;
    }

    /**
     * Clears alertDialog first so the replayed request is not pushed straight back onto the queue.
     * Only one task is popped; the rest wait for the next close or result.
     */
    private void nextWaitRequestTasks(){
        alertDialog = null ;

        if(!waitRequestTasks.isEmpty()){
            RequestTask task = waitRequestTasks.pop() ;
            if(task != null ){
                requestPermissions(task.plugin, task.requestCode, task.permissions);
            }
        }
    }

    private void openPrefsSettings(){
        try{
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);

            Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            // NEW_TASK opens the settings screen in its own task.
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(settingIntent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // The result is first passed on to the super implementation; only then is the tip removed
        // and the next queued request replayed.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);

        if(permissionDialog != null){
            permissionDialog.dismiss() ;

            permissionDialog = null ;
        }

        if(!waitRequestTasks.isEmpty()){
            RequestTask task = waitRequestTasks.pop() ;
            if(task != null ){
                requestPermissions(task.plugin, task.requestCode, task.permissions);
            }
        }
    }

    /**
     * The arguments of a deferred requestPermissions call, replayed unchanged.
     */
    private static class RequestTask {
        CordovaPlugin plugin ;
        int           requestCode;
        String[]      permissions;

        public RequestTask(CordovaPlugin plugin, int requestCode, String[] permissions) {
            this.plugin = plugin;
            this.requestCode = requestCode;
            this.permissions = permissions;
        }
    }

    private static class PermissionDescriptions {
        public Set<String> descriptions = new LinkedHashSet<>() ;
        public Set<String> deniedDescriptions = new LinkedHashSet<>() ;
        /**
         * Permissions seen for the first time in this call, appended without separators and
         * persisted after the stored list.
         */
        public StringBuilder firstPermissions = new StringBuilder() ;
        public String nonFirstPermission = "" ;
    }

    private static class SharedPreferencesManager {
        private static final String SHARED_PREFERENCES_NAME = "MySoftPermissionPreferences";
        private static final String KEY_STRING = "mySoftNonFirstPermissionString";

        /**
         * Overwrites the single stored value; apply writes it asynchronously.
         */
        public static void saveString(Context context, String value) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_STRING, value);
            editor.apply();
        }

        public static String getString(Context context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return sharedPreferences.getString(KEY_STRING, "");
        }
    }

    /**
     * A title and message card pinned near the top of the screen with no dimming, so the system
     * prompt below stays visible.
     */
    private static class PermissionDialog extends Dialog {

        public PermissionDialog(Context context, CharSequence description) {
            super(context) ;

            TextView titleView = new TextView(context) ;
            titleView.getPaint().setFakeBoldText(true );
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTextColor(Color.parseColor("#333333"));
            titleView.setText(ResFinder.string(getContext(),"cordova_lib_permission_title"));

            TextView descriptionView = new TextView(context) ;
            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            descriptionView.setTextColor(Color.parseColor("#333333"));
            descriptionView.setText(description);

            LinearLayout containers = new LinearLayout(context) ;
            containers.setOrientation(LinearLayout.VERTICAL);
            containers.setPadding(dpToPx(20),dpToPx(16), dpToPx(20), dpToPx(16));

            LinearLayout.LayoutParams titlePara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            titlePara.gravity = Gravity.CENTER_HORIZONTAL ;
            containers.addView(titleView, titlePara) ;

            LinearLayout.LayoutParams descriptionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionLp.gravity = Gravity.CENTER_HORIZONTAL ;
            descriptionLp.topMargin = dpToPx(4) ;
            containers.addView(descriptionView, descriptionLp) ;

            setContentView(containers);
            if(getWindow() != null && getWindow().getAttributes() != null){
                WindowManager.LayoutParams lp = getWindow().getAttributes() ;
                lp.y = dpToPx(18) ;
                lp.gravity = Gravity.TOP ;
                lp.dimAmount = 0.0f ;
                // Example: a 1080 px wide screen at density 3.0 gives 18 dp = 54 px, so the width
                // is 1080 - 108 = 972 px.
                lp.width = context.getResources().getDisplayMetrics().widthPixels - dpToPx(18) * 2  ;
                getWindow().setAttributes(lp) ;

                GradientDrawable background = new GradientDrawable() ;
                background.setCornerRadius(dpToPx(10));
                background.setColor(Color.WHITE);
                getWindow().setBackgroundDrawable(background);
            }
        }

        /**
         * Uses the system display density and rounds to the nearest pixel; at density 2.625, 10 dp
         * gives 26.25 + 0.5 = 26.75, truncated to 26.
         */
        private static int dpToPx(int dp) {
            return  (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        }
    }

    /**
     * 资源查找工具类
     */
    public static class ResFinder {
        /**
         * 资源 ID 查找
         */
        public static int resId(Context mContext, String resType, String resName){
            // Looks up the resource by name in the app's own package; an unknown name yields id 0.
            return mContext.getResources().getIdentifier(resName, resType, mContext.getPackageName());
        }

        /**
         * 字符串查找
         */
        public static String string(Context context, String key){
            // An id of 0 from an unknown key makes getString throw Resources.NotFoundException.
            return context.getString(stringId(context, key));
        }

        /**
         * id 查找
         */
        public static int stringId(Context mContext, String key){
            return resId(mContext, "string", key);
        }
    }
}
