/*
 * Lets the user pick one sound from the category passed in the launching intent, plays a preview
 * on each tap, and returns the index of the chosen sound. Tapping a row whose sound has no local
 * file downloads it first. The download callback stores the path, saves it to the database and
 * replays the tap, so the normal selection path then runs. selectedPosition is shared by the row
 * renderer, the click handler, playAudio and the confirm button. The single MediaPlayer is
 * replaced on each play, stopped in onPause and released in onDestroy.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.SoundEffect;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectSongActivity extends BaseActivity {
    /**
     * Category read from the "category" extra. onCreate and downloadAudio both read its audio
     * list.
     */
    private Greeting category;
    ArrayAdapter<String> adapter;
    private MainDatabaseHelper audioDatabase;
    private ListView listView;
    MediaPlayer mediaPlayer;
    /**
     * Index of the chosen row, or -1 when none is chosen. It is set only for a row whose sound
     * already has a local path, so playAudio can build a file from it.
     */
    int selectedPosition = -1;
    /**
     * Row positions in the list and indexes in displayNames point at the same entries in this
     * list.
     */
    private ArrayList<SoundEffect> audios;
    private ArrayList<String> displayNames;
    private AppPrefs session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_song);
        session = AppPrefs.getInstance(this);

        audioDatabase = new MainDatabaseHelper(this);

        // There is no null check, so the activity cannot start without this extra.
        category = (Greeting) getIntent().getSerializableExtra("category");

        audios = category.getAudios();
        displayNames = new ArrayList<>();

        // Labels keep the order of audios, with underscores turned into spaces. For example,
        // "happy_birthday" is shown as "happy birthday".
        for (int i = 0; i < audios.size(); i++) {
            String name = audios.get(i).getName();
            displayNames.add(name.replace('_', ' '));
        }

        listView = findViewById(R.id.listviewSelectSong);

        // The activated layout lets setItemChecked mark the chosen row. getView also sets the
        // style of every row, bold at 18 for the selected one and normal at 14 for the rest,
        // because recycled views keep whatever style they had last.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, displayNames) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Use super class to create the View
                View v = super.getView(position, convertView, parent);
                // highlight position of selected item
                if (position == selectedPosition) {
                    ((TextView) v.findViewById(android.R.id.text1)).setTypeface(null, Typeface.BOLD);
                    ((TextView) v.findViewById(android.R.id.text1)).setTextSize(18);
                } else {
                    ((TextView) v.findViewById(android.R.id.text1)).setTypeface(null, Typeface.NORMAL);
                    ((TextView) v.findViewById(android.R.id.text1)).setTextSize(14);
                }
                return v;
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // A tap on the row that is already selected toggles playback: it stops a playing
                // sound, or otherwise replays it from the start through playAudio.
                if (selectedPosition == position) {
                    if (mediaPlayer!=null && mediaPlayer.isPlaying()) {
                        // The player is stopped but not released. playAudio releases it before it
                        // creates the next one.
                        mediaPlayer.stop();
                    } else {
                        playAudio();
                    }
                }
                else {
                    // With no local file yet, selection waits: the download callback replays this
                    // click once the path is known.
                    if (audios.get(position).getAudioPath() == null) {
                        downloadAudio(view, position, id);
                    } else {
                        selectedPosition = position;
                        listView.setSelection(position);
                        listView.setItemChecked(position, true);
                        // Redraws the rows so that getView moves the bold style to the new
                        // selection.
                        adapter.notifyDataSetChanged();
                        playAudio();
                    }
                }
            }
        });

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickSelectSongCancelled, null);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 means no row with a local file has been chosen yet.
                if (selectedPosition == -1) {
                    Toast.makeText(SelectSongActivity.this, getResources().getString(R.string.select_song_error_msg), Toast.LENGTH_SHORT).show();
                } else {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickSelectSongSelected, null);
                    Intent data = new Intent();
                    // The caller gets only an index into the category's audio list, under the key
                    // "position".
                    data.putExtra("position", selectedPosition);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    /**
     * Downloads the sound at position to its per-sound song path. When the JSON "status" is true,
     * it records the file path on the sound, in the database and in the category list, then
     * re-issues the click on the same row, which now takes the play branch.
     */
    private void downloadAudio(final View view, final int position, final long id) {
        final SoundEffect sound = category.getAudios().get(position);
        final File file = new File(FileUtils.getSongPath(sound.getId(), sound.getCategoryId()));
        String url = ApiUrls.getCategorySongUrl(session.getRegId(), sound.getId());

        FileUtils.DownloadTask downloadTask = new FileUtils.DownloadTask(this, true, url, file, new JsonFilter() {
            @Override
            public boolean matches(JSONObject response) {
                try {
                    if (response.getBoolean("status")) {
                        sound.setAudioPath(file.getAbsolutePath());
                        audioDatabase.saveCategoryAudio(sound, null);
                        category.getAudios().get(position).setAudioPath(sound.getAudioPath());
                        adapter.notifyDataSetChanged();
                        // With the path now set, the replayed click selects the row and plays it.
                        listView.performItemClick(view, position, id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        downloadTask.execute();
    }

    /**
     * Plays the selected audio from the start, after stopping any track still playing and
     * releasing the earlier player. selectedPosition must point at an item that has an audio path.
     */
    private void playAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
        if (mediaPlayer != null)
            mediaPlayer.release();

        // MediaPlayer.create returns a prepared player, so start can follow at once.
        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(audios.get(selectedPosition).getAudioPath())));
        mediaPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is only stopped here. A later tap on the selected row goes through playAudio,
        // which releases it.
        if (mediaPlayer !=null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mediaPlayer is still null if nothing was ever played.
        if (mediaPlayer != null)
            mediaPlayer.release();
    }
}
