/*
 * Drives incoming calls end to end through IncomingCallService and IncomingCallActivity, with
 * FarEnd calls making the far side ring, hang up or give up. Each test rings in through ring(),
 * which runs the service's start commands with deliver(), opens the screen the service launched
 * with openScreen(), and then releases the held contact lookup with lookUpCaller(). These helpers
 * share three fields: service is rebuilt on every ring, startId grows with each command, and
 * background collects AsyncTask work until the test runs it. Every call is followed to its end by
 * ended(), which checks the static call state, the screen and the service together.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.models.CallLog;
import com.valnovio.voicefun.services.IncomingCallService;
import com.valnovio.voicefun.utils.SipAccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Receiving a call: IncomingCallService and its screen. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {

    /** The phone's address book: Ravi under his number as he saved it. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with the same two rows, whatever the URI, selection or order,
         * putting the name first and the number second in the caller's projection, so the app's
         * projection must have exactly two columns in that order or MatrixCursor rejects the rows.
         * The second number is stored as +91 90000 00002, so expecting the full name for a call
         * from 9000000002 checks that the lookup matches across country code and spacing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Meera", "9000000003"});
            cursor.addRow(new Object[]{"Ravi Kumar", "+91 90000 00002"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private ServiceController<IncomingCallService> service;
    /**
     * Start id for each onStartCommand, pre-incremented so every command, including the bare
     * restart in the busy test, gets a new id.
     */
    private int startId;
    /** The app's background tasks, held until the test runs them. */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The call state lives in static fields that outlive a test, so both are cleared before
        // anything rings.
        VoiceFunApplication.sipApp = null;
        VoiceFunApplication.activeCall = null;
        // Registers the address book under the contacts authority so the service's caller lookup
        // reads these rows.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        // Holds every AsyncTask instead of running it, which lets ring() check that the raw number
        // shows before the name lookup has finished.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The phone is on vibrate: Robolectric has no ringtone to play.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Sets up and registers this phone's SIP account under 9000000001 before any call comes
        // in.
        SipAccountManager manager = new SipAccountManager("9000000001", "token-asha", app);
        manager.initPjsip();
        manager.registerAccount();
    }

    @Test
    public void ringingShowsTheCallerWhoIsAcceptedMutedOnSpeakerAndHungUpFromTheScreen() {
        IncomingCallActivity screen = ring("9000000002");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Accept", notification.actions[0].title);
        assertEquals("Decline", notification.actions[1].title);
        // lastCall reads the newest call-log row; across this test its status goes from ringing to
        // established to ended.
        assertEquals("incoming 9000000002 ic_data_call_ringing", lastCall());
        assertTrue(TestSupport.screenText(screen).contains("Ravi Kumar\n"));
        assertTrue(TestSupport.wholeOnScreen(screen.findViewById(R.id.buttonAnswercall)));
        assertTrue(TestSupport.wholeOnScreen(screen.findViewById(R.id.buttonDeclineCall)));

        // Each screen button acts through a command to the service, so every click is followed by
        // deliver() before its effects are checked.
        screen.findViewById(R.id.buttonAnswercall).performClick();
        deliver();
        assertTrue(TestSupport.wholeOnScreen(screen.findViewById(R.id.imageButtonDisconnect)));
        assertEquals(View.GONE, screen.findViewById(R.id.relativeLayoutIncomingCall).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeLayoutOngoingCall).getVisibility());
        assertEquals("incoming 9000000002 ic_data_call_established", lastCall());
        // Once answered, the call's notification under id 101 carries a single hang-up action
        // instead of accept and decline.
        Notification ongoing = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(101);
        assertEquals(1, ongoing.actions.length);
        assertEquals("Hangup", ongoing.actions[0].title);

        screen.findViewById(R.id.imageViewMute).performClick();
        deliver();
        // Mute is seen through the drawable resource the mute button's image was created from.
        assertEquals(R.drawable.mute_selcted, shadowOf(screen.muteButton.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.imageViewSpeaker).performClick();
        deliver();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        screen.findViewById(R.id.imageButtonDisconnect).performClick();
        deliver();
        assertEquals("incoming 9000000002 ic_data_call_ended", lastCall());
        ended(screen);
    }

    @Test
    public void notificationAcceptsAndDeclinesAndTheFarEndHangsUp() {
        // Three calls: one accepted from the notification and ended by the far side, one declined
        // from the notification, one declined on the screen; each must stop the service and close
        // its screen.
        IncomingCallActivity screen = ring("9000000002");
        tapAction(shadowOf(service.get()).getLastForegroundNotification(), "Accept");
        assertTrue(service.get().callEstablished);
        // idle() runs the main-thread work the hang-up posted before ended() delivers the
        // service's stop command.
        FarEnd.hangup();
        idle();
        ended(screen);

        screen = ring("9000000003");
        tapAction(shadowOf(service.get()).getLastForegroundNotification(), "Decline");
        // A call declined while ringing is logged with the ended status.
        assertEquals("incoming 9000000003 ic_data_call_ended", lastCall());
        ended(screen);

        screen = ring("9000000003");
        screen.findViewById(R.id.buttonDeclineCall).performClick();
        deliver();
        ended(screen);
    }

    @Test
    public void secondCallerGetsBusyAndTheFirstIsMissedWhenHeGivesUp() {
        IncomingCallActivity screen = ring("9000000002");
        Object first = VoiceFunApplication.activeCall;
        // A second caller while the first still rings: the active call stays the first one and
        // nothing is started on the service, so the second caller gets no screen.
        FarEnd.ringFrom("9000000003");
        idle();
        assertSame(first, VoiceFunApplication.activeCall);
        assertNull(shadowOf(app).getNextStartedService());

        // When the first caller gives up, the call ends the same way as a hang-up.
        FarEnd.cancel();
        idle();
        ended(screen);
        // A restart of the sticky service brings no intent, and changes nothing.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, ++startId));
    }

    @Test
    public void aClosedScreenStopsItsCallTimer() {
        ring("9000000002");
        tapAction(shadowOf(service.get()).getLastForegroundNotification(), "Accept");
        // The screen opened again from the call's notification, then closed while the call goes on.
        Notification ongoing = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        // Builds a second screen from the intent saved in the ongoing notification's content
        // intent, as a tap on that notification would open it.
        ActivityController<IncomingCallActivity> again = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(ongoing.contentIntent).getSavedIntent()).setup();
        // Drops the bindService record of the reopened screen, as openScreen() does.
        shadowOf(app).getNextStartedService();
        again.pause().stop().destroy();
        TextView timer = again.get().findViewById(R.id.textViewCallScreenTimer);
        String shown = timer.getText().toString();
        // Moves the call start 65 seconds back and advances the main clock by a second, so a timer
        // still ticking would now show over a minute; an unchanged text shows the destroyed screen
        // stopped it.
        service.get().callStartTime.setTime(System.currentTimeMillis() - 65000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    public void nameLookedUpBeforeTheScreenBindsIsShown() {
        // Here the lookup ends before the screen exists, so the name must come from the service's
        // stored callerDetail when the screen binds, not from a later update.
        FarEnd.ringFrom("9000000002");
        service = null;
        deliver();
        lookUpCaller();
        assertTrue(TestSupport.screenText(openScreen()).contains("Ravi Kumar\n"));
    }

    /** The number calls this phone; returns the incoming-call screen once the caller's name is looked up. */
    private IncomingCallActivity ring(String number) {
        FarEnd.ringFrom(number);
        // The previous service stopped itself, so deliver() builds and creates a fresh one from
        // this call's first command.
        service = null;
        deliver();
        IncomingCallActivity screen = openScreen();
        // Before the held lookup runs, only the raw number can be on screen.
        assertTrue(TestSupport.screenText(screen).contains(number + "\n"));
        lookUpCaller();
        return screen;
    }

    /** Opens the screen the service started, bound to the service. */
    private IncomingCallActivity openScreen() {
        // The binder must be registered before the activity is built, because the screen binds
        // while it is set up and Robolectric hands it this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IncomingCallService.class),
                service.get().onBind(null));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        // Runs the posted connection callback so the screen is bound before it is returned.
        idle();
        // Drops the screen's bindService, which Robolectric lists among the started services.
        shadowOf(app).getNextStartedService();
        return screen;
    }

    /** Runs the service's contact lookup to its end. */
    private void lookUpCaller() {
        // Runs the held tasks on this thread and clears them so a later ring does not run them
        // again; waitFor then holds until the service has set callerDetail.
        for (Runnable task : background)
            task.run();
        background.clear();
        TestSupport.waitFor(() -> service.get().callerDetail != null);
    }

    /** Runs the command the app last sent to IncomingCallService, as the system would. */
    private void deliver() {
        // Takes the oldest unconsumed startService intent, so every intent the app starts must be
        // consumed by a helper or a later deliver() would run a stale one.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null)
            service = Robolectric.buildService(IncomingCallService.class, intent).create();
        service.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void tapAction(Notification notification, String title) {
        // Starts the matching action's saved intent as the system would on a tap; if no title
        // matches, nothing is started before deliver().
        for (Notification.Action action : notification.actions)
            if (action.title.equals(title))
                app.startService(shadowOf(action.actionIntent).getSavedIntent());
        deliver();
    }

    /** The call has ended: the service runs the stop it sent itself, and the screen closes. */
    private void ended(IncomingCallActivity screen) {
        deliver();
        assertNull(VoiceFunApplication.activeCall);
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private void idle() {
        // Runs everything already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastCall() {
        // The newest row is last; an empty log makes calls.get(-1) throw. A declined call, for
        // instance, reads as incoming 9000000003 ic_data_call_ended.
        ArrayList<CallLog> calls = new ContactsDatabase(app).getCallLogAsCallLog();
        CallLog call = calls.get(calls.size() - 1);
        return call.getCallDirection() + " " + call.getOtherPartyNumber() + " " + call.getStatus();
    }
}
