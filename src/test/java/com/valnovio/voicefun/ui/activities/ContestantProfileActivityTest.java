/*
 * Checks the user's own contest profile against the stub backend: the totals, the list of own
 * entries with paging, the empty case, and a row's share and play buttons. setUp starts the
 * backend and logs in; each test then opens the profile through open, which waits until the
 * contestant's name has loaded. Request order in the backend log is part of the asserts, so the
 * posts a test makes first shift the indexes it checks. The play test relies on the media player
 * shadow's settings and a thread scan to see playback finish and its polling end.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's own contest profile: totals, own entries with paging, sharing and playing them. */
@RunWith(RobolectricTestRunner.class)
public class ContestantProfileActivityTest {

    private StubBackend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn("vfn900001", "Asha", "9000000001");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void profileShowsTotalsAndOwnEntriesPageByPage() throws Exception {
        // Four more takes of Asha: six entries, newest first, in two pages of five.
        for (int i = 1; i <= 4; i++)
            ContestScreens.post(backend.url() + "/vfn_submitVoiceRec?REG_ID=vfn900001&USER_NAME=Asha&MOBILE=9000000001"
                    + "&EFFECT_ID=0&CONTEST_ID=1&REC_NAME=Take+" + i, ContestScreens.wav(8000));
        // The four posts above have completed before the screen opens, so the profile's first page
        // already includes them.
        ContestantProfileActivity profile = open("vfn900001", "Asha");

        String text = TestSupport.screenText(profile);
        // Name, likes, score and rank appear in this order, each value followed by its label.
        assertTrue(text, text.contains("Asha\n2\nLikes\n2\nScore\n1\nRank\n"));
        assertTrue(!text.contains("No submitted recordings yet."));
        // The four posts are requests 0 to 3, so the profile's details fetch is the fifth.
        StubBackend.Request first = backend.requests().get(4);
        assertEquals("/vfn_getContestantDetailsVoiceRec", first.path);
        assertEquals("vfn900001", first.query.get("CONTESTANT_ID"));

        // Scrolling to the last row of the first page of five makes the list ask for the next
        // page; the wait below holds until all six entries are there.
        ContestScreens.row(profile.recordingsList, 4);
        TestSupport.waitFor(() -> profile.recordingsList.getAdapter().getItemCount() == 6);
        // Rows run newest first, so row 5 is the oldest entry; each row shows its date and time,
        // then its like count.
        assertEquals("20-03-2019 , 10:15:30\n2 Likes\n", ContestScreens.rowText(profile.recordingsList, 5));
        assertEquals("23-03-2019 , 20:30:05\n0 Likes\n", ContestScreens.rowText(profile.recordingsList, 4));
        ContestScreens.settle();
        // After the list settles there are exactly seven requests; the last asks for entries from
        // 6 onward, past the six already loaded.
        assertEquals(7, backend.requests().size());
        assertEquals("6", backend.requests().get(6).query.get("FROM"));
    }

    @Test
    public void contestantWithoutEntriesSeesOnlyTheirName() throws Exception {
        // Registers a new number and names it through the backend as form posts, creating a
        // contestant with no entries.
        ContestScreens.post(backend.url() + "/vfn_register", "COUNTRY_CODE=%2B91&NUMBER=9000000077".getBytes(StandardCharsets.UTF_8));
        ContestScreens.post(backend.url() + "/vfn_setProfile", "REG_ID=vfn001001&NAME=Kiran".getBytes(StandardCharsets.UTF_8));
        TestSupport.logIn("vfn001001", "Kiran", "9000000077");
        ContestantProfileActivity profile = open("vfn001001", "Kiran");

        assertTrue(TestSupport.screenText(profile).contains("Kiran\n0\nLikes\n0\nScore\n0\nRank\nNo submitted recordings yet.\n"));
        assertEquals(0, profile.recordingsList.getAdapter().getItemCount());
    }

    @Test
    public void rowSharesTheEntryLinkAndPlaysTheEntry() throws Exception {
        // Removing any cached copies makes both play taps download their recordings again.
        new File(FileUtils.getCallRecordedAudioDirectory(), "5004.wav").delete();
        File unplayable = new File(FileUtils.getCallRecordedAudioDirectory(), "5001.wav");
        unplayable.delete();
        // Every source reports a length of 1000 ms, so playback ends after one second of fake
        // time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The older entry's local file is tied to an IOException, so setting it as the player's
        // source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(unplayable)), new IOException("not audio"));
        List<MediaPlayer> players = new ArrayList<>();
        // Keeps each created player so the first one's final state can be checked after playback.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        ContestantProfileActivity profile = open("vfn900001", "Asha");

        ContestScreens.row(profile.recordingsList, 0).findViewById(R.id.shareLink).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text links to the entry by its recording id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Listen recording from - https://demo.example/VoiceFunCallRec/?ID=5004\n"));
        assertEquals("content://com.valnovio.voicefun.fileprovider/vfun/share_rec_thumbnail_for_contest.jpg",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        ContestScreens.row(profile.recordingsList, 0).findViewById(R.id.play_recording_ic).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cancel_dialog) != null);
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        // Request 0 was the profile details; request 1 is the download of the tapped entry, sent
        // with its recording id.
        assertEquals("5004", backend.requests().get(1).query.get("REC_ID"));
        // Playback ends after a second: the dialog closes, polling stops and the player is freed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestSupport.waitFor(() -> !player.isShowing() && !pollingThreadRunning());
        // END is the state the shadow reaches once the player is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The older entry comes down but cannot be played: no player opens.
        ContestScreens.row(profile.recordingsList, 1).findViewById(R.id.play_recording_ic).performClick();
        ContestScreens.settle();
        // The file was still downloaded, but only one player dialog was ever shown, from the first
        // play.
        assertTrue(unplayable.exists());
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.findViewById(R.id.cancel_dialog) != null).count());
    }

    /** Opens the profile and waits for its name to show. */
    private ContestantProfileActivity open(String contestantId, String name) {
        // The contestant id is the only extra; the name is not passed and must come from the
        // backend.
        Intent intent = new Intent(app, ContestantProfileActivity.class).putExtra("CONTESTANT_ID", contestantId);
        ContestantProfileActivity profile = Robolectric.buildActivity(ContestantProfileActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> profile.nameText.getText().toString().equals(name));
        ContestScreens.frames();
        return profile;
    }

    /**
     * Scans every live thread's stack for a frame from a nested or anonymous class of
     * ContestantLeaderboardAdapter, which the dollar sign in the class name marks; false means no
     * such code is running on any thread.
     */
    private static boolean pollingThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith("com.valnovio.voicefun.adapters.ContestantLeaderboardAdapter$"))
                    return true;
        return false;
    }
}
