/*
 * Builds the ongoing notification shown while the location service runs, and does so only on
 * Android 8.0 (API 26) and later. generate registers a low-importance channel, then fills the
 * notification with the given text, a tap action that opens the app's launch activity, the app
 * label as title, the app icon as large icon when it is a bitmap, and a fixed small icon. On
 * earlier versions it returns null, so callers must handle a missing notification.
 */
package com.zalrevio.baidu_map_trace.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.zalrevio.baidu_map_trace.R;

public class NotificationController {

    public static final String CHANNEL_ID = "CHANNEL_ID_LBS_SERVICE_RUNNING";
    public static final String CHANNEL_NAME = "APP后台位置服务";

    public static Notification generate(Context context, String content) {
        // Notification channels and the Builder constructor that takes a channel id exist only
        // from API 26, hence the early null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        // Creating a channel whose id already exists does not add a second one, so generate can be
        // called again.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
        // Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it leaves
        // it in place.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setAutoCancel(false);
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            Intent notificationIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
            // updates its extras instead of creating another.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            // If the package lookup fails, only the title and large icon are lost; the stack trace
            // is printed and the notification is still built.
            try {
                ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
                if (info != null) {
                    Drawable drawable = pm.getApplicationIcon(info);
                    // An adaptive or vector launcher icon has no bitmap to show as the large icon.
                    Bitmap icon = drawable instanceof BitmapDrawable ? ((BitmapDrawable)drawable).getBitmap() : null;
                    if (icon != null) {
                        builder.setLargeIcon(icon);
                    }
                    CharSequence title = pm.getApplicationLabel(info);
                    builder.setContentTitle(title);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The small icon is set on every path, including when the package lookups above fail.
        builder.setSmallIcon(R.mipmap.location_small_icon);
        return builder.build();
    }
}
