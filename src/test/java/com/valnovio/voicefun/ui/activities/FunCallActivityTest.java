/*
 * Tests the fun-call path under Robolectric, from FunCallActivity through MakeCallService,
 * MakeCallActivity and EndCallActivity. FunCallActivity collects a voice, a background effect, a
 * recording flag and a number, then starts the service and the call screen. The helpers stand in
 * for the system: open builds the activity whose intent was last started, deliver runs the last
 * service command on a shared ServiceController, and call resets that controller so each placed
 * call gets a fresh service. FarEnd drives the remote side: ring, answer, reject. Results are read
 * from the ContactsDatabase call log, the service's notification, and the summary screen.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.CallRecordingDatabase;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.CallLog;
import com.valnovio.voicefun.models.CallRecord;
import com.valnovio.voicefun.services.MakeCallService;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.SipAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.FarEnd;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting up a fun call, and placing it from there through MakeCallService and its screen. */
@RunWith(RobolectricTestRunner.class)
public class FunCallActivityTest {

    /**
     * Started fresh in setUp; the summary tests also use it to bill calls and to store recordings.
     */
    private StubBackend backend;
    private Application app;
    /**
     * Set to null by call() so the next deliver() creates a new service for that call; later
     * deliver() calls reuse it, so commands such as mute reach the same instance.
     */
    private ServiceController<MakeCallService> service;
    /**
     * Never reset, so every startCommand across a test gets a new, larger id.
     */
    private int startId;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // These statics outlive a single test in the same JVM; clearing them keeps an earlier
        // test's SIP app or active call from leaking in.
        VoiceFunApplication.sipApp = null;
        VoiceFunApplication.activeCall = null;
        // Every sound the player gets (tones, call recordings) lasts 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        AppPrefs prefs = TestSupport.logIn("vfn900001", "Asha", "9000000001");
        // This token is the SIP password that register() uses for the account.
        prefs.setUserPassword("token-asha");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void homeTileAndPopupSetUpACallWithPickedVoiceBackgroundAndRecording() {
        // The session start stores the effects and later starts HomeScreenActivity, which open()
        // then picks up.
        Robolectric.buildActivity(InitializingActivity.class).setup();
        TestSupport.waitFor(() -> AppPrefs.getInstance(app).getEffects() != null);
        HomeScreenActivity home = open(HomeScreenActivity.class);
        // The session start's popup leads to a fun call once Home has its greeting categories.
        TestSupport.waitFor(() -> !new MainDatabaseHelper(app).getCategories(true).isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.imageViewPopUpBanner).performClick();
        // Consumes and checks the FunCallActivity started by the banner; the test then continues
        // from the one started by the home tile.
        open(FunCallActivity.class);
        home.findViewById(R.id.layoutButtonFunCall).performClick();
        FunCallActivity funCall = open(FunCallActivity.class);

        // With no number entered, Call shows a toast and starts no service.
        funCall.findViewById(R.id.buttonCall).performClick();
        assertEquals("Please enter a phone number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        pickVoice(funCall, 1);
        // EffectCategoryActivity (not drawn here) returns the positions in the stored effects list:
        // group 2 is Party, whose second effect is Music.
        funCall.findViewById(R.id.buttonSelectBackground).performClick();
        Intent effects = shadowOf(app).getNextStartedActivity();
        assertEquals(EffectCategoryActivity.class.getName(), effects.getComponent().getClassName());
        shadowOf(funCall).receiveResult(effects, Activity.RESULT_OK,
                new Intent().putExtra("selected_group", 2).putExtra("selected_effect", 1));
        // The screen lists the chosen voice and background as a summary before the call.
        assertTrue(TestSupport.screenText(funCall).contains("Voice: Kid\nBackground: Music\n"));
        funCall.findViewById(R.id.checkBoxRecording).performClick();
        ((EditText) funCall.findViewById(R.id.editTextNumber)).setText("+91 90000-00002");
        funCall.findViewById(R.id.buttonCall).performClick();

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MakeCallService.actionStart, start.getAction());
        assertEquals("9000000002", start.getStringExtra("number"));
        // Group 2, child 1 of the effects stored by the session start gives background code "202".
        assertEquals("202", start.getStringExtra("BG_EFFECT"));
        // The voice at position 1 (Kid) is sent as "01".
        assertEquals("01", start.getStringExtra("VOICE_EFFECT"));
        assertEquals("Music", start.getStringExtra("selected_effect"));
        assertEquals("Kid", start.getStringExtra("selected_voice"));
        // The recording flag is sent as the string "1".
        assertEquals("1", start.getStringExtra("IS_RECORDING"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(MakeCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("202", screen.getStringExtra("BG_EFFECT"));
    }

    @Test
    public void placedCallDialsTheEffectsRingsAnswersAndIsLogged() {
        // The SIP account must be registered before the service can dial.
        register();
        FunCallActivity funCall = Robolectric.buildActivity(FunCallActivity.class).setup().get();
        pickVoice(funCall, 2);
        MakeCallActivity screen = call(funCall, "9000000003");
        assertTrue(TestSupport.wholeOnScreen(screen.findViewById(R.id.imageButtonDisconnect)));
        // FarEnd keeps the URI the service dialled.
        assertEquals("sip:900000000300002@dynamic", FarEnd.lastDialedUri());
        // The call log row is written when dialling starts, and then updated as the call
        // progresses.
        assertEquals("og_data_call_calling", lastCall().getStatus());
        assertEquals("outgoing", lastCall().getCallDirection());

        FarEnd.ring();
        // Far-end events reach the service through the main looper, so each one is followed by an
        // idle.
        idle();
        assertEquals("og_data_call_ringing_back", lastCall().getStatus());
        FarEnd.answer();
        idle();
        assertEquals("og_data_call_established", lastCall().getStatus());
        // The call has been running for 65 s.
        service.get().callStartTime.setTime(System.currentTimeMillis() - 65000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestSupport.screenText(screen).startsWith("9000000003\n01:05\nVoice: Male\nBackground: None\n"));

        // The screen opened again from the notification, then closed, stops its timer.
        Intent reopen = shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        ActivityController<MakeCallActivity> again = Robolectric.buildActivity(MakeCallActivity.class, reopen).setup();
        // Drops the reopened screen's bindService, which is recorded as a started service.
        shadowOf(app).getNextStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second screen is destroyed while the call goes on.
        again.pause().stop().destroy();
        String shown = again.get().timerText.getText().toString();
        // Moves the start back to 125 s, which a live timer would show as 02:05.
        service.get().callStartTime.setTime(System.currentTimeMillis() - 125000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The unchanged text shows the destroyed screen's timer has stopped updating.
        assertEquals(shown, again.get().timerText.getText().toString());
    }

    @Test
    public void callControlsMuteSpeakerEffectsAndHangupFromTheNotification() {
        register();
        FunCallActivity funCall = Robolectric.buildActivity(FunCallActivity.class).setup().get();
        pickVoice(funCall, 1);
        funCall.findViewById(R.id.buttonPickContact).performClick();
        // The contact picker returns a name and number; the name is later carried in the
        // notification's content intent.
        shadowOf(funCall).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("name", "Ravi").putExtra("number", "9000000002"));
        MakeCallActivity screen = call(funCall, "9000000002");
        FarEnd.answer();
        idle();

        screen.findViewById(R.id.imageViewMute).performClick();
        // Each button click sends a command to the service through startService, and deliver()
        // runs it.
        deliver();
        assertTrue(service.get().muted);
        assertEquals(R.drawable.mute_selcted, shadowOf(screen.muteButton.getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.imageViewSpeaker).performClick();
        deliver();
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertEquals(R.drawable.speaker_selected, shadowOf(screen.speakerButton.getDrawable()).getCreatedFromResId());
        // Two clicks switch effects off and then back on, and each click sends its own DTMF
        // string.
        screen.findViewById(R.id.imageViewEffects).performClick();
        deliver();
        screen.findViewById(R.id.imageViewEffects).performClick();
        deliver();
        // Off sends no background and the original voice, on sends the chosen ones again.
        assertEquals("#*0*0*0*0*0##*0*0*0*0*1#", FarEnd.dtmfDigits());
        // After the second toggle the icon is back to the enabled state.
        assertEquals(R.drawable.effects_enabled, shadowOf(screen.effectsButton.getDrawable()).getCreatedFromResId());

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Ravi", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("name"));
        assertEquals("Hangup", notification.actions[0].title);
        // The Hangup action's intent is sent as a service command, as a tap on the notification
        // would.
        app.startService(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        deliver();
        assertNull(VoiceFunApplication.activeCall);
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("ic_data_call_declined", lastCall().getStatus());
        // A hang-up from this side opens the summary, whereas the rejections in farEndOutcomes do
        // not.
        assertEquals(EndCallActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aContactSavedWithSpacesAndCountryCodeGetsTheBadgeOnceItsNumberRings() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // DeviceContacts serves the contacts provider, so the splash screen's contact sync has
        // rows to read.
        Robolectric.setupContentProvider(InitializingActivityTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        InitializingActivityTest.addContact(app, "11", "Arjun", "9876543210");
        // Ravi is stored with the country code and spaces, while the call below dials the bare ten
        // digits.
        InitializingActivityTest.addContact(app, "12", "Ravi", "+91 90000 00002");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Lets the splash screen's backend lookups finish before the call is placed.
        TestSupport.finishRequests();
        register();
        FunCallActivity funCall = Robolectric.buildActivity(FunCallActivity.class).setup().get();
        call(funCall, "9000000002");
        FarEnd.ring();
        idle();

        funCall.findViewById(R.id.buttonPickContact).performClick();
        ContactShowActivity picker = open(ContactShowActivity.class);
        ((ViewPager) picker.findViewById(R.id.container)).setCurrentItem(1);
        idle();
        ListView contacts = picker.findViewById(R.id.allContactList);
        // A null convertView makes the adapter inflate a fresh row, independent of any layout
        // pass.
        View first = contacts.getAdapter().getView(0, null, contacts);
        assertEquals("Ravi", ((TextView) first.findViewById(R.id.contactName)).getText().toString());
        // Ravi's number matches the one that rang despite its different formatting, so he gets the
        // yes badge.
        assertEquals(R.drawable.yes, shadowOf(first.findViewById(R.id.voiceFunFlagImage).getBackground()).getCreatedFromResId());
        // Arjun, never called, gets no badge background.
        assertNull(contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.voiceFunFlagImage).getBackground());
    }

    @Test
    public void farEndOutcomesEndTheCallWithTheStatusTheCodeRecords() {
        // Tones take 100 ms to prepare: each outcome arrives while the dial tone is still preparing.
        // Calls the player's state does not allow fail as on a device.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        // With EMULATE, a player call that is invalid in its current state fails as it would on a
        // device instead of passing silently.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        register();
        FunCallActivity funCall = Robolectric.buildActivity(FunCallActivity.class).setup().get();
        // Each row gives the rejection reason FarEnd sends, whether the call rings first, and the
        // status expected in the log.
        String[][] outcomes = {
                // reason, rang first, status recorded
                {"Busy Here", "no", "og_data_call_busy"},
                {"Not Found", "no", "og_data_call_non_voicefun"},
                {"Temporarily Unavailable", "no", "og_data_call_offline"},
                {"Forbidden", "no", "og_data_call_declined"},
                {"Declined", "no", "og_data_call_offline"},
                // A decline after ringing ends the call like a hang-up, which leaves the status.
                {"Decline", "yes", "og_data_call_ringing_back"},
        };
        for (String[] outcome : outcomes) {
            // Every row reuses the same FunCallActivity; call() resets the service, so each row
            // gets its own.
            MakeCallActivity screen = call(funCall, "9000000002");
            if (outcome[1].equals("yes")) {
                FarEnd.ring();
                idle();
            }
            FarEnd.reject(outcome[0]);
            idle();
            deliver();
            // The reason is passed as the assertion message so a failure names its row.
            assertEquals(outcome[0], outcome[2], lastCall().getStatus());
            assertNull(VoiceFunApplication.activeCall);
            assertTrue(outcome[0], screen.isFinishing());
            assertTrue(outcome[0], shadowOf(service.get()).isStoppedBySelf());
            // None of these outcomes opens the summary screen.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void recordedCallEndsOnTheSummaryThatPlaysSharesSubmitsAndDeletesTheRecording() throws Exception {
        register();
        // Contest status 1 makes the summary offer contest submission; the referral code appears
        // in the share text.
        AppPrefs.getInstance(app).setContestStatus(1);
        AppPrefs.getInstance(app).setUserRefCode("ASHA01");
        FunCallActivity funCall = Robolectric.buildActivity(FunCallActivity.class).setup().get();
        pickVoice(funCall, 1);
        funCall.findViewById(R.id.checkBoxRecording).performClick();
        MakeCallActivity screen = call(funCall, "9000000002");
        // With a different voice and the recording flag on, the dialled URI differs from the one
        // in placedCallDials.
        assertEquals("sip:9000000002000011@dynamic", FarEnd.lastDialedUri());
        FarEnd.answer();
        idle();
        service.get().callStartTime.setTime(System.currentTimeMillis() - 65000);
        screen.findViewById(R.id.imageButtonDisconnect).performClick();
        deliver();
        // The SIP server bills the call and keeps its recording.
        File recording = wav();
        // The 65 and 1 match the duration and the credits used that the summary shows; the
        // returned id identifies the recording.
        int recId = backend.recordCall("vfn900001", "9000000002", 65, 1, recording);

        EndCallActivity summary = open(EndCallActivity.class);
        // The summary fetches the bill and the recording in the background; it waits until both
        // have arrived.
        TestSupport.waitFor(() -> summary.creditsLeftTextView.length() > 0 && summary.callRecord != null);
        assertTrue(TestSupport.screenText(summary), TestSupport.screenText(summary).startsWith("Call ended\nUnknown Number\n"
                + "9000000002\nCall duration\n01:05\nCredits used\n1\nCredits left\n39\n"));
        // The credits left on the server are also saved in AppPrefs.
        assertEquals(39, AppPrefs.getInstance(app).getUserCredits());
        CallRecord stored = new CallRecordingDatabase(app).getAllCallRecordingItems().get(0);
        assertEquals(recId, stored.getRecId());
        // The stored record points at the backend's audio address for this REC_ID, not at a local
        // file.
        assertEquals(backend.url() + "/vfn_getVoiceRecordingAudio?REC_ID=" + recId, stored.getFileName());
        assertEquals("9000000002", stored.getCalleeNumber());

        summary.findViewById(R.id.playPauseImageView).performClick();
        assertTrue(summary.mediaPlayer.isPlaying());
        // The 2000 ms length from the media info provider is shown as 00:02.
        assertEquals("00:02", summary.fullDurationTextView.getText().toString());
        // The seek bar counts milliseconds, as the player does.
        shadowOf(summary.seekBar).getOnSeekBarChangeListener().onProgressChanged(summary.seekBar, 1500, true);
        idle();
        assertEquals(2000, summary.seekBar.getMax());
        assertEquals(1500, summary.mediaPlayer.getCurrentPosition());
        summary.findViewById(R.id.playPauseImageView).performClick();
        assertFalse(summary.mediaPlayer.isPlaying());

        summary.findViewById(R.id.shareLinearLayout).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share opens a chooser that wraps the text intent under EXTRA_INTENT.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("referral code ASHA01 "));

        summary.findViewById(R.id.submitContestButton).performClick();
        // peekNextStartedActivity waits without consuming the intent, which is read just below.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent submit = shadowOf(app).getNextStartedActivity();
        assertEquals(SubmitContestActivity.class.getName(), submit.getComponent().getClassName());
        // The file at wav_path has the same bytes as the recording the backend was given.
        assertArrayEquals(Files.readAllBytes(recording.toPath()),
                Files.readAllBytes(new File(submit.getStringExtra("wav_path")).toPath()));
        assertEquals(1, submit.getIntExtra("effect_id", -1));
        assertEquals(String.valueOf(recId), submit.getStringExtra("rec_id"));

        summary.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, new CallRecordingDatabase(app).getAllCallRecordingItems().size());
        assertEquals(View.GONE, summary.findViewById(R.id.recordPlayLayout).getVisibility());

        // Left while playing, the summary plays on once back.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<EndCallActivity> again = Robolectric.buildActivity(EndCallActivity.class, summary.getIntent()).setup();
        TestSupport.waitFor(() -> again.get().callRecord != null);
        again.get().findViewById(R.id.playPauseImageView).performClick();
        // After pause and resume the player reports not playing, and one tap on play starts it
        // again.
        again.pause().resume();
        assertFalse(again.get().mediaPlayer.isPlaying());
        again.get().findViewById(R.id.playPauseImageView).performClick();
        assertTrue(again.get().mediaPlayer.isPlaying());
    }

    @Test
    public void summaryWithoutBillOrRecordingOnTheServerShowsNeither() {
        // The duration is in milliseconds; IS_RECORDING "1" makes the summary look for a recording
        // as well.
        Intent ended = new Intent(app, EndCallActivity.class).putExtra("callee", "9000000002")
                .putExtra("duration", 5000L).putExtra("IS_RECORDING", "1");
        EndCallActivity summary = Robolectric.buildActivity(EndCallActivity.class, ended).setup().get();
        // Two requests are made, for the bill and for the recording; the wait lasts until both are
        // sent and an error toast appears.
        TestSupport.waitFor(() -> backend.requests().size() == 2 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There is some issue !", ShadowToast.getTextOfLatestToast());
        Dialog recording = ShadowDialog.getLatestDialog();
        // Its dialog is closed again because the server has no recording.
        assertFalse(recording.isShowing());
        assertEquals("", summary.creditsLeftTextView.getText().toString());
        assertEquals(0, new CallRecordingDatabase(app).getAllCallRecordingItems().size());
        // Play has no recording to open, and says so.
        summary.findViewById(R.id.playPauseImageView).performClick();
        // A second toast appears because there is nothing to play.
        assertEquals(2, ShadowToast.shownToastCount());

        // Without a recording, the credits summary's own dialog closes too.
        EndCallActivity plain = Robolectric.buildActivity(EndCallActivity.class, new Intent(app, EndCallActivity.class)
                .putExtra("callee", "9000000002").putExtra("duration", 5000L)).setup().get();
        TestSupport.finishRequests();
        Dialog credits = ShadowDialog.getLatestDialog();
        // A separate dialog instance is created, and it is closed as well when the bill lookup
        // finds nothing.
        assertNotSame(recording, credits);
        assertFalse(credits.isShowing());
        assertEquals("", plain.creditsLeftTextView.getText().toString());
    }

    /** Registers this phone with the SIP server, as InitializingActivity does after login. */
    private void register() {
        // Uses the number and token from setUp, so it matches the logged-in user.
        SipAccountManager manager = new SipAccountManager("9000000001", "token-asha", app);
        manager.initPjsip();
        manager.registerAccount();
    }

    private <T extends Activity> T open(Class<T> type) {
        // Consumes the next started activity, checks that it is of the expected type, and builds
        // it with that same intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the command the app last sent to MakeCallService, as the system would. */
    private void deliver() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Only the first command creates the service; later ones reuse it, so service state such
        // as muted carries over between commands.
        if (service == null)
            service = Robolectric.buildService(MakeCallService.class, intent).create();
        // Each command gets a new start id, and the idle then runs whatever the command posted.
        service.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    /** Picks the voice at this position (0 Original, 1 Kid, 2 Male) on SelectVoiceActivity. */
    private void pickVoice(FunCallActivity funCall, int position) {
        funCall.findViewById(R.id.buttonSelectVoice).performClick();
        SelectVoiceActivity select = open(SelectVoiceActivity.class);
        RecyclerView voices = select.findViewById(R.id.recyclerViewSelectVoice);
        // The row is tapped on its title view, which is what finishes the picker with a result.
        voices.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textViewEffectTitle).performClick();
        assertTrue(select.isFinishing());
        // select.getIntent() stands for the request intent the result answers.
        shadowOf(funCall).receiveResult(select.getIntent(), shadowOf(select).getResultCode(),
                shadowOf(select).getResultIntent());
    }

    /** Types the number, taps Call and lets the service dial; returns the call screen, bound to the service. */
    private MakeCallActivity call(FunCallActivity funCall, String number) {
        ((EditText) funCall.findViewById(R.id.editTextNumber)).setText(number);
        funCall.findViewById(R.id.buttonCall).performClick();
        // Forces deliver() to build a new service, so a previous call's state does not carry into
        // this one.
        service = null;
        deliver();
        // Maps the service's binder to its component, so the call screen's bindService connects to
        // this very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MakeCallService.class),
                service.get().onBind(null));
        MakeCallActivity screen = open(MakeCallActivity.class);
        // Lets the screen finish binding and show the call state before it is returned.
        idle();
        // Drops the screen's bindService, which Robolectric lists among the started services.
        shadowOf(app).getNextStartedService();
        return screen;
    }

    /** Half a second of 16 kHz mono 16-bit audio as a WAV file. */
    private File wav() throws IOException {
        // 16000 bytes make 8000 16-bit samples, which is 0.5 s at 16 kHz.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length; i += 2)
            pcm[i + 1] = (byte) (i % 40 < 20 ? 16 : -16);
        ByteBuffer data = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // This is a 44-byte header: a RIFF size of 36 plus the data length, a 16-byte fmt chunk,
        // PCM format 1, one channel, 16000 Hz, a byte rate of 32000 (16000 × 2), block align 2 and
        // 16 bits, then the data chunk.
        data.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        File file = File.createTempFile("call", ".wav");
        Files.write(file.toPath(), data.array());
        return file;
    }

    private CallLog lastCall() {
        ArrayList<CallLog> calls = new ContactsDatabase(app).getCallLogAsCallLog();
        // Treats the last row as the newest call; it throws if the log is empty.
        return calls.get(calls.size() - 1);
    }
}
