/*
 * Exercises the voice changer screen: recording from a simulated microphone, previewing each
 * effect and handing the chosen one to the editor. A package-manager shadow makes runtime grants
 * visible to permission checks, and setUp fixes every media file at two seconds and keeps each
 * MediaPlayer created, so the tests can check that previews release their players in order. tone()
 * supplies a 440 Hz signal at real-time pace and frequency() measures the pitch of the exported
 * files, which is how each effect's shift is checked. The microphone writes on real time, so the
 * tests wait with Thread.sleep where running the main looper would drive the two-minute progress
 * bar.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The voice changer (job 1): record from the microphone, preview the effects, pick one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = InitVoiceChangerActivityTest.RuntimePermissions.class)
public class InitVoiceChangerActivityTest {

    /** The package manager answers for the app's own permissions from the runtime grants, as a device does. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class RuntimePermissions extends ShadowApplicationPackageManager {
        /**
         * Ignores packageName and asks the application with this process's pid and uid, so a grant
         * made through shadowOf(app).grantPermissions changes what the package manager answers.
         */
        @Implementation
        protected int checkPermission(String permission, String packageName) {
            return RuntimeEnvironment.getApplication().checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
        }
    }

    private StubBackend backend;
    private Application app;
    /**
     * Every MediaPlayer in creation order; index i belongs to the i-th preview.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn("vfn900001", "Asha", "9000000001");
        // Every media source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Amplitude 8000, within a signed 16-bit sample's range of 32767.
        ShadowAudioRecord.setSourceProvider(tone(8000));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void recordsPreviewsEachEffectAndOpensTheChosenOne() throws Exception {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.layoutButtonVoiceChanger).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<InitVoiceChangerActivity> controller = Robolectric.buildActivity(InitVoiceChangerActivity.class, started).setup();
        InitVoiceChangerActivity screen = controller.get();
        // Closes the dialog the screen shows on opening before any recording button is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

        // Without the permission the first tap asks for it.
        View record = screen.findViewById(R.id.startRecordingBtn);
        record.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the explanation leads to the system permission request checked after the
        // looper runs.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        record.performClick();
        // Waits without running the main looper: Robolectric would run the two-minute bar to its end.
        File raw = new File(FileUtils.getTempRawFile());
        // Polls until one second of audio, 32000 bytes at 16 kHz 16-bit mono, is on disk, giving
        // up after ten seconds.
        for (long end = System.currentTimeMillis() + 10000; raw.length() < 32000 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        // The second tap stops recording; two seconds on the main clock let the screen write the
        // recording file.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(screen.getString(R.string.record_again_text), statusText(screen));
        // The recording is the raw samples plus the 44-byte WAV header.
        assertEquals(44 + raw.length(), new File(FileUtils.getTempRecordingFile()).length());

        // Each preview exports the recording with its effect: original, kid (+3 semitones), male (-3).
        RecyclerView list = screen.findViewById(R.id.recyclerViewVoiceChanger);
        // Worked: 440 × 2^(3/12) ≈ 523.25 Hz and 440 × 2^(-3/12) ≈ 369.99 Hz, each checked within
        // 4 Hz.
        double[] expected = {440, 440 * Math.pow(2, 3 / 12.0), 440 * Math.pow(2, -3 / 12.0)};
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageViewPlayEffect).performClick();
            assertEquals(expected[i], frequency(FileUtils.getTempMixedFile()), 4);
        }
        // Each preview released the one before.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageViewSelectEffect).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(EditRecordingActivity.class.getName(), edit.getComponent().getClassName());
        // Position 1 is the kid effect, so its id travels to the editor together with the mixed
        // file of the last preview.
        assertEquals(1, edit.getIntExtra("effect_id", -1));
        assertEquals(0, edit.getIntExtra("isComingFromContest", -1));
        assertEquals(FileUtils.getTempMixedFile(), edit.getStringExtra("wav_path"));

        // Reset: ready to record again, the last preview's player released.
        record.performClick();
        assertEquals(screen.getString(R.string.start_recording_text), statusText(screen));
        assertEquals("2:00", ((TextView) screen.findViewById(R.id.timerText)).getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());

        // Closing the screen while recording stops the microphone, the countdown and the bar.
        ShadowChoreographer.setPaused(true);
        record.performClick();
        // Real sleeps give the microphone thread time to write before the screen closes, and then
        // to show it writes nothing after.
        Thread.sleep(300);
        controller.pause().stop().destroy();
        long length = raw.length();
        String time = ((TextView) screen.findViewById(R.id.timerText)).getText().toString();
        // Ten seconds on the main clock would move a running countdown; both the file length and
        // the timer text must stay as they were.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertEquals(length, raw.length());
        assertEquals(time, ((TextView) screen.findViewById(R.id.timerText)).getText().toString());
        assertFalse(screen.progressAnimator.isRunning());
    }

    @Test
    public void stopsByItselfAfterTwoMinutes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Opens the screen directly with isComingFromContest 0, skipping the home screen, with the
        // permission already granted.
        InitVoiceChangerActivity screen = Robolectric.buildActivity(InitVoiceChangerActivity.class,
                new Intent().putExtra("isComingFromContest", 0)).setup().get();
        screen.findViewById(R.id.startRecordingBtn).performClick();
        long start = android.os.SystemClock.uptimeMillis();
        // The looper runs the progress bar's frames, moving the clock, until the bar ends the recording.
        shadowOf(Looper.getMainLooper()).idle();
        // The recording must end near 121 s of main-clock time, accepted from 120000 to 122000 ms.
        assertEquals(121000, android.os.SystemClock.uptimeMillis() - start, 1000);
        assertEquals(screen.getString(R.string.stop_recording_msg), statusText(screen));
        assertEquals(44 + new File(FileUtils.getTempRawFile()).length(), new File(FileUtils.getTempRecordingFile()).length());
    }

    /** The microphone: a 440 Hz tone of the given amplitude, delivered no faster than 16 kHz. */
    public static ShadowAudioRecord.AudioRecordSourceProvider tone(final int amplitude) {
        // Returns a fresh source per AudioRecord; its sample counter persists across reads, so the
        // wave continues without a break between buffers.
        return record -> new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size / 2; i++, sample++) {
                    // Sample n is amplitude × sin(2π × 440 × n / 16000), written little-endian,
                    // low byte first.
                    short s = (short) (amplitude * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                    data[offset + 2 * i] = (byte) s;
                    data[offset + 2 * i + 1] = (byte) (s >> 8);
                }
                try {
                    // 16 kHz 16-bit mono is 32000 bytes a second, 32 bytes per millisecond, so a
                    // 3200-byte read sleeps 100 ms, keeping delivery near real time.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Reports only whole samples: a size of 3201 returns 3200.
                return size / 2 * 2;
            }
        };
    }

    private static String statusText(InitVoiceChangerActivity screen) {
        return ((TextView) screen.findViewById(R.id.textViewRecordingStatus)).getText().toString();
    }

    /* The tone's frequency in a 16 kHz mono WAV, from the rising zero crossings. */
    static double frequency(String wavPath) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(wavPath, "r")) {
            // Skips the 44-byte header and reads the rest as 16-bit little-endian samples.
            byte[] data = new byte[(int) file.length() - 44];
            file.seek(44);
            file.readFully(data);
            int first = -1, last = -1, crossings = 0;
            short previous = 0;
            // Starts at sample 1600, a tenth of a second into the file.
            for (int i = 1600; i < data.length / 2; i++) {
                short s = (short) ((data[2 * i] & 0xff) | data[2 * i + 1] << 8);
                // A rising crossing is a negative sample followed by a non-negative one; the first
                // crossing only marks the start, and each later one completes a period.
                if (previous < 0 && s >= 0) {
                    if (first < 0)
                        first = i;
                    else
                        crossings++;
                    last = i;
                }
                previous = s;
            }
            // Worked: 44 periods over 1600 samples give 44 × 16000 / 1600 = 440 Hz. With fewer
            // than two crossings both the count and the span are zero, and the result is NaN.
            return crossings * 16000.0 / (last - first);
        }
    }
}
