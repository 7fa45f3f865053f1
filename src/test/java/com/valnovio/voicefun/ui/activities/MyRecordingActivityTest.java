/*
 * Exercises the saved-recordings screen using only local storage. It writes WAV-sized files,
 * registers them in the recordings database and opens the screen. Then it plays, shares, submits
 * and deletes through each row's popup menu. Two prefs values decide whether the menu offers
 * contest submission: the contest status and whether a recording was already submitted. A create
 * listener records every `MediaPlayer`, so the player behind a dialog is the last one in
 * `players`.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.database.VoiceRecordingDatabaseHelper;
import com.valnovio.voicefun.models.EffectRecording;
import com.valnovio.voicefun.utils.AppPrefs;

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
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My recordings (job 3): list, play, share, submit and delete saved recordings. */
@RunWith(RobolectricTestRunner.class)
public class MyRecordingActivityTest {

    private Application app;
    /**
     * Filled by the create listener; the newest player is always at the end.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every clip reports sixty seconds, so playback cannot end by itself during the test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @Test
    public void listsPlaysSharesAndDeletesRecordings() throws Exception {
        // An open contest with no submission yet makes the menu offer three items, including
        // submit.
        AppPrefs.getInstance(app).setContestStatus(1);
        AppPrefs.getInstance(app).setSubmitRecordingStatusForContest(0);
        Date first = new Date(1700000000000L);
        // Row labels follow list position, so this first saved recording is shown as "Recording
        // 1".
        save("20231114_221320", 1, first);
        save("20231115_080000", 2, new Date(1700035200000L));
        MyRecordingActivity screen = Robolectric.buildActivity(MyRecordingActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewRecordings);
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Recording 1", text(row, R.id.calleeNumberTextView));
        // The expected time is formatted with the same pattern in the test's default locale and
        // time zone, so it does not depend on where the test runs.
        assertEquals(new SimpleDateFormat("dd MMMM, hh:mm a").format(first), text(row, R.id.timesTextView));

        // Play: the recording plays in a dialog until it is cancelled.
        row.findViewById(R.id.play_recording_ic).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(dialog.isShowing() && player.isPlaying());
        dialog.findViewById(R.id.cancel_dialog).performClick();
        // Cancelling must both close the dialog and stop the player.
        assertFalse(dialog.isShowing() || player.isPlaying());
        // A recording whose file is gone cannot be played: no player opens.
        File gone = recording("20231115_080000");
        gone.delete();
        // The file is deleted and its data source is made to throw `FileNotFoundException`, so
        // playing this row fails the way a missing file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(gone)), new FileNotFoundException(gone.getPath()));
        list.getChildAt(1).findViewById(R.id.play_recording_ic).performClick();
        // The latest dialog is still the first one, so no new dialog opened.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // Share opens the preview screen with the recording and its effect.
        ListPopupWindow menu = openMenu(screen, list, 1);
        // Menu items are share (0), delete (1) and submit (2).
        assertEquals(3, menu.getListView().getCount());
        menu.performItemClick(0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(EditRecordingActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(recording("20231115_080000").getPath(), share.getStringExtra("wav_path"));
        // The effect id comes from the database row written by `save`, here 2.
        assertEquals(2, share.getIntExtra("effect_id", -1));
        assertEquals(0, share.getIntExtra("isComingFromContest", -1));

        openMenu(screen, list, 0).performItemClick(2);
        Intent submit = shadowOf(app).getNextStartedActivity();
        assertEquals(AddVoiceEffectAndPreviewActivity.class.getName(), submit.getComponent().getClassName());
        assertEquals(recording("20231114_221320").getPath(), submit.getStringExtra("wav_path"));
        assertEquals(1, submit.getIntExtra("isFromSavedRecording", -1));

        // Delete asks, then removes the row; the other one becomes "Recording 1".
        openMenu(screen, list, 0).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the list has updated before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        List<EffectRecording> left = new VoiceRecordingDatabaseHelper(app).getAllVoiceRecordingItems();
        assertEquals(1, left.size());
        assertEquals("20231115_080000", left.get(0).getRecId());
        assertEquals(1, list.getChildCount());
        // The surviving row is renumbered because labels come from position, not from the id.
        assertEquals("Recording 1", text(list.getChildAt(0), R.id.calleeNumberTextView));
    }

    @Test
    public void offersNoContestAfterASubmissionAndShowsTheEmptyState() throws Exception {
        AppPrefs.getInstance(app).setContestStatus(1);
        // A recording has already been submitted, so the submit item must be missing.
        AppPrefs.getInstance(app).setSubmitRecordingStatusForContest(1);
        save("20231114_221320", 0, new Date());
        MyRecordingActivity screen = Robolectric.buildActivity(MyRecordingActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewRecordings);
        assertEquals(View.GONE, screen.findViewById(R.id.textViewNoRecordings).getVisibility());
        // Only share and delete remain.
        assertEquals(2, openMenu(screen, list, 0).getListView().getCount());

        new VoiceRecordingDatabaseHelper(app).deleteVoiceRecording(new VoiceRecordingDatabaseHelper(app).getAllVoiceRecordingItems().get(0));
        // A new activity instance is built because the first one does not see a deletion made
        // directly through the helper.
        screen = Robolectric.buildActivity(MyRecordingActivity.class).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNoRecordings).getVisibility());
    }

    private void save(String id, int effectId, Date time) throws Exception {
        File file = recording(id);
        file.getParentFile().mkdirs();
        // The file is zero-filled: 44 bytes, the size of a canonical WAV header, plus 32000 data
        // bytes.
        java.nio.file.Files.write(file.toPath(), new byte[44 + 32000]);
        EffectRecording item = new EffectRecording();
        item.setRecId(id);
        item.setEffectId(effectId);
        item.setFilePath(file.getPath());
        item.setTime(time);
        // The database row points at the file just written, so the screen lists it and can play
        // it.
        new VoiceRecordingDatabaseHelper(app).insertVoiceRecording(item);
    }

    private File recording(String id) {
        // Paths follow the screen's naming pattern, so the share and submit extras can be compared
        // to them.
        return new File(app.getFilesDir(), "VFun/voice_recordings/" + id + "_mix_voice_rec_audio.wav");
    }

    private ListPopupWindow openMenu(MyRecordingActivity screen, RecyclerView list, int position) {
        list.getChildAt(position).findViewById(R.id.more_options_ic).performClick();
        // Tapping a row's more-options icon shows a `ListPopupWindow`; the latest one Robolectric
        // tracked is that row's menu.
        return shadowOf(app).getLatestListPopupWindow();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
