/*
 * Records one voice take of up to two minutes and then hands the saved WAV file to
 * AddVoiceEffectAndPreviewActivity. The record button moves recordState through a cycle of idle,
 * recording, stopped and back to idle. It starts and stops three things together: the
 * AudioRecorder, a two-minute progress bar animation and a one-second CountDownTimer that updates
 * the timer text. The progress animation ending also calls stopRecording, so a take ends by itself
 * after two minutes. The change-voice button reads the minutes and seconds left from the last
 * timer tick to block takes shorter than 20 seconds.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.models.VoiceEffect;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AudioRecorder;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.VoiceOptionsHelper;

import java.util.ArrayList;

public class RecordingForContestActivity extends BaseActivity {
TextView timerTextView;
private LinearLayout recordLayout, effectsLayout;
private RecyclerView voiceChangerList;
private LinearLayoutManager layoutManager;
private ProgressBar progressBar;
private ImageButton startRecordingButton;
private String wavPath;
private ArrayList<VoiceEffect> voiceEffects;
AudioRecorder recorder;
private MediaPlayer mediaPlayer;
/**
 * Values are 0 for ready, 1 for recording and 2 for stopped. stopRecording sets 2 itself, so a
 * take stopped by the two-minute limit ends in the same state as one stopped by the button.
 */
private int recordState = 0;
ObjectAnimator progressAnimator = null;
private int selectedPosition = -1;
AppPrefs prefs;
TextView startSingingTextView;
Button changeVoiceButton;
int comingFromContest = 0;
CountDownTimer recordingTimer;
/**
 * Starts at two minutes and is reset to that by each startCountDown. After that only onTick
 * changes it, so it holds the time left at the last tick.
 */
long remainingMillis = 2 * 60 * 1000, lastTickMillis = 0;
/**
 * Derived by updateTimerText from remainingMillis and read by the change-voice button's length
 * check.
 */
