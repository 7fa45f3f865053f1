/*
 * Covers the contest take from the microphone through to submission. It records against a
 * simulated tone source, picks a voice on the effects screen, previews it, and submits to a stub
 * backend. The backend then shows the new entry on the leaderboard. Other tests cover the
 * 20-second minimum, the automatic stop at two minutes, and stopping when the screen is destroyed.
 * Looper time drives the countdown timer, while the recorder writes on its own thread, so file
 * sizes are polled with `waitFor`.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a contest take, choosing its voice and submitting it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingForContestActivityTest {

    private StubBackend backend;
    private Application app;
    /**
     * Every data source the media player host is asked about, in order; it shows which files were
     * actually played.
     */
    private final List<DataSource> played = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn("vfn900003", "Meera", "9000000003");
        // The microphone: a 440 Hz tone, delivered as fast as 16 kHz mono 16-bit audio comes in.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads so that the sine wave continues without a jump at each buffer
            // boundary.
            int sample;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    // At 16000 samples of 2 bytes each, 32 bytes arrive per millisecond, so a
                    // 3200-byte read sleeps 100 ms, about real time.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The `i + 1` bound writes only whole 16-bit samples, low byte first; a trailing
                // odd byte is left untouched.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    // An amplitude of 8000 stays well inside the 16-bit range.
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000));
                    buffer[i] = (byte) value;
                    buffer[i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        // The media player host: every file plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void takeOfTwentyFiveSecondsIsVoicedAndSubmitted() throws Exception {
        RecordingForContestActivity recording = open();
        // Frames follow the test's clock, so the two-minute progress animation does not finish at once.
        ShadowChoreographer.setPaused(true);
        tapRecord(recording);
        idle(Duration.ofSeconds(25));
        // The recorder writes on its own thread, so the test waits until more than 8000 raw bytes
        // exist before going on.
        TestSupport.waitFor(() -> new File(FileUtils.getTempRawFile()).length() > 8000);
        // The timer counts down from 2:00; 25 seconds of looper time leaves 1:35.
        assertEquals("1:35", text(recording, R.id.timerText));
        tapRecord(recording);
        assertEquals("Tap to record again", text(recording, R.id.textViewRecordingStatus));
        ShadowChoreographer.setPaused(false);
        byte[] take = Files.readAllBytes(new File(FileUtils.getTempRecordingFile()).toPath());
        assertEquals("RIFF", new String(take, 0, 4, "US-ASCII"));
        // More than 8044 bytes means more than 8000 bytes of audio after the 44-byte header.
        assertTrue(take.length > 8044);

        recording.findViewById(R.id.changeVoiceBtn).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // The effects screen gets the finished WAV, not the raw capture.
        assertEquals(FileUtils.getTempRecordingFile(), next.getStringExtra("wav_path"));
        ActivityController<AddVoiceEffectAndPreviewActivity> effectsController = Robolectric.buildActivity(AddVoiceEffectAndPreviewActivity.class, next).setup();
        AddVoiceEffectAndPreviewActivity effects = effectsController.get();
        assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());
        RecyclerView list = effects.findViewById(R.id.recyclerViewVoiceChanger);
        ContestScreens.frames();
        // The effects list offers three voices.
        assertEquals(3, list.getAdapter().getItemCount());

        // Preview the kid voice: the take is mixed with the effect and played.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewPlayEffect).performClick();
        byte[] preview = Files.readAllBytes(new File(FileUtils.getTempMixedFile()).toPath());
        assertEquals("RIFF", new String(preview, 0, 4, "US-ASCII"));
        // The first 8000 audio bytes, after the headers, must differ, which shows the effect was
        // applied.
        assertFalse(Arrays.equals(Arrays.copyOfRange(take, 44, 8044), Arrays.copyOfRange(preview, 44, 8044)));
        // Exactly one source was played, and it is the mixed file, not the original take.
        assertEquals(Collections.singletonList(DataSource.toDataSource(app, Uri.fromFile(new File(FileUtils.getTempMixedFile())))), played);
        // Another preview releases the first player; closing the screen, the second.
        ContestScreens.frames();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageViewPlayEffect).performClick();
        // Starting a second preview released the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        ContestScreens.frames();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewSelectEffect).performClick();
        effectsController.pause().stop().destroy();
        // Destroying the effects screen released the second player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(SubmitContestActivity.class.getName(), next.getComponent().getClassName());
        // The selected voice's position, 1, is passed on as the effect id.
        assertEquals(1, next.getIntExtra("effect_id", -1));
        SubmitContestActivity submit = Robolectric.buildActivity(SubmitContestActivity.class, next).setup().get();
        // Read before submission finishes; it must match the `REC_NAME` that is sent.
        String name = ((TextView) submit.findViewById(R.id.fileNameEditText)).getText().toString();
        TestSupport.waitFor(() -> TestSupport.screenText(submit).contains("Your recording has been submitted!"));

        // No other request reached the stub before this one, so the submission is request 0.
        StubBackend.Request request = backend.requests().get(0);
        assertEquals("/vfn_submitVoiceRec", request.path);
        assertEquals("vfn900003", request.query.get("REG_ID"));
        assertEquals("Meera", request.query.get("USER_NAME"));
        assertEquals("1", request.query.get("EFFECT_ID"));
        assertEquals("1", request.query.get("CONTEST_ID"));
        assertEquals(name, request.query.get("REC_NAME"));
        // The upload body is exactly the file named by `wav_path`.
        assertArrayEquals(Files.readAllBytes(new File(next.getStringExtra("wav_path")).toPath()), request.body);
        // The prefs flag now records that a recording was submitted.
        assertEquals(1, AppPrefs.getInstance(app).getSubmitRecordingStatusForContest());

        submit.findViewById(R.id.seeLeaderBoardBtn).performClick();
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> board.adapter.getItemCount() == 5);
        // The four seeded entries plus the new take make five, with the new take last.
        assertTrue(ContestScreens.rowText(board.recyclerView, 4).startsWith("5\nMeera\n"));
    }

    @Test
    public void takeShorterThanTwentySecondsIsNotVoiced() {
        RecordingForContestActivity recording = open();
        ShadowChoreographer.setPaused(true);
        tapRecord(recording);
        idle(Duration.ofSeconds(5));
        tapRecord(recording);

        recording.findViewById(R.id.changeVoiceBtn).performClick();
        // Five seconds is below the 20-second minimum, so a toast is shown and no screen is
        // started.
        assertEquals("Please record at least 20 seconds.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void recordingStopsByItselfAfterTwoMinutes() {
        RecordingForContestActivity recording = open();
        tapRecord(recording);
        // Two minutes of looper time runs the countdown to its end without a second tap.
        idle(Duration.ofMinutes(2));

        assertEquals("00:00", text(recording, R.id.timerText));
        // More than the 44-byte header shows that the automatic stop still wrote audio.
        assertTrue(new File(FileUtils.getTempRecordingFile()).length() > 44);
        recording.findViewById(R.id.changeVoiceBtn).performClick();
        assertEquals(AddVoiceEffectAndPreviewActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The button now starts over instead of stopping again.
        tapRecord(recording);
        // After an automatic stop the next tap starts a fresh take with the full two minutes.
        assertEquals("2:00", text(recording, R.id.timerText));
    }

    @Test
    public void closingTheScreenStopsTheRecording() throws Exception {
        ActivityController<RecordingForContestActivity> controller = Robolectric.buildActivity(RecordingForContestActivity.class,
                new Intent(app, RecordingForContestActivity.class).putExtra("isComingFromContest", 1)).setup();
        RecordingForContestActivity recording = controller.get();
        ShadowChoreographer.setPaused(true);
        tapRecord(recording);
        idle(Duration.ofSeconds(5));
        File raw = new File(FileUtils.getTempRawFile());
        // The recording must really be under way before the screen is destroyed.
        TestSupport.waitFor(() -> raw.length() > 8000);

        controller.pause().stop().destroy();
        long length = raw.length();
        idle(Duration.ofSeconds(10));
        // The recorder runs on real time, so a short real sleep is needed to catch any writes that
        // continue after destroy.
        Thread.sleep(300);
        assertEquals(length, raw.length());
        // The timer stayed at 1:55, five seconds in, while looper time advanced by ten more
        // seconds.
        assertEquals("1:55", text(recording, R.id.timerText));
        assertFalse(recording.progressAnimator.isRunning());
    }

    private RecordingForContestActivity open() {
        Intent intent = new Intent(app, RecordingForContestActivity.class).putExtra("isComingFromContest", 1);
        // The contest flag selects the contest flow on this screen.
        return Robolectric.buildActivity(RecordingForContestActivity.class, intent).setup().get();
    }

    private static void tapRecord(RecordingForContestActivity recording) {
        recording.findViewById(R.id.startRecordingBtn).performClick();
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock, which drives the countdown and any posted callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(RecordingForContestActivity recording, int id) {
        return ((TextView) recording.findViewById(id)).getText().toString();
    }
}
