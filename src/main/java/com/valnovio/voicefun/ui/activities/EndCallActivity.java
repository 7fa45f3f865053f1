/*
 * Shows the summary screen after a call ends: the callee's name and number, the call duration and
 * the remaining credits, plus a player for the call recording when the launching intent carries an
 * IS_RECORDING extra. onCreate binds the views and listeners, always starts the credits request
 * through loadCreditsSummary, and in the recording branch starts a second request for the
 * recording details. That answer fills recId, recordingLink and callRecord, and the play, delete
 * and contest actions all read those fields, so they only have real data once it has arrived. Both
 * requests share the progressDialog field, but only one of them shows it: the recording request
 * when IS_RECORDING is present, the credits request otherwise.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.database.CallRecordingDatabase;
import com.valnovio.voicefun.models.CallRecord;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndCallActivity extends BaseActivity {
    /**
     * isRecording is only ever tested against null. recordingLink and errorMessage are filled from
     * the recording-details answer.
     */
    String calleeNumber, calleeName, recordingLink, isRecording, errorMessage;
    /**
     * These hold 0 until a successful recording-details answer sets them. The contest download
     * names its file from recId.
     */
    int recId, callerId;
    /**
     * This stays null until the recording-details answer succeeds. The delete confirmation passes
     * it to the database as it stands.
     */
    CallRecord callRecord;
    ImageView playPauseImageView;
    TextView currentDurationTextView, fullDurationTextView, callerNameTextView, callerNumberTextView, creditsUsedTextView, creditsLeftTextView,callDurationTextView;
    SeekBar seekBar;
    /**
     * The player is created on the first tap of the play control, not in onCreate, because the
     * recording link only arrives with the network answer.
     */
    MediaPlayer mediaPlayer;
    /**
     * One dialog field is shared by two requests. Each request only shows and dismisses it on its
     * own branch of the isRecording test, so the two never touch it at the same time.
     */
    private ProgressDialog progressDialog;
    LinearLayout shareLayout,playRecordingOptionLayout;
    String regId,durationText;
    private Handler handler;
    /**
     * The call length in milliseconds, taken from the "duration" extra. It is -1 when that extra
     * is absent.
     */
    long duration;
    AppPrefs userSession;
    Button getRecordingButton,deleteButton,submitContestButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_end_call);
        creditsUsedTextView = (TextView) findViewById(R.id.credits_used);
        creditsLeftTextView = (TextView) findViewById(R.id.credits_left);
        playPauseImageView = (ImageView) findViewById(R.id.playPauseImageView);
        currentDurationTextView = (TextView) findViewById(R.id.mediaPlayerCurrentDurationTextView);
        fullDurationTextView = (TextView) findViewById(R.id.mediaPlayerFullDurationTextView);
        callerNameTextView = (TextView) findViewById(R.id.textViewCallerName);
        callerNumberTextView = (TextView) findViewById(R.id.callerNumber);
        seekBar = (SeekBar) findViewById(R.id.mediaPlayerSeekBar);
        final RelativeLayout recordPlayLayout = (RelativeLayout) findViewById(R.id.recordPlayLayout);
        getRecordingButton = (Button)findViewById(R.id.getRecordingBtn);
        submitContestButton = (Button)findViewById(R.id.submitContestButton);
        playRecordingOptionLayout = (LinearLayout)findViewById(R.id.playRecordingOptionLayout);
        deleteButton = (Button) findViewById(R.id.deleteButton);
        callDurationTextView = (TextView)findViewById(R.id.callDuration);
        // This field handler does not drive the playback ticks. Those go through a separate local
        // Handler created in the recording branch.
        handler = new Handler();
        // The same database instance is used to save the record when the details arrive and to
        // delete it from the confirmation dialog.
        final CallRecordingDatabase database = new CallRecordingDatabase(EndCallActivity.this);
        userSession = AppPrefs.getInstance(EndCallActivity.this);
        // This registration id is sent as REG_ID in both the credits request and the recording
        // request.
        regId = userSession.getRegId();
        shareLayout = (LinearLayout) findViewById(R.id.shareLinearLayout);
        // Opens a plain-text share chooser whose body carries the user's referral code, read from
        // preferences at the moment of the tap.
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sendIntent.putExtra(Intent.EXTRA_TEXT,"Hey there! I am using VoiceFun App & loving it \uD83D\uDE0D.\nDownload Now: app-download.example. Please use my referral code "+AppPrefs.getInstance(VoiceFunApplication.getContext()).getUserRefCode()+" to Sign Up.");

                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Surprise! Your friend has shared VoiceFun app!");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Surprise! Your friend has shared VoiceFun app!");
                EndCallActivity.this.startActivity(Intent.createChooser(sendIntent, "Share"));

             }
        });

        // getExtras() must not be null here, because the activity is always expected to be
        // launched with at least the name and callee extras.
        Intent intent = getIntent();
        calleeName = intent.getExtras().getString("name");
        calleeNumber = intent.getExtras().getString("callee");
        isRecording = intent.getExtras().getString("IS_RECORDING");
        duration = intent.getLongExtra("duration",-1);
        Log.i("recDuration","endcall "+String.valueOf(duration));
        // Integer division truncates to whole seconds, for example 65400 ms gives 65. The
        // missing-value -1 becomes 0, so a zero duration is shown.
        long durationSec = duration/1000;
       durationText = AppUtils.formatDuration(durationSec);
        callDurationTextView.setText(durationText);

        // With no name extra the number is still shown, and the name line falls back to a fixed
        // label.
        if (calleeName != null)
            callerNameTextView.setText(calleeName);
        else
            callerNameTextView.setText("Unknown Number");
        callerNumberTextView.setText(calleeNumber);

        getRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });



        // The contest button is visible only when the stored contest status is exactly 1.
        if(userSession.getContestStatus() == 1){
            submitContestButton.setVisibility(View.VISIBLE);
        }else
        {submitContestButton.setVisibility(View.GONE);}

        submitContestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The submit screen reads the recording from a file, so it is downloaded first.
                final File wavFile = new File(FileUtils.getCallRecordedAudioDirectory(), recId + ".wav");
                // The download uses recordingLink and recId as they stand at the time of the tap.
                // On a true status it opens the submit screen with the file path and the recording
                // id. The VOICE_EFFECT extra must be a numeric string, because parseInt throws
                // NumberFormatException otherwise.
                new FileUtils.DownloadTask(EndCallActivity.this, true, recordingLink, wavFile, new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject jsonObject) {
                        if (jsonObject.optBoolean("status")) {
                            Intent intent1 = new Intent(EndCallActivity.this, SubmitContestActivity.class);
                            intent1.putExtra("wav_path", wavFile.getAbsolutePath());
                            intent1.putExtra("effect_id", Integer.parseInt(getIntent().getStringExtra("VOICE_EFFECT")));
                            intent1.putExtra("rec_id", String.valueOf(recId));
                            EndCallActivity.this.startActivity(intent1);
                        }
                        return false;
                    }
                }).execute();

            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Choosing yes removes callRecord from the local database and hides the player.
                // Choosing no only cancels the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(EndCallActivity.this);
                builder.setTitle("Delete Recording");
                builder.setMessage("Are you sure you want to delete?");

                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        database.deleteRecording(callRecord);
                        recordPlayLayout.setVisibility(View.GONE);

                    }});



                builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });
        // The credits request starts in both branches. It shows its own dialog only when there is
        // no recording request.
        loadCreditsSummary(regId);
        if(isRecording != null){
            recordPlayLayout.setVisibility(View.VISIBLE);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Getting your recording. Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            // Posts REG_ID to the recording-details endpoint. The listener below runs with the
            // JSON answer.
            final RequestTask recordingTask = new RequestTask(this);
            recordingTask.setRequestMode(NetworkConstants.RequestModes.POST)
                    .addParam("REG_ID", regId)
                    .setUrl(ApiUrls.getCallRecordingDetailsURL());
            recordingTask.setListener(new JsonFilter() {
                @Override
                public boolean matches(JSONObject jsonObject) {
                    try {
                        // Any answer closes the dialog, an error or one that fails to parse too.
                        // The dialog may already be gone. Dismissing a dialog whose window is
                        // no longer attached throws IllegalArgumentException, which is
                        // swallowed so the answer is still handled.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            try {
                                progressDialog.dismiss();
                            } catch (IllegalArgumentException e) {
                            }
                        }
                        // Comparing the text "0" is the same as testing status == 0. A missing
                        // status makes getInt throw JSONException, which the catch below logs, so
                        // nothing is saved in that case.
                        if (String.valueOf(jsonObject.getInt("status")).equals("0")) {
                            errorMessage = jsonObject.getString("massage");
                            Toast.makeText(getApplicationContext(), "There is some issue !", Toast.LENGTH_LONG).show();
                        } else {
                           // On success the server ids and link are merged with the callee data
                           // from the intent and the current time, and stored as a new local
                           // CallRecord. The link is stored as the record's file name.
                           recId = jsonObject.getInt("recId");
                            recordingLink = jsonObject.getString("recLink");
                            callerId = jsonObject.getInt("callerId");

                            callRecord = new CallRecord();
                            callRecord.setRecId(recId);
                            callRecord.setCallerId(callerId);
                            callRecord.setCalleeName(calleeName);
                            callRecord.setCalleeNumber(calleeNumber);
                            callRecord.setFileName(recordingLink);
                            callRecord.setDuration(duration);
                            Date currentTime = new Date();
                            callRecord.setTime(currentTime);
                            callRecord.setDuration(duration);

                            database.saveRecording(callRecord);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
            recordingTask.start();
            // This local Handler shadows the field. The play listener and the tick runnable both
            // use it, so posting and removing the runnable act on the same queue.
            final Handler handler = new Handler();
            // Reposts itself every 50 ms until removeCallbacks runs on pause. Each tick mirrors
            // the player position in milliseconds onto the seek bar, and shows it in whole
            // seconds, for example 12345 ms is shown from 12 s.
            final Runnable UpdateSongTime = new Runnable() {
                public void run() {
                    int startTime = mediaPlayer.getCurrentPosition();
                    seekBar.setProgress(startTime);
                    currentDurationTextView.setText(AppUtils.formatDuration(startTime/1000));
                    handler.postDelayed(this, 50);
                }
            };
            // Only drags by the user seek the player. setProgress from the tick reports fromUser
            // as false, so it does not seek back into the player.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                       mediaPlayer.seekTo(progress);
                    }
                }
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The tap has three cases: it pauses a playing player, resumes a paused one, or
            // creates the player on the first tap.
            playPauseImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
               if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        playPauseImageView.setImageResource(R.drawable.play_call_recording_ic);
                        mediaPlayer.pause();
                        handler.removeCallbacks(UpdateSongTime);
                    } else if (mediaPlayer != null && !mediaPlayer.isPlaying())
                    {
                        playPauseImageView.setImageResource(R.drawable.pause_call_recording);
                        mediaPlayer.start();
                        handler.postDelayed(UpdateSongTime, 0);
                    } else {
                        // The first tap creates the player on the recording's link, once the link
                        // has come and the recording can be opened.
                        if (recordingLink != null)
                            mediaPlayer = MediaPlayer.create(EndCallActivity.this, Uri.parse(recordingLink));
                        // The player is still null when the link has not arrived yet or
                        // MediaPlayer.create could not open it. The tap then only shows a toast,
                        // and a later tap tries again.
                        if (mediaPlayer == null) {
                            Toast.makeText(getApplicationContext(), "There is some issue !", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The seek bar's range is the track length in milliseconds, so progress
                        // values are player positions and can be passed straight to seekTo.
                        seekBar.setMax(mediaPlayer.getDuration());
                        fullDurationTextView.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
                        playPauseImageView.setImageResource(R.drawable.pause_call_recording);
                        mediaPlayer.start();
                        handler.postDelayed(UpdateSongTime, 0);
                   }


                }
            });

        }else{
            // Without the recording extra the player area stays hidden, and its controls get no
            // listeners.
            recordPlayLayout.setVisibility(View.GONE);
        }



}
    /**
     * Posts REG_ID to the last-call transaction summary endpoint. It then stores and shows the
     * balanceCredit of the first transaction in the answer.
     */
    private void loadCreditsSummary(String regId) {
        if (isRecording == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Getting your credits summary. Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        final RequestTask getCreditsTask = new RequestTask(this);
        getCreditsTask.setRequestMode(NetworkConstants.RequestModes.POST)
                .addParam("REG_ID", regId)
                .setUrl(ApiUrls.getLastCallTransactionSummary());
        getCreditsTask.setListener(new JsonFilter() {
            @Override
            public boolean matches(JSONObject jsonObject) {
                // This is the credit count cached in preferences before the answer. For example, a
                // cache of 50 and a balance of 45 give a difference of -5.
                int localCredit = AppPrefs.getInstance(VoiceFunApplication.getContext()).getUserCredits();
                try {
                    // An absent or empty transactions array throws JSONException. The catch logs
                    // it, and the preferences and labels keep their earlier values.
                    JSONArray jsonArray = jsonObject.getJSONArray("transactions");
                    JSONObject tranObject = jsonArray.getJSONObject(0);

                    int balance = tranObject.getInt("balanceCredit");

                    int difference = balance - localCredit;
                    if (difference != 0)
                        tranObject.getInt("value");

                    // The server balance replaces the cached value, so later screens read the
                    // updated credits.
                    AppPrefs.getInstance(EndCallActivity.this).setUserCredits(balance);

                    creditsUsedTextView.setText("1");
                    creditsLeftTextView.setText(String.valueOf(balance));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dialog closes whether or not the summary could be read. It is dismissed
                // only while the activity is alive, since dismissing after destruction can throw.
                if (isRecording == null){
                    if (!EndCallActivity.this.isDestroyed()){
                        progressDialog.dismiss();
                    }
                }
                return true;
            }
        });
        getCreditsTask.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when the screen leaves the foreground, so play resumes it on return.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The icon is reset to play, so the next tap takes the resume case instead of the
            // pause case.
            playPauseImageView.setImageResource(R.drawable.play_call_recording_ic);
        }

    }
}
