/*
 * Helpers for setting up push notifications. The process check reads the process name from
 * /proc/<pid>/cmdline and compares it with the package name, so setup can be limited to the main
 * process. The channel builders create a high-importance notification channel on Android 8 and
 * later. The URI helper builds an android.resource URI for a raw sound, which can be passed to the
 * channel as its sound.
 */
package com.zalrevio.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import timber.log.Timber;

public class PushUtils {

    /**
     * 判断应用是否处于主进程，如果不是，则不执行初始化 SDK 的操作。
     *
     * @return true: 主进程；false：其它进程。
     */
    public static boolean shouldInit(Context context) {
        File file = new File(String.format("/proc/%s/cmdline", android.os.Process.myPid()));
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            // The cmdline file ends in NUL bytes, and trim strips every character up to U+0020,
            // NUL included, so the name can match the package name. A secondary process such as
            // "<package>:push" fails the match.
            String processName = bufferedReader.readLine().trim();
            return context.getPackageName().equals(processName);
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
    }

    /**
     * 创建通知通道
     * 注意：通知通道（NotificationChannel）从 Android 8（API Level 26）开始。
     */
    public static void createNotificationChannel(Context context) {
        String channelId = "default_notification";
        String channelName = "默认通知";
        String description = "默认通知";
        // Passing null for the sound leaves the channel with the system's default notification
        // sound.
        createNotificationChannel(context, channelId, channelName, description, null);
    }

    /**
     * 创建通知通道
     * 注意：通知通道（NotificationChannel）从 Android 8（API Level 26）开始。
     */
    public static void createNotificationChannel(Context context, String channelId,
                                                 String channelName,
                                                 String description,
                                                 Uri sound) {
        // Below API 26 this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription(description);
            // 显示角标
            notificationChannel.setShowBadge(true);
            // 允许绕过免打扰模式
            notificationChannel.setBypassDnd(true);
            // 锁屏上显示完整通知内容
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // 是否开启提示灯
            notificationChannel.enableLights(true);
            // 是否开启震动
            notificationChannel.enableVibration(true);
            if (null != sound) {
                // 设置铃声（Channel sound）
                notificationChannel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // If the notification service is unavailable, the channel is silently not created.
            if (null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    public static Uri wrapRawSoundUri(Context context, String audioName) {
        String uri = String.format("%s://%s/raw/%s", ContentResolver.SCHEME_ANDROID_RESOURCE,
                context.getPackageName(), audioName);
        return Uri.parse(uri);
    }

}
