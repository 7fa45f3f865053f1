/*
 * Writes a WAV take into the cache directory and opens the submit screen on it as a logged-in
 * user; the screen uploads the take to the stub backend by itself. One test follows an accepted
 * take to the success screen and its share intent. The other follows a take holding only a header
 * to the server's refusal dialog. The submit status in prefs records each outcome.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Submitting a voiced take: the server's answer, and sharing the entry's link. */
@RunWith(RobolectricTestRunner.class)
public class SubmitContestActivityTest {

    private StubBackend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Seeds a logged-in session so the screen submits as a registered user.
        TestSupport.logIn("vfn900002", "Ravi", "9000000002");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void successScreenSharesTheEntryLink() throws Exception {
        // 16000 samples at 16 kHz is one second of sound.
        SubmitContestActivity submit = open(16000);
        TestSupport.waitFor(() -> TestSupport.screenText(submit).contains("Your recording has been submitted!"));
        // A status of 1 is saved only after the server accepts the take.
        assertEquals(1, AppPrefs.getInstance(app).getSubmitRecordingStatusForContest());

        submit.findViewById(R.id.shareLinkButton).performClick();
        // Sharing wraps a SEND intent in a chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // The link carries the entry id the server answered with.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Listen recording from - https://share.example/rec/?ID=6001\n"));
        Uri thumbnail = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The thumbnail goes out as a content URI served by the app's file provider, not as a file
        // path.
        assertEquals("content://com.valnovio.voicefun.fileprovider/vfun/share_rec_thumbnail_for_contest.jpg", thumbnail.toString());
    }

    @Test
    public void refusalShowsTheServersMessageAndClosesTheScreen() throws Exception {
        // A take without any sound: the WAV header alone.
        SubmitContestActivity submit = open(0);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No recording received.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A refused take leaves the status at 0.
        assertEquals(0, AppPrefs.getInstance(app).getSubmitRecordingStatusForContest());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ContestScreens.frames();
        // Tapping the negative button closes the screen once the posted frames have run.
        assertTrue(submit.isFinishing());
    }

    /** Opens the submit screen for a take of the given number of samples (16 kHz mono 16-bit). */
    private SubmitContestActivity open(int samples) throws IOException {
        // The same file name is reused, so each call overwrites the previous take.
        File take = new File(app.getCacheDir(), "take.wav");
        Files.write(take.toPath(), ContestScreens.wav(samples));
        Intent intent = new Intent(app, SubmitContestActivity.class)
                .putExtra("wav_path", take.getPath()).putExtra("effect_id", 2).putExtra("rec_id", "20250101_120000");
        // The screen gets the file path, the effect id and the recording id only through these
        // extras.
        return Robolectric.buildActivity(SubmitContestActivity.class, intent).setup().get();
    }
}
