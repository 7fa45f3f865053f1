/*
 * Records up to two minutes of voice, then lets the user preview that recording through each voice
 * effect or pick one effect for editing. A single record button moves recordState from idle to
 * recording to recorded and back. A 120-second progress animation and a one-second countdown run
 * alongside the recorder, and when the animation ends, recording stops just as a tap would stop
 * it. Stopping saves the take to a temp file and builds the AudioMixer that effect taps export
 * through. Preview taps play the export in one reused MediaPlayer, and a select tap opens
 * EditRecordingActivity with the exported file.
 */
package com.valnovio.voicefun.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.VoiceChangerAdapter;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.VoiceEffect;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AudioMixer;
import com.valnovio.voicefun.utils.AudioRecorder;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.VoiceOptionsHelper;

import java.io.File;
import java.util.ArrayList;

public class InitVoiceChangerActivity extends BaseActivity implements ItemClickListener{

	private LinearLayout recordLayout,effectsLayout;
	private RecyclerView effectsList;
	private LinearLayoutManager layoutManager;
	private VoiceChangerAdapter effectsAdapter;
	/**
	 * 0 means idle, 1 recording and 2 recorded; the record button's tap handler moves it from 0 to
	 * 1 to 2 and back to 0.
	 */
	private int recordState = 0;
	private MediaPlayer mediaPlayer;
	TextView timerText;
	/**
	 * Its recording flag is switched on at start and off at stop, and each stop writes the take
	 * out with saveRecording.
	 */
	AudioRecorder recordingController;
	/**
	 * Moves the progress bar from 0 to 100 over 120 seconds; the end of this animation is the
	 * recording time limit.
	 */
	ObjectAnimator progressAnimator = null;
	CountDownTimer countDownTimer;
	private ArrayList<VoiceEffect> effects;
	/**
	 * Position of the effect last previewed, or -1 when there is none; a tap on the same position
	 * toggles playback instead of exporting again.
	 */
	private int selectedPosition = -1;
    TextView startSingingText;
	/**
	 * Read from the launch extras; 0 hides the singing prompt, and 1 turns on the contest
	 * analytics.
	 */
	int comingFromContest =0;
	 AppPrefs prefs;
	
	private String tempRecordingPath;

	private ProgressBar progressBar;
	/**
	 * Milliseconds left in the two-minute window: 120000 at the start, then updated on each
	 * countdown tick.
	 */
	long remainingTime = 2 * 60 * 1000;

