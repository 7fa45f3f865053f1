/*
 * Lists the saved effect recordings from the local database in a vertical RecyclerView, or shows
 * an empty-state message when there are none.
 */
package com.valnovio.voicefun.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.adapters.RecordingListAdapter;
import com.valnovio.voicefun.database.VoiceRecordingDatabaseHelper;
import com.valnovio.voicefun.models.EffectRecording;

import java.util.ArrayList;

public class MyRecordingActivity extends BaseActivity {
	public RecyclerView recyclerView;
	public RecordingListAdapter adapter;
	ArrayList<EffectRecording> recordings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_recording);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerViewRecordings);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		loadRecordings();
	}

	/**
	 * Each call reads every recording through a new database helper. A non-empty result gets a new
	 * adapter. An empty one leaves the list as it is and reveals the image, text and layout of the
	 * empty state.
	 */
	public void loadRecordings() {

		VoiceRecordingDatabaseHelper recordingDatabaseHelper = new VoiceRecordingDatabaseHelper(
				this);
		recordings = recordingDatabaseHelper.getAllVoiceRecordingItems();

		if (recordings.size() != 0) {
			adapter = new RecordingListAdapter(this, recordings);
			recyclerView.setAdapter(adapter);
		} else {
			(findViewById(R.id.imageView)).setVisibility(View.VISIBLE);
			(findViewById(R.id.textViewNoRecordings))
					.setVisibility(View.VISIBLE);
			(findViewById(R.id.linearLayout)).setVisibility(View.VISIBLE);
		}

	}
}