int minutes = 0, seconds = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recording_for_contest);
		Intent callingIntent = getIntent();
		Bundle arguments = callingIntent.getExtras();
		// getExtras() is dereferenced directly, so callers must pass extras. With 0 the singing
		// prompt is hidden, with 1 contest analytics are logged, and any other value does neither.
		comingFromContest = arguments.getInt("isComingFromContest");
		startSingingTextView = (TextView) findViewById(R.id.startSingingTextView);
		
		changeVoiceButton = (Button) findViewById(R.id.changeVoiceBtn);
		changeVoiceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("total_rec_time", "total rec time from if: " + minutes+" _:_ "+seconds);
				// 1:40 or more left on the 2:00 countdown means less than 20 seconds were recorded
				if(minutes>=1&&seconds>=40){
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.atleast_20_sec_rec_text), Toast.LENGTH_LONG).show();
				}else{
				Intent intent = new Intent(RecordingForContestActivity.this, AddVoiceEffectAndPreviewActivity.class);
				intent.putExtra("wav_path", wavPath);
				intent.putExtra("isFromSavedRecording", 0);
				startActivity(intent);}
			}
		});
		if(comingFromContest==0){
			startSingingTextView.setVisibility(View.GONE);
		}
		else if(comingFromContest==1){
			VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestOpenRecordingScreen, null);
		}
		
		timerTextView = (TextView) findViewById(R.id.timerText);
		
		
		recordLayout = (LinearLayout) findViewById(R.id.layoutRecord);
		effectsLayout = (LinearLayout) findViewById(R.id.layoutEffects);
		voiceChangerList = (RecyclerView) findViewById(R.id.recyclerViewVoiceChanger);
		startRecordingButton = (ImageButton) findViewById(R.id.startRecordingBtn);
		voiceChangerList = (RecyclerView) findViewById(R.id.recyclerViewVoiceChanger);
		voiceChangerList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(RecordingForContestActivity.this, LinearLayoutManager.VERTICAL, false);
		voiceChangerList.setLayoutManager(layoutManager);
		voiceEffects = VoiceOptionsHelper.buildVoiceOptions(this);
		
		setupProgressAnimator();
		recorder = new AudioRecorder(null);
		startRecordingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission this press only shows the dialog, and the positive button
				// only requests it with code 8. Nothing is recorded, so recording starts on a
				// later press after the grant.
				if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
					new android.support.v7.app.AlertDialog.Builder(
							RecordingForContestActivity.this).setTitle("Record audio permission").setIcon(null)
							.setMessage("Record permission is needed to record your voice. \nDo you want allow record audio permission?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									ActivityCompat.requestPermissions(RecordingForContestActivity.this,
											new String[] { Manifest.permission.RECORD_AUDIO }, 8);

								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Toast.makeText(RecordingForContestActivity.this, "Record Audio permission is needed!", Toast.LENGTH_SHORT).show();
								}
							}).show();
				} else {
					
					// Ready to recording: the bar, recorder and countdown all start in
					// startRecording.
					if (recordState == 0) {
						recordState = 1;
						startRecordingButton.setImageResource(R.drawable.voice_changer_stop);
						((TextView) findViewById(R.id.textViewRecordingStatus)).setText(getResources().getString(R.string.stop_recording_msg));
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerRecordStarted, null);
						if(comingFromContest==1){
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickStartRecording, null);}
						lastTickMillis = 0;
						startRecording();
					} else if (recordState == 1) {
						recordState = 2;
						startRecordingButton.setImageResource(R.drawable.voice_changer_reset);
						((TextView) findViewById(R.id.textViewRecordingStatus)).setText(getResources().getString(R.string.record_again_text));
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerRecordFinished, null);
						if(comingFromContest==1){
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestCompleteRecording, null);}
						
						stopRecording();
					}

					else if (recordState == 2) {
						lastTickMillis = 0;
						recordState = 0;
						cancelCountDown();
						timerTextView.setText("2:00");
						((TextView) findViewById(R.id.textViewRecordingStatus)).setText(getResources().getString(R.string.start_recording_text));
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerRecordRestarted, null);
						if(comingFromContest==1){
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestRestartRecording, null);}
						startRecordingButton.setImageResource(R.drawable.voice_changer_record);
						selectedPosition = -1;
						mediaPlayer = null;
						expandRecordLayout();
					}
				}
			}
		});
		
		// The contest submit status is cleared to 0 each time this screen is created.
		prefs = AppPrefs.getInstance(this);
		prefs.setSubmitRecordingStatusForContest(0);
		
	}
	
	/**
	 * Halves the current measured height, for example from 800 px to 400 px. This makes room for
	 * the effects area after a take.
	 */
	private void shrinkRecordLayout() {
		int startHeight = recordLayout.getMeasuredHeight();
		int endHeight = recordLayout.getMeasuredHeight() / 2;
		animateRecordLayoutHeight(startHeight, endHeight);
	}

	/**
	 * Grows back to one pixel more than the parent's height, starting from whatever height the
	 * layout has now.
	 */
	private void expandRecordLayout() {
		int startHeight = recordLayout.getMeasuredHeight();
		int endHeight = ((View) recordLayout.getParent()).getHeight() + 1;
		animateRecordLayoutHeight(startHeight, endHeight);
	}

	/**
	 * Sets the layout's height on every frame for one second. The cast requires recordLayout's
	 * parent to be a LinearLayout.
	 */
	private void animateRecordLayoutHeight(int startHeight, int endHeight) {
		ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
		heightAnimator.setDuration(1000);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				Integer value = (Integer) animation.getAnimatedValue();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) recordLayout.getLayoutParams();
				params.height = value;
				recordLayout.setLayoutParams(params);
			}
		});
		heightAnimator.start();
	}

	/**
	 * Moves progress linearly from 0 to 100 over the same two minutes as the countdown, so after
	 * 30 seconds it shows 25. The end listener is what turns two minutes into the recording limit.
	 */
	private void setupProgressAnimator() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
		progressAnimator.setDuration(2 * 60 * 1000);
		progressAnimator.setInterpolator(new LinearInterpolator());
		progressAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				stopRecording();
			}
		});
	}

	/**
	 * The bar, the recorder and the countdown begin together, so the bar and the timer text
	 * describe the same take.
	 */
	private void startRecording() {
		progressAnimator.start();
		recorder.setRecording(true);
		startCountDown();
	}

	/**
	 * Shared by the stop press and the progress bar's end. It cancels the countdown and bar and
	 * resets the bar to 0. It then saves the take under a new temp path kept in wavPath, which the
	 * change-voice button passes on as wav_path.
	 */
	private void stopRecording() {	
		cancelCountDown();
		recordState = 2;
		progressAnimator.cancel();
		progressBar.setProgress(0);
		startRecordingButton.setImageResource(R.drawable.voice_changer_reset);
		startRecordingButton.setBackgroundResource(R.drawable.grey_circle_background_record);
		recorder.setRecording(false);
		wavPath = FileUtils.getTempRecordingFile();
		recorder.saveRecording(wavPath);
		shrinkRecordLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * A recording still running stops with the screen. The bar's end listener goes first, so no
	 * save or layout change follows.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (recordState == 1) {
			cancelCountDown();
			progressAnimator.removeAllListeners();
			progressAnimator.cancel();
			recorder.setRecording(false);
		}
	}

	/**
	 * Creates a new timer on each call with a one-second interval. A tick with 119999 ms left
	 * stores that value and shows 1:59. onFinish writes "00:00", which differs from the m:ss
	 * format of the ticks.
	 */
	public void startCountDown(){
		
		remainingMillis = 2 * 60 * 1000;
		
		    recordingTimer = new CountDownTimer(remainingMillis ,1000) 
		    {

		            public void onTick(long millisUntilFinished) {
		            	lastTickMillis = millisUntilFinished;
		            	remainingMillis = millisUntilFinished;		            	
		                updateTimerText();

		            }

		            public void onFinish() {
		                timerTextView.setText("00:00");

		            }
		 };

		    recordingTimer.start();

		}
	
	/**
	 * Precondition: startCountDown must have run at least once, because recordingTimer is assigned
	 * only there.
	 */
	public void cancelCountDown(){
		recordingTimer.cancel();
	}
	
	/**
	 * Splits the remaining time into whole minutes and seconds. For example, 95000 ms gives 1 and
	 * 35, shown as "1:35", and 65000 ms gives 1 and 5, shown as "1:05".
	 */
	public void updateTimerText() {
		
		minutes = (int) remainingMillis / 60000;
		seconds = (int) remainingMillis % 60000 / 1000;
		String timerText;

		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(minutes);
		stringBuilder.append(":");
		timerText = stringBuilder.toString();
		// Pads single-digit seconds so the text keeps its m:ss form.
		if (seconds < 10) {
			timerText += "0";
		}
		timerText += seconds;

		timerTextView.setText(timerText);
		
		

	}

}
