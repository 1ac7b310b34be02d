/*
 * Checks notification channels created by PushUtils through the Robolectric NotificationManager.
 * It covers the default channel's name, description, importance and badge flag, and a named
 * channel with a raw-resource sound. It also checks that a fixed string id still resolves. manager
 * comes from the same application context passed to PushUtils, so channels created there are
 * visible through it.
 */
package com.zalrevio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    @Test
    public void createsTheDefaultChannel() {
        PushUtils.createNotificationChannel(context);

        // Returns null when the channel was not created, which makes the next line throw.
        NotificationChannel channel = manager.getNotificationChannel("default_notification");
        assertEquals("默认通知", channel.getName());
        assertEquals("默认通知", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.canShowBadge());
    }

    @Test
    public void createsAChannelWithARawSound() {
        // The sound uri is built from the android.resource scheme, the package name, "raw" and the
        // resource name.
        Uri sound = PushUtils.wrapRawSoundUri(context, "ding");
        assertEquals("android.resource://com.zalrevio.yunke.marketing/raw/ding", sound.toString());

        PushUtils.createNotificationChannel(context, "orders", "订单", "新订单提醒", sound);

        NotificationChannel channel = manager.getNotificationChannel("orders");
        assertEquals("订单", channel.getName());
        assertEquals("新订单提醒", channel.getDescription());
        assertEquals(sound, channel.getSound());
    }

    /**
     * If resources are renumbered, the pinned id resolves another string or throws
     * Resources.NotFoundException.
     */
    @Test
    public void resourceIdsMatchTheCommittedR() {
        // the pinned id of com.zalrevio.libmediapreviewer.R.string.media_preview_save
        assertEquals("保存", context.getString(2131755295));
    }
}
