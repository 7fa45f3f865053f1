/*
 * Login state and credentials are read from AppPrefs on every start command. They are copied into
 * fields before the delayed Runnable, which is posted to a Handler on the thread running
 * onStartCommand, and then builds a SipAccountManager from them.
 */
package com.valnovio.voicefun.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.SipAccountManager;

/**
 * Sticky service that shows a low-importance foreground notification on Oreo and later and, 10 s
 * after it starts, registers the SIP account of a logged-in user with the stored credentials.
 */
public class ServiceStartOnBoot extends Service {

    AppPrefs session;
    public String mobileNumber = "";
    public String password = "";

    /**
     * Binding is not supported: the method shows a toast and returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Toast.makeText(getApplicationContext(),"in binder",Toast.LENGTH_LONG).show();
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the Notification Builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentText("Listening for call")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true);

            // Set the NotificationChannel for Oreo devices
            NotificationManager notificationManager = (NotificationManager) ServiceStartOnBoot
                    .this.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence mChannelName = "Listening for calls";
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The value 102 is used both as the channel id and as the foreground notification id.
            String mNotificationChannelId = String.valueOf(102);
            NotificationChannel notificationChannel = new NotificationChannel(mNotificationChannelId, mChannelName, importance);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            builder.setChannelId(mNotificationChannelId); // Channel ID
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = builder.build();
            startForeground(102, notification);    // dummy notification with notification id as 102
        }
        session = AppPrefs.getInstance(ServiceStartOnBoot.this);
        if (session.isLoggedIn()) {
            // A non-empty user name is required as well as the logged-in flag, although only the
            // mobile number and password are passed on.
            if (session.getUserName() != null && session.getUserName().length() > 0) {
                mobileNumber = session.getUserMobileNumber();
                password = session.getPassword();
                // The intent is never read, so each start command, including a sticky restart with
                // a null intent, schedules another registration.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("inside postdelayed", "inside postdelayed");
                        // Registers as InitializingActivity does, so calls reach this phone after a boot.
                        SipAccountManager accountManager = new SipAccountManager(mobileNumber, password, getApplicationContext());
                        // pjsip must be initialised before the account can be registered.
                        accountManager.initPjsip();
                        accountManager.registerAccount();
                    }
                }, 10000);// 10 seconds
            }
        }
        return Service.START_STICKY;
    }
}
