/*
 * Lets the user hear a recording through each voice effect and then pick one effect for the
 * contest submission. onCreate copies the incoming WAV, may store a database entry for the copy,
 * lists the effects from VoiceOptionsHelper and builds one AudioMixer over the incoming file. The
 * adapter sends clicks to onItemClick. The select view renders the chosen effect to a temp file
 * and opens SubmitContestActivity, and any other view renders and previews it. Clicks and
 * lifecycle callbacks share mediaPlayer and playingPosition, so tapping the same item again
 * toggles the current preview.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.ContestVoiceChangerAdapter;
import com.valnovio.voicefun.database.VoiceRecordingDatabaseHelper;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.EffectRecording;
import com.valnovio.voicefun.models.VoiceEffect;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AudioMixer;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.VoiceOptionsHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AddVoiceEffectAndPreviewActivity extends BaseActivity implements ItemClickListener {


	private ContestVoiceChangerAdapter effectsAdapter;

	private RecyclerView recyclerView;


	private LinearLayoutManager layoutManager;

	private ArrayList<VoiceEffect> effects;

	private MediaPlayer mediaPlayer;

	private AudioMixer audioMixer;

	/**
	 * Index of the effect last rendered for preview. It starts at -1, so the first play tap always
	 * takes the render branch.
	 */
	private int playingPosition = -1;


	String wavPath;
	String originalRecordingPath;
	String recId;

	/**
	 * Read from the launching intent. A value of 0 means the recording is new and is stored in the
	 * database.
	 */
	int isFromSavedRecording = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_voice_effect_and_preview);
		Intent intent = getIntent();
		wavPath = intent.getStringExtra("wav_path");
		// Bundle.getInt returns 0 when the key is missing, so a caller that omits this extra is
		// treated as a new recording.
		isFromSavedRecording = intent.getExtras().getInt("isFromSavedRecording");

		originalRecordingPath = FileUtils.getOriginalVoiceRecordingFilePath();
		// The copy is made before the EffectRecording is built, so the stored path points at a
		// file that exists. The mixer below still reads wavPath, not this copy.
		FileUtils.copyFile(wavPath, originalRecordingPath);
		EffectRecording voiceRecording = new EffectRecording();
		// The same id is sent on to SubmitContestActivity, which ties the submission to this
		// recording.
		recId = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		voiceRecording.setRecId(recId);
		voiceRecording.setFilePath(originalRecordingPath);
		voiceRecording.setTime(new Date());

		VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickSaveButton, null);

		// Only a value of 0 inserts a row. Any other value skips both the database and the toast.
		if (isFromSavedRecording == 0) {
			boolean result = new VoiceRecordingDatabaseHelper(getApplicationContext()).addVoiceRecording(voiceRecording);

			if (result) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.rec_saved_text), Toast.LENGTH_LONG).show();
			}
		}

		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewVoiceChanger);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		effects = VoiceOptionsHelper.buildVoiceOptions(this);
		effectsAdapter = new ContestVoiceChangerAdapter(this, effects, this);
		recyclerView.setAdapter(effectsAdapter);

		// One mixer serves every click and always reads the original wavPath. The format values
		// are passed to AudioMixer unchanged.
		audioMixer = new AudioMixer(this, wavPath, null, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024);

	}






	@Override
	public void onItemClick(View view, int position) {
		String msg = "";


		switch (view.getId()) {
			case R.id.imageViewSelectEffect:
				String finalPath = FileUtils.getTempMixedFile();
				// Rendering finishes before the next activity starts, so SubmitContestActivity
				// receives a complete file. Each effect is rendered with its own default value.
				audioMixer.exportVocal(effects.get(position), effects.get(position).getVoiceEffectDefaultValue(), 0.75f, 0.0f, finalPath);

				// Only effect ids 0, 1 and 2 get a contest-specific event. Every effect also gets
				// the generic event below, with its id and name.
				if(effects.get(position).getVoiceEffectId()==0){
					VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickOriginalVoice, null);
				}else if(effects.get(position).getVoiceEffectId()==1){
					VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickChildVoice, null);
				}else if(effects.get(position).getVoiceEffectId()==2){
					VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickMaleVoice, null);
				}

				//Analytics events
				Bundle params = new Bundle();
				params.putInt(AnalyticsEvents.CategoryExtraKeys.voiceChangerEffectId, effects.get(position).getVoiceEffectId());
				params.putString(AnalyticsEvents.CategoryExtraKeys.voiceChangerEffectName, effects.get(position).getVoiceEffectText());
				VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerEffectSelected, params);

				VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickSubmitButton, null);

				Intent intent = new Intent(AddVoiceEffectAndPreviewActivity.this, SubmitContestActivity.class);
				intent.putExtra("wav_path", finalPath);
				intent.putExtra("effect_id", effects.get(position).getVoiceEffectId());
				intent.putExtra("rec_id", recId);
				startActivity(intent);
				msg = "Select Button clicked.";
				break;
			default:
				String filePath = FileUtils.getTempMixedFile();
				// Example: three taps on play for item 3. The first tap renders and plays, and
				// playingPosition becomes 3. The second pauses and seeks to 0. The third starts
				// again from the beginning without rendering.
				if(playingPosition == position) {
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.pause();
							mediaPlayer.seekTo(0);
						} else {
							mediaPlayer.start();
						}
					} else {
						// This is the same item but no player exists yet, so the file already
						// rendered for this position is played as it is.
						playAudio(filePath);
					}
				}
				else {
					// A different item overwrites the temp file with a new render before playback
					// starts.
					playingPosition = position;
					audioMixer.exportVocal(effects.get(position), effects.get(position).getVoiceEffectDefaultValue(), 0.75f, 0.0f, filePath);
					playAudio(filePath);
				}
				msg = "Play Button clicked.";
				break;
		}
		msg += " Position=" + position;

	}

	/**
	 * Stops and releases any earlier player and creates a new one for the file, starting it
	 * straight away.
	 */
	private void playAudio(String filePath) {
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();

			mediaPlayer = MediaPlayer.create(AddVoiceEffectAndPreviewActivity.this, Uri.fromFile(new File(filePath)));
			mediaPlayer.start();
		}
		else {
			mediaPlayer = MediaPlayer.create(AddVoiceEffectAndPreviewActivity.this, Uri.fromFile(new File(filePath)));
			mediaPlayer.start();
		}
	}

	@Override
	protected void onPause() {
		// The player is only paused here, not released. Tapping the same item after returning
		// calls start() on it again.
		super.onPause();
		if(mediaPlayer != null) {
			if(mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mediaPlayer != null) {
			// Frees the player that is still held. playAudio already releases each earlier player
			// when it creates a new one.
			mediaPlayer.release();
		}
	}
}
