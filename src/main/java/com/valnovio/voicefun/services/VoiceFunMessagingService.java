/*
 * Receives Firebase Cloud Messaging messages, logs their metadata and data payload, and shows a
 * system notification for messages that carry a notification part. The timestamp keys in the data
 * payload are read but do not change what is shown. Tapping the notification starts the app again
 * at SplashScreenActivity.
 */
package com.valnovio.voicefun.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.ui.activities.SplashScreenActivity;

import java.util.Map;

public class VoiceFunMessagingService extends FirebaseMessagingService {
    String logTag = "FCM_LOG_MSG";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(logTag, "From: " + remoteMessage.getFrom());
        Log.d(logTag, "Message Id: " + remoteMessage.getMessageId());
        Log.d(logTag, "Message Type: " + remoteMessage.getMessageType());
        Log.d(logTag, "To: " + remoteMessage.getTo());
        Log.d(logTag, "Sent Time: " + remoteMessage.getSentTime());

        if (remoteMessage.getData().size() > 0) {
            Log.d(logTag, "Message data payload: " + remoteMessage.getData());
            Map<String,String> dataPayload = remoteMessage.getData();
            if (dataPayload.containsKey("timeStamp")) {
                String timeStampFormat = dataPayload.get("timeStampFormat");
                String timeStamp = dataPayload.get("timeStamp");
                if (dataPayload.containsKey("callerMobileNo")) {

                }
            }
        }
        // Only the notification part leads to a visible notification; a message that carries only
        // data is just logged.
        if (remoteMessage.getNotification() != null) {
            Log.d(logTag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            showNotification(remoteMessage);
        }
    }

    /**
     * Builds the notification from the message's title and body, with the default notification
     * sound and maximum priority. It posts under the fixed id 2, so a new message replaces one
     * that is still shown rather than adding another.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        Context context = getApplicationContext();
        Intent notifyIntent = new Intent(context, SplashScreenActivity.class);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // discards any existing task so a tap always begins at the splash screen.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and no flags mean every notification shares the same PendingIntent, whose
        // intent carries no extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                context, 0, notifyIntent, 0);
        notificationBuilder.setContentIntent(notifyPendingIntent);
        notificationBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
        notificationBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
        notificationBuilder.setContentText(remoteMessage.getNotification().getBody());
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(bm);
        final NotificationManagerCompat notificationManager = NotificationManagerCompat
                .from(context);
        Log.i("NOTIFICATION_LOG_SHOW", "Notification built!!");
        notificationManager.notify(2, notificationBuilder.build());
        Log.i("NOTIFICATION_LOG_SHOW", "Notified!!");
    }
}
