/*
 * Drives VoiceFunMessagingService.onMessageReceived with hand-built RemoteMessages and inspects
 * the notifications it posts, through Robolectric's shadow NotificationManager. A message with a
 * notification part must post one notification under id 2, and tapping it must start
 * SplashScreenActivity. A later message must replace that notification under the same id. A
 * message that carries only data must post nothing.
 */
package com.valnovio.voicefun.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.valnovio.voicefun.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: a notification message shows a notification that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class VoiceFunMessagingServiceTest {

    @Test
    public void notificationMessageShowsANotificationThatOpensTheApp() throws Exception {
        VoiceFunMessagingService service = Robolectric.buildService(VoiceFunMessagingService.class).create().get();
        // Only the notification's title and body are checked; the sent time and the timeStamp data
        // entry are fixed inputs.
        service.onMessageReceived(new RemoteMessage("sender", "device", "m1", null, 1700000000000L,
                Collections.singletonMap("timeStamp", "1700000000"),
                new RemoteMessage.Notification("Contest is live", "Sing and win talk time!")));

        ShadowNotificationManager manager = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, manager.size());
        // Both notification messages use id 2, which is why the count stays at one after the
        // second.
        Notification notification = manager.getNotification(2);
        assertEquals("Contest is live", shadowOf(notification).getContentTitle().toString());
        assertEquals("Sing and win talk time!", shadowOf(notification).getContentText().toString());
        // Tapping it opens the app at its start.
        notification.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), open.getComponent().getClassName());

        // A second message replaces the first instead of adding one.
        service.onMessageReceived(new RemoteMessage("sender", "device", "m2", null, 1700000001000L, null,
                new RemoteMessage.Notification("Results", "The winners are out.")));
        assertEquals(1, manager.size());
        assertEquals("Results", shadowOf(manager.getNotification(2)).getContentTitle().toString());
    }

    @Test
    public void dataOnlyMessageShowsNothing() {
        VoiceFunMessagingService service = Robolectric.buildService(VoiceFunMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", "device", "m3", null, 1700000000000L,
                Collections.singletonMap("callerMobileNo", "9000000002"), null));

        NotificationManager manager = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A data map without a notification part leaves the manager with no notifications.
        assertEquals(0, shadowOf(manager).size());
    }
}
