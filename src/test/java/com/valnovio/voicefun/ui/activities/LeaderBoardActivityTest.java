/*
 * Drives the contest leaderboard against a stub backend, logged in as the third stub user. It
 * checks the podium and ranked rows, paging by the `FROM` offset, and like and unlike requests
 * with their on-screen counts. It also covers downloading an entry and playing it in a dialog
 * until the player is released. Loading is asynchronous, so every screen is opened through
 * `open()`, which waits for rows. Assertions index `backend.requests()` by position, which relies
 * on the order in which the screen sends its calls.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;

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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contest leaderboard: podium, rows and paging, likes, and playing an entry. */
@RunWith(RobolectricTestRunner.class)
public class LeaderBoardActivityTest {

    /**
     * Holds every request the screen sends; several assertions read it by index.
     */
    private StubBackend backend;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        TestSupport.logIn("vfn900003", "Meera", "9000000003");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void podiumAndRowsShowTheRankingAndTheNextPageFollows() throws Exception {
        // Four more entries by Ravi: eight in all, so the list takes two pages of five.
        for (int i = 1; i <= 4; i++)
            ContestScreens.post(backend.url() + "/vfn_submitVoiceRec?REG_ID=vfn900002&USER_NAME=Ravi&MOBILE=9000000002"
                    + "&EFFECT_ID=2&CONTEST_ID=1&REC_NAME=Take+" + i, ContestScreens.wav(8000));
        LeaderBoardActivity board = open();

        // The podium reads in the order 2nd, 1st, 3rd, each name followed by its like count.
        assertTrue(TestSupport.screenText(board).startsWith("Leaderboard\n2nd\nRavi\n1\n1st\nAsha\n2\n3rd\nMeera\n0\n"));
        assertEquals("1\nAsha\n20-03-2019 , 10:15:30\n2019-03-20 10:15\n2 Likes\n", ContestScreens.rowText(board.recyclerView, 0));
        assertEquals("3\nMeera\n22-03-2019 , 09:45:00\n2019-03-22 09:45\n0 Likes\n", ContestScreens.rowText(board.recyclerView, 2));

        // Fetching row 4, the last row of the first page, is what makes the screen ask for the
        // next page.
        ContestScreens.row(board.recyclerView, 4);
        TestSupport.waitFor(() -> board.adapter.getItemCount() == 8);
        assertTrue(ContestScreens.rowText(board.recyclerView, 7).startsWith("8\nRavi\n"));
        // The last row asks once for a page after it; that page is empty and nothing more is asked.
        ContestScreens.settle();
        // The offsets advance by the rows already held: 0, then 5 after a full page, then 8 after
        // a page of three that came back empty.
        assertEquals(Arrays.asList("0", "5", "8"), pagesAsked());
    }

    @Test
    public void likeAndUnlikeChangeTheCountsHereAndOnTheServer() {
        LeaderBoardActivity board = open();
        // Meera likes Asha's entry already: its row shows the liked icon.
        ContestScreens.row(board.recyclerView, 0).findViewById(R.id.leaderBoardLikeIconImageView).performClick();
        // A split limit of 5 keeps the fifth field, the like count, with its trailing newline.
        assertEquals("1 Likes\n", ContestScreens.rowText(board.recyclerView, 0).split("\n", 5)[4]);
        ContestScreens.row(board.recyclerView, 1).findViewById(R.id.leaderBoardUnlikeIconImageView).performClick();
        assertTrue(ContestScreens.rowText(board.recyclerView, 1).endsWith("2 Likes\n"));
        ContestScreens.settle();

        // Request 0 is the leaderboard load; 1 and 2 are the unlike and the like, in the order of
        // the taps.
        StubBackend.Request unlike = backend.requests().get(1);
        assertEquals("/vfn_likeRecordVoiceRec", unlike.path);
        assertEquals("vfn900003", unlike.form().get("REG_ID"));
        assertEquals("5001", unlike.form().get("REC_ID"));
        // `ACTION_ID` 0 means unlike and 1 means like; `REC_ID` 5001 is the entry in row 0.
        assertEquals("0", unlike.form().get("ACTION_ID"));
        assertEquals("1", backend.requests().get(2).form().get("ACTION_ID"));
        LeaderBoardActivity again = open();
        // A fresh screen loads from the server, so the swapped podium shows that both changes were
        // stored there, not only on screen.
        assertTrue(TestSupport.screenText(again).startsWith("Leaderboard\n2nd\nAsha\n1\n1st\nRavi\n2\n"));
    }

    @Test
    public void playDownloadsTheEntryAndPlaysItInADialog() throws Exception {
        File audio = new File(FileUtils.getCallRecordedAudioDirectory(), "5002.wav");
        // Both cached files are removed so that each tap has to download its entry.
        audio.delete();
        File unplayable = new File(FileUtils.getCallRecordedAudioDirectory(), "5001.wav");
        unplayable.delete();
        // Every clip reports a length of two seconds, which sets the timings below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Preparing 5001.wav throws, which stands in for a downloaded file that is not audio.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(unplayable)), new IOException("not audio"));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> players.add(created));
        LeaderBoardActivity board = open();

        ContestScreens.row(board.recyclerView, 1).findViewById(R.id.playRecordingImageView).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cancel_dialog) != null);
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        // Request 1 is the download of the entry in row 1.
        assertEquals("5002", backend.requests().get(1).query.get("REC_ID"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/media/entry5002.wav").toPath()),
                Files.readAllBytes(audio.toPath()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // This waits for a progress of at least 50, one second into the two-second clip, because
        // the bar is updated from a background thread.
        TestSupport.waitFor(() -> ((ProgressBar) player.findViewById(R.id.progressBar)).getProgress() >= 50);
        // Playback ends after two seconds: the dialog closes, the progress thread stops and the
        // player is freed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Both conditions are polled because the dialog closes on the main thread while the
        // progress thread ends on its own.
        TestSupport.waitFor(() -> !player.isShowing() && !progressThreadRunning());
        // `END` is the state Robolectric's `ShadowMediaPlayer` reaches once the player has been
        // released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // Asha's entry comes down but cannot be played: no player opens.
        ContestScreens.row(board.recyclerView, 0).findViewById(R.id.playRecordingImageView).performClick();
        ContestScreens.settle();
        // The download of the unplayable entry still took place; only playback failed.
        assertTrue(unplayable.exists());
        // Only the first play opened a player dialog; the failed one opened none.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> dialog.findViewById(R.id.cancel_dialog) != null).count());
    }

    private LeaderBoardActivity open() {
        LeaderBoardActivity board = Robolectric.buildActivity(LeaderBoardActivity.class).setup().get();
        // The adapter fills after the stub replies, so callers get a screen that already has rows.
        TestSupport.waitFor(() -> board.adapter.getItemCount() > 0);
        return board;
    }

    /**
     * Collects the `FROM` value of each leaderboard request, in the order sent.
     */
    private List<String> pagesAsked() {
        List<String> from = new ArrayList<>();
        for (StubBackend.Request request : backend.requests())
            if (request.path.equals("/vfn_getLeaderBoardVoiceRec"))
                from.add(request.query.get("FROM"));
        return from;
    }

    /**
     * Scans the stacks of all live threads for a frame whose class name ends with
     * `PlayerProgressRunnable`; none means the progress loop has exited.
     */
    private static boolean progressThreadRunning() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().endsWith("PlayerProgressRunnable"))
                    return true;
        return false;
    }
}
