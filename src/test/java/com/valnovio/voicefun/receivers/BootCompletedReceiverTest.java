package com.valnovio.voicefun.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valnovio.voicefun.services.JobServiceStartOnBoot;
import com.valnovio.voicefun.services.ServiceStartOnBoot;
import com.valnovio.voicefun.utils.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Listening for calls after the phone boots. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    @Test
    public void bootStartsTheListeningServiceAndSchedulesTheJob() {
        Application app = RuntimeEnvironment.getApplication();
        AppPrefs prefs = AppPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setUserName("Asha");
        prefs.setUserMobileNumber("9000000001");
        prefs.setUserPassword("token-asha");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServiceStartOnBoot.class.getName(), start.getComponent().getClassName());
        ServiceStartOnBoot service = Robolectric.buildService(ServiceStartOnBoot.class, start).create()
                .startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Listening for call", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("9000000001", service.mobileNumber);

        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(JobServiceStartOnBoot.class.getName(), job.getService().getClassName());
        JobServiceStartOnBoot jobService = Robolectric.buildService(JobServiceStartOnBoot.class).create().get();
        assertTrue(jobService.onStartJob(null));
        assertEquals("token-asha", jobService.password);
    }
}
