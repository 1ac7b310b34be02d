package com.zalrevio.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An example of PushUtils, run like the start (mvn -q test -Dtest=PushExample; not a test, so mvn
 * test leaves it out): the app is created under Robolectric, then the default channel and one of
 * -Dchannel, -Dname, -Ddescription with the raw sound -Dsound (a sample when absent) are created.
 * Prints what each call returned and the channels as the NotificationManager holds them.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("shouldInit: " + PushUtils.shouldInit(context));
        PushUtils.createNotificationChannel(context);
        System.out.println("createNotificationChannel(context): done");
        Uri sound = PushUtils.wrapRawSoundUri(context, System.getProperty("sound", "ding"));
        System.out.println("wrapRawSoundUri: " + sound);
        PushUtils.createNotificationChannel(context, System.getProperty("channel", "orders"),
                System.getProperty("name", "订单"), System.getProperty("description", "新订单提醒"), sound);
        System.out.println("createNotificationChannel(context, id, name, description, sound): done");
        for (NotificationChannel channel : context.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("channel " + channel.getId() + ": name " + channel.getName() + ", description "
                    + channel.getDescription() + ", importance " + channel.getImportance() + ", sound " + channel.getSound());
        }
    }
}
