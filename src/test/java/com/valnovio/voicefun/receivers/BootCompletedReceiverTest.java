/*
 * Checks the boot path end to end under Robolectric. A BOOT_COMPLETED broadcast must start
 * ServiceStartOnBoot, which schedules JobServiceStartOnBoot, and running both must register a SIP
 * account for a logged-in user. The first test then rings that account and follows the call to
 * IncomingCallActivity. The second shows that a logged-out user gets the same service and job but
 * no SIP app. The shared static SIP state on VoiceFunApplication is cleared before each test.
 */
package com.valnovio.voicefun.receivers;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.services.IncomingCallService;
import com.valnovio.voicefun.services.JobServiceStartOnBoot;
import com.valnovio.voicefun.services.ServiceStartOnBoot;
import com.valnovio.voicefun.ui.activities.IncomingCallActivity;
import com.valnovio.voicefun.utils.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Listening for calls after the phone boots. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, these statics would carry a previous test's SIP app, call or status
        // into this one.
        VoiceFunApplication.sipApp = null;
        VoiceFunApplication.activeCall = null;
        VoiceFunApplication.registrationStatus = null;
    }

    @Test
    public void afterBootTheAccountRegistersAndACallReachesTheIncomingCallScreen() {
        AppPrefs prefs = AppPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setUserName("Asha");
        prefs.setUserMobileNumber("9000000001");
        prefs.setUserPassword("token-asha");

        // Registration is read only after boot() has let 10 s of main-looper time pass.
        ServiceStartOnBoot service = boot();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Listening for call", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Registration successful", VoiceFunApplication.registrationStatus);
        // The account's id URI is built from the stored mobile number, and exactly one account
        // exists after boot.
        assertEquals("sip:9000000001@dynamic", VoiceFunApplication.sipApp.accList.get(0).cfg.getIdUri());
        assertEquals(1, VoiceFunApplication.sipApp.accList.size());

        // The phone is on vibrate: Robolectric has no ringtone to play.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // An incoming call from another number must start IncomingCallService with ACTION_START;
        // running that service must then start the incoming-call screen.
        FarEnd.ringFrom("9000000002");
        Intent ringing = shadowOf(app).getNextStartedService();
        assertEquals(IncomingCallService.ACTION_START, ringing.getAction());
        Robolectric.buildService(IncomingCallService.class, ringing).create().startCommand(0, 1);
        assertEquals(IncomingCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterBootNothingRegistersForALoggedOutUser() {
        boot();
        // boot() still asserts that the service and the job ran, so only the registration depends
        // on being logged in.
        assertNull(VoiceFunApplication.sipApp);
    }

    /** The phone boots; the service and the job it starts run, and 10 s pass. */
    private ServiceStartOnBoot boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to the receiver, and the shadow application records the
        // service it starts.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServiceStartOnBoot.class.getName(), start.getComponent().getClassName());
        ServiceStartOnBoot service = Robolectric.buildService(ServiceStartOnBoot.class, start).create()
                .startCommand(0, 1).get();
        // The first pending job must be the boot job; get(0) fails outright if nothing was
        // scheduled.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(JobServiceStartOnBoot.class.getName(), job.getService().getClassName());
        // The job runs by a direct call to onStartJob with no parameters; true means its work goes
        // on after the call returns.
        assertTrue(Robolectric.buildService(JobServiceStartOnBoot.class).create().get().onStartJob(null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return service;
    }
}