	/**
	 * Null until the first recording stops; effect taps call exportVocal on it, so they expect a
	 * finished recording.
	 */
	private AudioMixer audioMixer;
	private ImageButton recordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init_voice_changer);

		Bundle e = getIntent().getExtras();
		// The launching intent must carry extras; a missing key reads as 0.
		comingFromContest = e.getInt("isComingFromContest");

         startSingingText = (TextView) findViewById(R.id.startSingingTextView);
          if(comingFromContest==0) {startSingingText.setVisibility(View.GONE);}
          else if (comingFromContest==1){
			  VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestOpenRecordingScreen, null);
          }

		timerText = (TextView) findViewById(R.id.timerText);
		recordLayout = (LinearLayout) findViewById(R.id.layoutRecord);
		effectsLayout = (LinearLayout) findViewById(R.id.layoutEffects);
		effectsList = (RecyclerView) findViewById(R.id.recyclerViewVoiceChanger);
		recordButton = (ImageButton)findViewById(R.id.startRecordingBtn);

		effectsList = (RecyclerView) findViewById(R.id.recyclerViewVoiceChanger);
		effectsList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(InitVoiceChangerActivity.this,
				LinearLayoutManager.VERTICAL,false);
		effectsList.setLayoutManager(layoutManager);
		// The adapter reports taps back through onItemClick, because this screen is passed to it
		// as the ItemClickListener.
		effects = VoiceOptionsHelper.buildVoiceOptions(InitVoiceChangerActivity.this);
		effectsAdapter = new VoiceChangerAdapter(InitVoiceChangerActivity.this, effects, InitVoiceChangerActivity.this);
		effectsList.setAdapter(effectsAdapter);

		// The maximum-time notice appears each time the screen is created, before any recording.
		showMaxTimeDialog();
		setupProgressAnimator();

		recordingController = new AudioRecorder(null);

		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap checks the permission first, and without it the state does not move.
				// Yes asks the system for it with request code 8, and no shows a toast, so
				// recording can only start on a later tap once the permission is granted.
				if (getPackageManager().checkPermission(android.Manifest.permission.RECORD_AUDIO,getPackageName())!= PackageManager.PERMISSION_GRANTED) {
					new AlertDialog.Builder(InitVoiceChangerActivity.this)
							.setTitle("Record audio permission")
							.setIcon(null)
							.setMessage("Record permission is needed to record your voice. \nDo you want allow record audio permission?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									ActivityCompat.requestPermissions(
											InitVoiceChangerActivity.this,new String[]{android.Manifest.permission.RECORD_AUDIO}, 8);
								}
							})
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									Toast.makeText(InitVoiceChangerActivity.this, "Record Audio permission is needed!", Toast.LENGTH_SHORT).show();
								}
							})
							.show();
				} else {
					// Idle to recording: the button and status text switch to stop, then the
					// recorder, the bar and the countdown start.
					if (recordState == 0){
						recordState = 1;
						recordButton.setImageResource(R.drawable.voice_changer_stop);
						((TextView)findViewById(R.id.textViewRecordingStatus)).setText(getResources().getString(R.string.stop_recording_msg));
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerRecordStarted,null);

						if(comingFromContest==1) {
							VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickStartRecording,null);
						}

						startRecording();
					}else if (recordState == 1){
						recordState = 2;
						recordButton.setImageResource(R.drawable.voice_changer_reset);
						((TextView)findViewById(R.id.textViewRecordingStatus)).setText(getResources().getString(R.string.record_again_text));
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerRecordFinished,null);
						if(comingFromContest==1) {
							VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestCompleteRecording,null);
						}

						stopRecording();
					}else if (recordState == 2){

						// Clears the selection and releases the player so the next effect tap
						// exports the new recording again.
						recordState = 0;
						// countDownTimer exists here, because state 2 is only reached after
						// startCountdown has run.
						cancelCountdown();
						// Matches what updateTimerText prints for 120000 ms.
						timerText.setText("2:00");
						((TextView)findViewById(R.id.textViewRecordingStatus)).setText(getResources().getString(R.string.start_recording_text));
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerRecordRestarted,null);

						if(comingFromContest==1) {
							VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestRestartRecording,null);
						}

						recordButton.setImageResource(R.drawable.voice_changer_record);
						selectedPosition = -1;
						if (mediaPlayer != null){
							mediaPlayer.release();
						}
						mediaPlayer = null;
						// Grows the record panel back to its parent's height before a new take.
						expandRecordLayout();
					}
				}
			}
		});
		prefs= AppPrefs.getInstance(InitVoiceChangerActivity.this);
		// Each opening of this screen resets the contest submit status to 0.
		prefs.setSubmitRecordingStatusForContest(0);


	}

	/**
	 * Fetches the progress bar and prepares, without starting, the animator that startRecording
	 * runs.
	 */
	private void setupProgressAnimator() {
		// Initialize a new ObjectAnimator object
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

		progressAnimator = ObjectAnimator.ofInt(progressBar,"progress",0,100);

		// 120000 ms at a linear rate moves the bar one step every 1.2 seconds.
		progressAnimator.setDuration(120000);
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				super.onAnimationEnd(animator);
				// When the full two minutes pass, recording stops as if the user had tapped stop.
				stopRecording();
			}
		});
	}

	private void startRecording() {
		// The bar, the recorder and the countdown start together, so the bar's end and the
		// countdown cover the same two minutes.
		progressAnimator.start();
		recordingController.setRecording(true);
		startCountdown();
	}

	private void stopRecording() {
		// The countdown stops first, so the timer text freezes at the moment of stopping.
		cancelCountdown();
		recordState = 2;
		progressAnimator.cancel();
		progressBar.setProgress(0);
		recordButton.setImageResource(R.drawable.voice_changer_reset);
		recordButton.setBackgroundResource(R.drawable.grey_circle_background_record);
		// The recorder is switched off before saveRecording writes the take to a fresh temp path.
		recordingController.setRecording(false);
		tempRecordingPath = FileUtils.getTempRecordingFile();
		recordingController.saveRecording(tempRecordingPath);
		shrinkRecordLayout();
		// Built on the saved file with 16000 Hz, mono, 16-bit PCM and 1024 as given; effect taps
		// export through this mixer until the next stop replaces it.
		audioMixer = new AudioMixer(InitVoiceChangerActivity.this,
				tempRecordingPath,null,16000, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT,1024);
	}

	public void startCountdown(){
		// Each start restores the full 120000 ms; onTick then receives the milliseconds left,
		// about once per second.
		remainingTime = 2 * 60 * 1000;
		countDownTimer = new CountDownTimer(remainingTime, 1000) {
			@Override
			public void onTick(long l) {
				remainingTime = l;
				updateTimerText();
			}

			@Override
			public void onFinish() {
				// At zero the text reads 00:00, which has a different shape from the m:ss text the
				// ticks print.
				timerText.setText("00:00");
			}
		}.start();
	}

	/**
	 * Expects startCountdown to have run, since countDownTimer is null before that.
	 */
	public void cancelCountdown(){
		countDownTimer.cancel();
	}

	public void updateTimerText() {
		// The cast applies to remainingTime before the division, and the value never exceeds
		// 120000. Example: 65000 ms gives 1 minute, and 65000 % 60000 = 5000 gives 5 seconds,
		// padded and printed as 1:05.
		int intMinutes = (int) remainingTime / 60000;
		int intSeconds = (int) remainingTime % 60000 / 1000;

		String timerText = "" + intMinutes + ":";
		if (intSeconds < 10) {
			timerText += "0";
		}
		timerText += intSeconds;

		this.timerText.setText(timerText);
	}

	/**
	 * Halves the panel's current measured height; for example, 800 px animates to 400 px.
	 */
	private void shrinkRecordLayout() {
		int from = recordLayout.getMeasuredHeight();
		int to = recordLayout.getMeasuredHeight() / 2;
		animateLayoutHeight(from, to);
	}

	private void expandRecordLayout() {
		int from = recordLayout.getMeasuredHeight();
		// The target is the parent's height plus one pixel.
		int to = ((View) recordLayout.getParent()).getHeight() + 1;
		animateLayoutHeight(from, to);
	}

	/**
	 * Animates recordLayout's height over one second by rewriting its LinearLayout params on each
	 * frame, so the panel must sit inside a LinearLayout.
	 */
	private void animateLayoutHeight(int from, int to) {
		ValueAnimator anim = ValueAnimator.ofInt(from, to);
		anim.setDuration(1000);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int value = (Integer) valueAnimator.getAnimatedValue();
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) recordLayout.getLayoutParams();
				layoutParams.height = value;
				recordLayout.setLayoutParams(layoutParams);
			}
		});
		anim.start();
	}

	/**
	 * A tap on the select icon exports the recording with the chosen effect and opens the editor;
	 * any other tap on a row previews that effect.
	 */
	@Override
	public void onItemClick(View v, int position) {
		String status;
		switch (v.getId()) {
			case R.id.imageViewSelectEffect:
				String outPutFile = FileUtils.getTempMixedFile();
				Intent intent = new Intent(InitVoiceChangerActivity.this, EditRecordingActivity.class);
				intent.putExtra("effect_id", effects.get(position).getVoiceEffectId());
				// Exports with the effect's default value and the fixed arguments 0.75 and 0.0,
				// into the file that is passed on as wav_path.
				audioMixer.exportVocal(effects.get(position), effects.get(position).getVoiceEffectDefaultValue(), 0.75f, 0.0f, outPutFile);
				intent.putExtra("wav_path", outPutFile);
				intent.putExtra("isComingFromContest",comingFromContest);
                // Effect ids 0, 1 and 2 each log their own contest event; other ids log none here.
                if (effects.get(position).getVoiceEffectId()==0){
                	VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickOriginalVoice,null);
				}else if (effects.get(position).getVoiceEffectId()==1){
					VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickChildVoice,null);
				}else if (effects.get(position).getVoiceEffectId()==2){
					VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickMaleVoice,null);
				}

				// Every selection also logs the effect's id and name.
				Bundle bundle = new Bundle();
				bundle.putInt(AnalyticsEvents.CategoryExtraKeys.voiceChangerEffectId,effects.get(position).getVoiceEffectId());
				bundle.putString(AnalyticsEvents.CategoryExtraKeys.voiceChangerEffectName,effects.get(position).getVoiceEffectText());
				VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerEffectSelected,bundle);

				startActivity(intent);
				status = "Select Button clicked.";

				break;
			default:
				outPutFile = FileUtils.getTempMixedFile();

				// The same row again: a playing preview stops and rewinds to the start, a paused
				// one resumes, and with no player the file is played again.
				if (selectedPosition == position) {
					//same item
					if (mediaPlayer != null){
						if (mediaPlayer.isPlaying()){

							mediaPlayer.pause();
							mediaPlayer.seekTo(0);
						}else {
							mediaPlayer.start();
						}
					}else {
						playFile(outPutFile);
					}

				}  else {
					//other item
					selectedPosition = position;

					// A new row: that effect is exported to the mixed file and played, replacing
					// any earlier preview.
					audioMixer.exportVocal(effects.get(position),effects.get(position).getVoiceEffectDefaultValue(),
							0.75f,0.0f,outPutFile);
					playFile(outPutFile);

				}

				status = "Play Button clicked.";
				break;
		}

		status = status + " Position=" + position;
	}

	/**
	 * Any earlier preview is stopped and released before a new player is created for the file.
	 */
	private void playFile(String filePath){

		if (mediaPlayer !=null){
			if (mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = MediaPlayer.create(InitVoiceChangerActivity.this, Uri
					.fromFile(new File(filePath)));
			mediaPlayer.start();
		}else {
			mediaPlayer = MediaPlayer.create(InitVoiceChangerActivity.this, Uri.fromFile(new File(filePath)));
			mediaPlayer.start();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mediaPlayer != null){
			// Only pauses and keeps the position, so tapping the same effect again resumes from
			// there.
			if (mediaPlayer.isPlaying()){
				mediaPlayer.pause();
			}
		}
	}

	/**
	 * A recording still running stops with the screen. The bar's end listener goes first, so no
	 * save or layout change follows. The preview's player is released.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (recordState == 1){
			cancelCountdown();
			progressAnimator.removeAllListeners();
			progressAnimator.cancel();
			recordingController.setRecording(false);
		}
		if (mediaPlayer != null){
			mediaPlayer.release();
		}
	}

	/**
	 * A notice with no title and a clear background; touching outside it does not close it, and
	 * the OK button dismisses it.
	 */
	public void showMaxTimeDialog(){
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_upto_recordtime);
		dialog.setCanceledOnTouchOutside(false);
		Button okButton = (Button)dialog.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
