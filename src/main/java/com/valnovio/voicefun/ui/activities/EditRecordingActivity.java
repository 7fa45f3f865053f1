/*
 * Plays a finished voice recording over a still image and lets the user share it, save it or
 * submit it to a contest. onCreate copies the incoming wav to a new mix path and downscales a
 * default image. It builds one EffectRecording for the database and starts playback through
 * restartPlayback, the single place that creates the MediaPlayer and its half-second refresh loop.
 * Sharing first renders the image and the audio into a temporary video with FFmpeg on an
 * AsyncTask. sharedFilePath marks that this video exists, so later shares reuse it until a newly
 * picked image clears the mark.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.VoiceRecordingDatabaseHelper;
import com.valnovio.voicefun.models.EffectRecording;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.VoiceOptionsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditRecordingActivity extends BaseActivity {


    ImageView editEffectsView;
    ImageView postView;
    ImageView saveView;
    ImageView shareWhatsappView;
    ImageView shareChatView;
    ImageView moreView;
    ImageView resetView;
    TextView currentTimeView;
    TextView totalDurationView;
    ImageView playPauseView;
    ImageView videoImageView;
    /**
     * Path of the incoming recording, from the "wav_path" extra; playback and the FFmpeg render
     * both read this file, not its copy at mixRecordingPath.
     */
    String wavPath;
    /**
     * Effect index from the "effect_id" extra, 0 when the extra is absent; it is stored in the
     * database record and forwarded on contest submission.
     */
    int effectId;

    /**
     * Null before the first restartPlayback, briefly during each restart, and after onDestroy; the
     * refresh loop compares this field with its own player to know when to stop.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Image shown above the controls and rendered into the shared video; it starts as the
     * compressed default library image and is replaced by the path returned from the image picker.
     */
    private String imagePath;
    private SeekBar seekBar;
    private String playStoreBaseUrl = "https://play.google.com/store/apps/details?id=";
    /**
     * Non-null only after a successful render for the current image; the share buttons use this to
     * skip rendering, and a new image pick sets it back to null.
     */
    private String sharedFilePath = null;

    Button saveRecordingButton,submitContestButton,backToHomeButton;

    /**
     * Fresh copy of the recording; the database record and the contest submission point here
     * rather than at wavPath.
     */
    String mixRecordingPath;
    TextView recSavedView;
    LinearLayout optionsLayout, submitContestLayout;
    AppPrefs prefs;
    /**
     * Read from the "isComingFromContest" extra; 1 selects the contest layout and the contest
     * thumbnail in restartPlayback, any other value selects the sharing options.
     */
    int isComingFromContest = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_recording);

        editEffectsView = (ImageView) findViewById(R.id.imageViewEditEffects);
        submitContestButton = (Button) findViewById(R.id.submitContestButton);
        saveRecordingButton = (Button) findViewById(R.id.saveRecordingButton);
        recSavedView = (TextView) findViewById(R.id.recSavedTextView);
        backToHomeButton = (Button) findViewById(R.id.backToHomeBtn);
        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestOpenPreviewRecordingScreen, null);
        prefs = AppPrefs.getInstance(getApplicationContext());
        optionsLayout = (LinearLayout) findViewById(R.id.layoutOptions);
        submitContestLayout = (LinearLayout) findViewById(R.id.submitContestLayout);
        editEffectsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickVoiceChangerRecordEdited, null);
                Intent intent = new Intent(EditRecordingActivity.this, PickImageActivity.class);
                // Request code 10 must match the check in onActivityResult, or the picked image is
                // ignored.
                startActivityForResult(intent, 10);
            }
        });
        postView = (ImageView) findViewById(R.id.imageViewPost);
        saveView = (ImageView) findViewById(R.id.imageViewSave);
        shareWhatsappView = (ImageView) findViewById(R.id.imageViewShareWhatsapp);
        shareChatView = (ImageView) findViewById(R.id.imageViewShareChat);
        moreView = (ImageView) findViewById(R.id.imageViewMore);
        resetView = (ImageView) findViewById(R.id.imageViewReset);
        currentTimeView = (TextView) findViewById(R.id.textViewCurrentTime);
        totalDurationView = (TextView) findViewById(R.id.textViewTotalDuration);
        videoImageView = (ImageView) findViewById(R.id.imageViewVideoImage);
        playPauseView = (ImageView) findViewById(R.id.playPauseBtn);

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuVoiceSave, null);
            }
        });


        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        playPauseView.setImageResource(R.drawable.play_icon);
                        mediaPlayer.pause();
                    } else {
                        // When playback has reached the end, the position equals the duration, so
                        // it rewinds to the start before playing again.
                        if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration())
                            mediaPlayer.seekTo(0);
                        playPauseView.setImageResource(R.drawable.pause);
                        mediaPlayer.start();
                    }
                } else {
                    // restartPlayback builds a player that is already playing, so only the icon
                    // needs updating here.
                    restartPlayback();
                    playPauseView.setImageResource(R.drawable.pause);
                }
            }
        });
        shareWhatsappView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuVoiceWhatsapp,null);
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuVoiceShare,null);
                // A video already rendered for the current image is reused; otherwise option 1
                // renders first and shares from the AsyncTask result.
                if (sharedFilePath != null) {
                    shareToApp("com.whatsapp", FileUtils.getTempVideoFile());
                } else {
                    // Option codes 1, 2 and 3 are matched by the switch in handleResult; 3 falls
                    // to the default chooser branch.
                    createVideoAndShare(1);
                }
            }
        });
        shareChatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuVoiceSharechat,null);
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuVoiceShare,null);
                if (sharedFilePath != null) {
                    shareToApp("in.mohalla.sharechat", FileUtils.getTempVideoFile());
                } else {
                    createVideoAndShare(2);
                }
            }
        });
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuVoiceShareMore,null);
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuVoiceShare,null);
                if (sharedFilePath != null) {
                    shareVideoChooser(FileUtils.getTempVideoFile());
                } else {
                    createVideoAndShare(3);
                }
            }
        });
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        Intent intent = getIntent();

        wavPath = intent.getStringExtra("wav_path");


        // getInt returns 0 when the key is missing, so callers that omit it get the normal sharing
        // layout.
        isComingFromContest = intent.getExtras().getInt("isComingFromContest");

        if (isComingFromContest == 1){
            submitContestLayout.setVisibility(View.VISIBLE);
            optionsLayout.setVisibility(View.GONE);
        }else {

            submitContestLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);

        }


        // The copy is made once per screen opening, so each opening yields a new file for the
        // record that save or submit inserts.
        mixRecordingPath = FileUtils.getNewMixVoiceRecordingFilePath();
        FileUtils.copyFile(wavPath, mixRecordingPath);

        // If decoding or writing the downscaled image throws, the uncompressed library image is
        // shown and rendered instead.
        try {
            imagePath = compressImageToTemp(VoiceOptionsHelper.getLibraryImagePath(0));
        } catch (Exception ex) {
            ex.printStackTrace();
            imagePath = VoiceOptionsHelper.getLibraryImagePath(0);

        }
        effectId = intent.getIntExtra("effect_id", 0);

        // Built once, so save and submit insert a record with the same second-resolution timestamp
        // as its id, and submit forwards that same id as "rec_id".
        final EffectRecording effectRecording = new EffectRecording();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String timestamp = sdf.format(new Date());
        effectRecording.setRecId(timestamp);
        effectRecording.setEffectId(effectId);
        effectRecording.setFilePath(mixRecordingPath);
        effectRecording.setTime(new Date());

        // Playback starts on its own as soon as the screen opens.
        restartPlayback();

        saveRecordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickSaveButton, null);
                // Every click inserts a row; hiding both buttons right after limits this to one
                // insert from this layout.
                VoiceRecordingDatabaseHelper recordingDatabaseHelper = new VoiceRecordingDatabaseHelper(getApplicationContext());
                recordingDatabaseHelper.insertVoiceRecording(effectRecording);
                saveRecordingButton.setVisibility(View.GONE);
                submitContestButton.setVisibility(View.GONE);
                recSavedView.setVisibility(View.VISIBLE);
                backToHomeButton.setVisibility(View.VISIBLE);
            }
        });


        submitContestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Submission needs a network connection; a stored submit status of 1 means a
                // recording was already submitted, so the dialog is shown and nothing is inserted.
                if (AppUtils.isNetworkAvailable(EditRecordingActivity.this)){
                    if (prefs.getSubmitRecordingStatusForContest() == 1){
                        showAlreadySubmittedDialog();
                    }else {
                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickSubmitButton, null);
                        VoiceRecordingDatabaseHelper recordingDatabaseHelper = new VoiceRecordingDatabaseHelper(getApplicationContext());
                        recordingDatabaseHelper.insertVoiceRecording(effectRecording);
                        Intent intent = new Intent(EditRecordingActivity.this, SubmitContestActivity.class);
                        // The submit screen receives the copied file, the effect and the record
                        // id, matching the row inserted just above.
                        intent.putExtra("wav_path", mixRecordingPath);
                        intent.putExtra("effect_id", effectId);
                        intent.putExtra("rec_id", timestamp);
                        startActivity(intent);
                    }

                }else {
                    AppUtils.showNoInternetDialog(EditRecordingActivity.this);
                }

            }
        });


        backToHomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditRecordingActivity.this, MyRecordingActivity.class);
                startActivity(intent);
            }
        });




    }


    public void showAlreadySubmittedDialog() {
        // Untitled dialog on a transparent background; since outside touches are ignored, the OK
        // button is the way to dismiss it.
        final Dialog dialog = new Dialog(EditRecordingActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_already_submit_recording);
        dialog.setCanceledOnTouchOutside(false);
        Button okBtn = (Button) dialog.findViewById(R.id.okButton);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Releases the current player and creates a new one for wavPath that starts from zero. The
     * seek bar, durations and displayed image are all reset.
     */
    void restartPlayback() {
        // Stop and release errors are ignored, and the finally block always nulls the field, so
        // the old player's refresh loop sees a different player and stops.
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        } catch (Exception ignored) {
        } finally {
            mediaPlayer = null;
        }
        // The current image is set first; in contest mode a fixed thumbnail file in the internal
        // app directory replaces it.
        videoImageView.setImageURI(Uri.fromFile(new File(imagePath)));
        if (isComingFromContest == 1){
            File sharedFile = new File(FileUtils.getInternalAppRootDir(), "share_rec_thumbnail_for_contest.jpg");
            videoImageView.setImageURI(Uri.fromFile(sharedFile));
        }


        // MediaPlayer.create returns a player that is already prepared, so start can follow at
        // once.
        mediaPlayer = MediaPlayer.create(this, Uri.fromFile(new File(wavPath)));
        mediaPlayer.start();
        playPauseView.setImageResource(R.drawable.pause);
        // The seek bar works in whole seconds
        seekBar.setMax(mediaPlayer.getDuration() / 1000);
        seekBar.setProgress(0);
        // Duration is shown in whole seconds: 95,400 ms becomes max 95 on the bar and 95 seconds
        // in the label.
        totalDurationView.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
        // Refreshes the seek bar and elapsed time every half second while this player is the
        // current one
        final MediaPlayer player = mediaPlayer;
        // Called on the main thread, so the first tick runs at once and each later tick is posted
        // back to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Position also goes to whole seconds: 12,750 ms puts the thumb at 12.
                    seekBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);
                    currentTimeView.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition() / 1000));
                }
                // The tick reschedules itself only while the field still holds the player captured
                // at creation; a restart or onDestroy changes the field, and that loop ends.
                if (mediaPlayer == player)
                    new Handler().postDelayed(this, 500);
            }
        });
        // Only the icon changes on completion; the seek bar stays at its last position, and the
        // play button rewinds from there.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseView.setImageResource(R.drawable.play_icon);
            }
        });
        // Replaced on each restart, and it reads the field, so user drags always seek the current
        // player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Seconds go back to milliseconds (progress 12 seeks to 12,000 ms), and
                    // playback resumes even if it was paused.
                    mediaPlayer.seekTo(progress * 1000);
                    mediaPlayer.start();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Two-pass decode: the first pass reads only the image bounds, and the second decodes at a
     * sample size chosen by AppUtils.calculateInSampleSize for a 512 by 512 target. The result is
     * written as JPEG at quality 50 to the single temp image file, overwriting it, and its
     * absolute path is returned.
     */
    private String compressImageToTemp(String srcPath) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(srcPath, options);
        options.inSampleSize = AppUtils.calculateInSampleSize(options, 512, 512);
        options.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(srcPath, options);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, bytes);
        byte[] byteArray = bytes.toByteArray();
        File destFile = new File(FileUtils.getTempImageFile());
        FileOutputStream fo = new FileOutputStream(destFile);
        fo.write(byteArray);
        return destFile.getAbsolutePath();
    }

    // Shares to the given app, or opens its store page when it is not installed
    private void shareToApp(String packageName, String filePath) {
        if (isAppInstalled(packageName)) {
            String extraText = getString(R.string.share_recordings_msg)+ "https://share.example/app";
            Intent shareIntent = new Intent();
            shareIntent.setType("video/*");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            shareIntent.setPackage(packageName);
            File file = new File(filePath);
            Uri fileUri;
            // From Android N, file URIs placed in intents are rejected, so a FileProvider content
            // URI is used; its authority string must match the provider declared for the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(this, "com.valnovio.voicefun.fileprovider", file);
                Log.i("FILE_PROVIDER", fileUri.toString());
            } else {
                fileUri = Uri.fromFile(file);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(shareIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(playStoreBaseUrl + packageName));
            startActivity(intent);
        }
    }

    /**
     * NameNotFoundException is the only sign that the package is not installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            // Only whether this lookup throws matters; the returned package info is discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Same send intent as shareToApp, but with no target package, wrapped in the system chooser.
     */
    private void shareVideoChooser(String filePath) {
        String extraText = getString(R.string.share_recordings_msg)+ "https://share.example/app";
        Intent shareIntent = new Intent();
        shareIntent.setType("video/*");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        File file = new File(filePath);
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this, "com.valnovio.voicefun.fileprovider", file);
            Log.i("FILE_PROVIDER", fileUri.toString());
        } else {
            fileUri = Uri.fromFile(file);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(shareIntent, "Share recording via:"));
    }

    // Builds a video from the image and the recording, then shares it by option (1 WhatsApp, 2 ShareChat, else chooser)
    private void createVideoAndShare(final int option) {
        // onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a
        // worker thread, so the blocking FFmpeg call stays off the UI.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.FfmpegEvents.ffmpegConversionStarted, null);
                progressDialog = new ProgressDialog(EditRecordingActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.wait_preparing_video_msg));
                // The progress dialog cannot be cancelled, so the user waits until the render
                // finishes.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return runFfmpeg(params);
            }

            protected Boolean runFfmpeg(Void... params) {
                // Output always goes to the same temp video path, so each render overwrites the
                // previous video.
                String cmd = buildFfmpegCommand(imagePath, wavPath, FileUtils.getTempVideoFile());

                // execute blocks until FFmpeg finishes, and the exit status is read afterwards
                // with getLastReturnCode.
                FFmpeg.execute(cmd);
                int rc = FFmpeg.getLastReturnCode();
                FFmpeg.getLastCommandOutput();

                // Only return code 0 counts as success; 255 is logged separately but still reports
                // failure.
                if (rc == 0) {
                    Log.i("FFMPEG_TASK", "Command execution completed successfully.");
                    return true;
                } else if (rc == 255) {
                    Log.i("FFMPEG_TASK", "Command execution cancelled by user.");
                    return false;
                } else {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean isSuccessful) {
                handleResult(isSuccessful);
            }

            protected void handleResult(Boolean isSuccessful) {
                super.onPostExecute(isSuccessful);
                // Dismissing can throw IllegalArgumentException when the dialog's window is no
                // longer attached, so that exception is swallowed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException exception) {
                        //no op
                    }
                }
                if (isSuccessful) {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.FfmpegEvents.ffmpegConversionFinished, null);
                    // Set only on success, so a failed render is retried on the next share click.
                    sharedFilePath = FileUtils.getTempVideoFile();
                    // Option 0 renders without sharing; any value other than 0, 1 or 2 opens the
                    // chooser.
                    switch (option) {
                        case 0:
                            break;
                        case 1:
                            shareToApp("com.whatsapp", FileUtils.getTempVideoFile());
                            break;
                        case 2:
                            shareToApp("in.mohalla.sharechat", FileUtils.getTempVideoFile());
                            break;
                        default:
                            shareVideoChooser(FileUtils.getTempVideoFile());
                    }
                } else {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.FfmpegEvents.ffmpegConversionError, null);
                    Toast.makeText(EditRecordingActivity.this, "Sorry something went wrong when creating your special message!", Toast.LENGTH_LONG).show();
                }
            }
        };
        // Audio pauses while the video renders.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        task.execute();
    }


    /**
     * FFmpeg arguments: audio first, then the image looped forever. The video has 2 frames per
     * second in yuv420p, the audio is AAC, and -y overwrites the output. -shortest ends the video
     * when the audio ends, because the looped image never would: a 30-second recording gives about
     * 60 frames.
     */
    public String buildFfmpegCommand(String imagePath, String audioPath, String outputPath) {
        String command = "-loop 1 -i " + imagePath + " -i " + audioPath + " -c:v libx264 -tune stillimage -c:a aac -pix_fmt yuv420p -shortest " + outputPath;
        String ffmpegCmd = "-i " + audioPath + " -loop 1 -i " + imagePath + " -c:a aac -y -pix_fmt yuv420p -vf fps=2 -shortest " + outputPath;
        Log.i("cmd", ffmpegCmd);
        return ffmpegCmd;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 10 is handled; a cancelled pick leaves the current
        // image and any rendered video in place.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            Log.i(VoiceFunApplication.logTag, data.getStringExtra("image_file_path"));
            imagePath = data.getStringExtra("image_file_path");
            Log.i(VoiceFunApplication.logTag, imagePath);
            // The rendered video shows the old image, so it is marked stale and the next share
            // renders again.
            sharedFilePath = null;
            onImagePicked(imagePath);
        }
    }

    private void onImagePicked(String imagePath) {
        // imagePath has already been set by the caller; restarting playback reloads the image view
        // and plays the recording from the start.
        restartPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback pauses whenever the screen leaves the foreground.
        if (mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player goes with the screen, and its seek bar loop ends.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
