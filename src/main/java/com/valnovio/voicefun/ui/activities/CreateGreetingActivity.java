/*
 * Builds a greeting from a category's song and image, lets the user record a voice over the song,
 * and hands the resulting audio and image paths to the share screen. The Greeting from the intent
 * holds the song and image lists; audioIndex and imageIndex pick the current ones, and a negative
 * image index selects a custom image path. recordState decides what plays: the song itself in
 * state 0, the temporary mixed file otherwise. refreshPlayer is where every path ends: downloads,
 * picker results, record changes and the volume bars, which go through mixRecording. mixRecording
 * remixes on a background task first when a voice is recorded. Missing song or image files are
 * downloaded first, and the player starts once both are known.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.ImageItem;
import com.valnovio.voicefun.models.SoundEffect;
import com.valnovio.voicefun.models.VoiceEffect;
import com.valnovio.voicefun.ui.widgets.VerticalProgressBar;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.AudioMixer;
import com.valnovio.voicefun.utils.AudioRecorder;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.VoiceOptionsHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGreetingActivity extends BaseActivity {

    /**
     * Saves downloaded file paths and reloads the category's song and image lists after a picker
     * returns.
     */
    private MainDatabaseHelper greetingManager;

    ImageView videoImage;
    RelativeLayout overlayLayout;
    SeekBar seekBar;
    TextView currentTimeText, totalDurationText;
    ImageView playPauseButton;
    LinearLayout editImageLayout, editSongLayout, addVoiceLayout, proceedLayout;

    AudioRecorder recorder;
    ImageView addRecordingButton;
    TextView recordingStateText;

    VerticalProgressBar leftProgressBar, rightProgressBar;
    RelativeLayout volumeLeftLayout, volumeRightLayout;

    boolean controlsVisible = true;
    /**
     * Positions in greetingCategory's image list; -1 means customImagePath is used instead.
     */
    int imageIndex = 0;
    int audioIndex = 0;
    /**
     * Null before both files are known, after a failed MediaPlayer.create, and while mixRecording
     * rebuilds the audio.
     */
    MediaPlayer mediaPlayer = null;

    private AppPrefs session;
    private Greeting greetingCategory;
    private String customImagePath;
    /**
     * Set when a recording stops and read by the mixer on every remix, including remixes caused by
     * a new song or a volume change.
     */
    private String tempRecordingPath;
    // 0: no voice added, 1: recording in progress, 2: voice recorded and mixed
    int recordState = 0;
    public AudioMixer audioMixer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_greeting);

        greetingManager = new MainDatabaseHelper(this);

        videoImage = (ImageView)findViewById(R.id.imageViewVideoImage);
        overlayLayout = (RelativeLayout)findViewById(R.id.layoutOverlay);

        playPauseButton = (ImageView)findViewById(R.id.playPauseBtn);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        currentTimeText = (TextView)findViewById(R.id.textViewCurrentTime);
        totalDurationText = (TextView)findViewById(R.id.textViewTotalDuration);

        editImageLayout = (LinearLayout)findViewById(R.id.layoutEditImage);
        editSongLayout = (LinearLayout)findViewById(R.id.layoutEditSong);
        addVoiceLayout = (LinearLayout)findViewById(R.id.layoutAddVoice);
        proceedLayout = (LinearLayout)findViewById(R.id.layoutButtonProceed);

        recorder = new AudioRecorder(null);
        addRecordingButton = (ImageView)findViewById(R.id.imageViewAddRecording);
        recordingStateText = (TextView)findViewById(R.id.textViewRecordingState);

        leftProgressBar = (VerticalProgressBar)findViewById(R.id.verticalProgressBarLeft);
        rightProgressBar = (VerticalProgressBar)findViewById(R.id.verticalProgressBarRight);
        session = AppPrefs.getInstance(this);

        // Moving either bar remixes the recorded voice with the song; outside state 2 mixRecording
        // only rebuilds the player.
        leftProgressBar.setOnProgressUpdatedListener(new VerticalProgressBar.OnProgressUpdatedListener() {
            @Override
            public void onProgressUpdated(int progress) {
                mixRecording();
            }
        });


        rightProgressBar.setOnProgressUpdatedListener(new VerticalProgressBar.OnProgressUpdatedListener() {
            @Override
            public void onProgressUpdated(int progress) {
                mixRecording();
            }
        });

        volumeLeftLayout = (RelativeLayout)findViewById(R.id.layoutVolumeLeft);
        volumeRightLayout = (RelativeLayout)findViewById(R.id.layoutVolumeRight);

        // The intent must carry a Greeting under "category"; the log line uses it at once.
        greetingCategory = (Greeting)getIntent().getSerializableExtra("category");
        Log.i("TAG",greetingCategory.getGreetingName());

        videoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is reopened only when it is hidden and no recording is running.
                if((!controlsVisible) && recordState != 1){
                    showOverlay();
                }
            }
        });

        // A null file means its path could not be built, for example because it was never saved.
        // Each download callback refreshes the player only if the other file is already known. So
        // with both missing, only the later download to finish starts playback, and with one
        // missing its own download does it.
        if((getAudioFile() == null ) || (getImageFile() == null )){
            if(getAudioFile() == null ){
                final SoundEffect audio = greetingCategory.getAudios().get(audioIndex);
                final File audioFile = new File(FileUtils.getSongPath(audio.getId(), audio.getCategoryId()));
                String url = ApiUrls.getCategorySongUrl(session.getRegId(), audio.getId());
                new FileUtils.DownloadTask(this, true, url, audioFile, new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject response) {
                        try {
                            if(response.getBoolean("status")){
                                // The path is stored on the model and in the database, so
                                // getAudioFile finds it now and on the next visit skips the
                                // download.
                                audio.setAudioPath(audioFile.getAbsolutePath());
                                greetingManager.saveCategoryAudio(audio, null);
                                if(getImageFile() != null ){
                                    refreshPlayer();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                }).execute();
            }

            if(getImageFile() == null ){
                final ImageItem image = greetingCategory.getImages().get(imageIndex);
                final File imageFile = new File(FileUtils.getImagePath(image.getId(), image.getCategoryId()));
                String url = ApiUrls.getCategoryImageUrl(session.getRegId(), image.getId());
                new FileUtils.DownloadTask(this, false, url, imageFile, new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject response) {
                        try {
                            if(response.getBoolean("status")){
                                image.setImagePath(imageFile.getAbsolutePath());
                                greetingManager.saveCategoryImage(image, null);
                                if(getAudioFile() != null ){
                                    refreshPlayer();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                }).execute();
            }

        }
        else{
            refreshPlayer();
        }

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        playPauseButton.setImageResource(R.drawable.play_icon);
                        mediaPlayer.pause();
                    }
                    else{
                        // After playback finishes the position equals the duration, so it rewinds
                        // to the start before playing again.
                        if(mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()){
                            mediaPlayer.seekTo(0);
                        }
                        playPauseButton.setImageResource(R.drawable.pause);
                        mediaPlayer.start();
                    }
                }
                else{
                    // With no player yet, refreshPlayer builds one and starts it once the song and
                    // image are on the device.
                    refreshPlayer();
                    // Set even when refreshPlayer built no player because a file is missing.
                    playPauseButton.setImageResource(R.drawable.pause);
                }
            }
        });

        editSongLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingSelectSong, null);

                Intent i = new Intent(CreateGreetingActivity.this, SelectSongActivity.class);
                i.putExtra("category",greetingCategory);
                // Request code 1 is the song picker and 0 the image picker; onActivityResult tells
                // them apart by these codes.
                startActivityForResult(i,1);
            }
        });

        editImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingSelectImage, null);

                Intent i = new Intent(CreateGreetingActivity.this, SelectImageActivity.class);
                i.putExtra("category",greetingCategory);
                startActivityForResult(i,0);
            }
        });

        addVoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the microphone permission this tap only asks for it, with request code
                // 8, and does not start recording.
                if (getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(CreateGreetingActivity.this).setTitle("Record audio permission").setIcon(null).setMessage("Record permission is needed to record your voice. \nDo you want allow record audio permission?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityCompat.requestPermissions(CreateGreetingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
                                            8);
                                }})
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Toast.makeText(CreateGreetingActivity.this, "Record Audio permission is needed!", Toast.LENGTH_SHORT).show();
                                }
                            }).show();
                }
                else {
                    // Taps move through the states: 0 starts recording, 1 stops it, saves it and
                    // mixes it with the song, and 2 asks to delete the voice. A yes returns to 0
                    // and plays the plain song again.
                    if(recordState == 0){
                        addRecordingButton.setImageResource(R.drawable.icons_stop_orange);
                        recordingStateText.setText(R.string.stop_recording_msg);
                        // Playback is paused while recording and the overlay tap, the seek bar and
                        // the proceed button ignore input in this state.
                        recordState = 1;
                        if(mediaPlayer != null){
                            mediaPlayer.pause();
                        }
                        playPauseButton.setImageResource(R.drawable.play_icon);

                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingRecordVoice, null);
                        recorder.setRecording(true);
                    }
                    else if(recordState == 1) {
                        addRecordingButton.setImageResource(R.drawable.icon_delete_recording);
                        recordingStateText.setText(R.string.delete_voice_recording_msg);
                        recordState = 2;

                        volumeLeftLayout.setVisibility(View.VISIBLE);
                        volumeRightLayout.setVisibility(View.VISIBLE);

                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingVoiceAdded, null);

                        recorder.setRecording(false);
                        // The recording is saved to the temporary file before mixRecording,
                        // because the mixer reads the voice from tempRecordingPath.
                        tempRecordingPath = FileUtils.getTempRecordingFile();
                        recorder.saveRecording(tempRecordingPath);
                        mixRecording();
                    }
                    else if(recordState == 2){
                        if(mediaPlayer != null){
                            if(mediaPlayer.isPlaying()){
                                mediaPlayer.pause();
                            }
                        }
                        playPauseButton.setImageResource(R.drawable.play_icon);
                        new AlertDialog.Builder(CreateGreetingActivity.this).setMessage(getString(R.string.delete_voice_recording_msg)+"?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingVoiceDeleted, null);
                                        addRecordingButton.setImageResource(R.drawable.icon_add_voice);
                                        recordingStateText.setText(R.string.add_voice_recording_msg);
                                        // Back in state 0, getAudioFile returns the song again, so
                                        // refreshPlayer plays it without the voice.
                                        recordState = 0;

                                        volumeLeftLayout.setVisibility(View.GONE);
                                        volumeRightLayout.setVisibility(View.GONE);

                                        refreshPlayer();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                    }
                                }).show();
                    }
                }
            }
        });

        proceedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while recording. In state 2 the share screen gets the mixed file,
                // otherwise the song file.
                if(recordState != 1){
                    Bundle extras = new Bundle();

                    // A custom image has no id in the category, so none is logged for it.
                    if(imageIndex != -1){
                        extras.putInt(AnalyticsEvents.CategoryExtraKeys.categoryImageId, greetingCategory.getImages().get(imageIndex).getId());
                    }

                    extras.putInt(AnalyticsEvents.CategoryExtraKeys.categorySongId, greetingCategory.getAudios().get(audioIndex).getId());

                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingCreated, extras);

                    // If either file is null, getAbsolutePath throws and the catch shows the toast
                    // instead of opening the share screen.
                    try{
                        Intent intent = new Intent(CreateGreetingActivity.this, ShareGreetingActivity.class);
                        intent.putExtra("wav_path", getAudioFile().getAbsolutePath());
                        intent.putExtra("image_path", getImageFile().getAbsolutePath());
                        startActivity(intent);
                    }
                    catch(Exception e){
                        Toast.makeText(CreateGreetingActivity.this, "Something went Wrong!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * In state 2 it stops and releases the player, then writes a new mixed file from the saved
     * voice and the current song and rebuilds the player. In any other state it only rebuilds the
     * player.
     */
    private void mixRecording(){
        if(recordState == 2) {
            try {
                if(mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }

            }
            catch(Exception e){

            }
            finally {
                mediaPlayer = null;
            }
            // The voice file is read as 16 kHz mono 16-bit PCM; the song is the current selection
            // from getKaraokeFilePath.
            audioMixer = new AudioMixer(this, tempRecordingPath, getKaraokeFilePath(),
                    16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024);

            // The voice is mixed with the first voice effect at its default value, at the volumes
            // of the bars: at their middle (50) the voice gets 1.5 and the song 0.2.
            final VoiceEffect voiceEffect = VoiceOptionsHelper.buildVoiceOptions(this).get(0);
            // The gain grows with the bar: at 100 the voice gets 3.0 and the song 0.4, and at 0
            // either one is silent.
            final float voiceGain = 1.5f * leftProgressBar.getProgress() / 50;
            final float songGain = 0.2f * rightProgressBar.getProgress() / 50;

            // Mixing runs off the UI thread; onPostExecute runs back on it and rebuilds the
            // player. Because recordState is 2, the new player reads the freshly written mixed
            // file.
            AsyncTask<Void,Void,Void> mixTask = new AsyncTask<Void,Void,Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    audioMixer.exportMixed(voiceEffect, voiceEffect.getVoiceEffectDefaultValue(),voiceGain,songGain,FileUtils.getTempMixedFile());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    refreshPlayer();
                }
            };

            mixTask.execute();
        }
        else{
            refreshPlayer();
        }
    }
    @Override
    protected void onResume(){
        super.onResume();
        // The controls are shown each time the screen returns to the foreground.
        showOverlay();
    }
    @Override
    protected void onPause(){
        super.onPause();
        // Playback stops while the screen is in the background and the button shows play, so
        // returning does not resume on its own.
        if((mediaPlayer != null) && (mediaPlayer.isPlaying())){
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.play_icon);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A voice still recording stops with the screen. The player goes too, and its seek bar
        // loop ends.
        recorder.setRecording(false);
        if(mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    void showOverlay(){
        overlayLayout.setVisibility(View.VISIBLE);
        controlsVisible = true;
    }

    /**
     * Releases the current player and builds a new one from the current image and audio files,
     * then starts playback and binds the seek bar. With no song file yet it builds no player.
     */
    void refreshPlayer(){
        // Errors from stopping or releasing are ignored, and finally clears the field so it never
        // points to a released player.
        try{
            if(mediaPlayer != null){
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        }
        catch(Exception e){

        }
        finally {
            mediaPlayer = null;
        }

        // The image is shown even when no player can be built.
        if(getImageFile() != null){
            videoImage.setImageURI(Uri.fromFile(getImageFile()));
        }

        if(getAudioFile() != null) {
            // MediaPlayer.create returns null when the file cannot be opened, which leaves no
            // player and ends this method below.
            mediaPlayer = MediaPlayer.create(CreateGreetingActivity.this, Uri.fromFile(getAudioFile()));
        }

        if(mediaPlayer  != null){
            mediaPlayer.start();
        }
        else{
            return;
        }

        playPauseButton.setImageResource(R.drawable.pause);

        // The bar and labels count whole seconds: a 65,400 ms song gives a maximum of 65.
        seekBar.setMax(mediaPlayer.getDuration()/1000);
        seekBar.setProgress(0);
        totalDurationText.setText(AppUtils.formatDuration(mediaPlayer.getDuration()/1000));

        // Called on the UI thread, so this runs at once. It then reposts itself every 500 ms while
        // its player is the current one, and the bar moves only while playing.
        final MediaPlayer player = mediaPlayer;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition()/1000);
                    currentTimeText.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition()/1000));
                }

                // Once refreshPlayer replaces or clears the player, the field no longer equals the
                // player this loop captured, so the older loop stops reposting.
                if(mediaPlayer == player){
                    new Handler().postDelayed(this, 500);
                }
            }
        });

        // Only the icon changes; the next play tap rewinds because the position then equals the
        // duration.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playPauseButton.setImageResource(R.drawable.play_icon);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Dragging is ignored while recording or while a remix leaves no player, and a
                // drag also resumes playback.
                if (fromUser && recordState != 1 && mediaPlayer != null) {
                    // seek bar progress is in seconds, the player position in milliseconds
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
     * The current song's stored path, used as the second input of the mixer.
     */
    private String getKaraokeFilePath(){
        return greetingCategory.getAudios().get(audioIndex).getAudioPath();
    }

    /**
     * Returns null only when building the File throws, for example when the index is out of range
     * or the stored path is null, which File(String) rejects. A returned File may still not exist
     * on disk. In every state but 0 it returns the mixed file.
     */
    private File getAudioFile(){
        File file = null;
        try{
            if(recordState == 0){
                file = new File(greetingCategory.getAudios().get(audioIndex).getAudioPath());
            }
            else{
                file = new File(FileUtils.getTempMixedFile());
            }
        }
        catch(Exception e){}
        return file;
    }

    /**
     * Same rules as getAudioFile, but for the current category image or, when imageIndex is
     * negative, the custom image path.
     */
    private File getImageFile(){
        File file = null;
        try{
            // a negative index means a custom image picked by the user
            if(imageIndex >= 0){
                file = new File(greetingCategory.getImages().get(imageIndex).getImagePath());
            }
            else{
                file = new File(customImagePath);
            }
        }
        catch(Exception e){}
        return file;
    }
    /**
     * Results from other requests or with a result other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1){
            if (resultCode == RESULT_OK) {
                // Keeps the current song if the picker sent no position.
                audioIndex = data.getIntExtra("position", audioIndex);
                // The list is reloaded from the database before indexing into it, so the new
                // position and the paths it reads come from the saved data.
                greetingCategory.setAudios(greetingManager.getCategoryAudios(true, greetingCategory.getGreetingId(), null));
                Bundle extras = new Bundle();
                extras.putInt(AnalyticsEvents.CategoryExtraKeys.categorySongId, greetingCategory.getAudios().get(audioIndex).getId());

                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingSongSelected, extras);

                // A new song is mixed with any recorded voice in state 2, otherwise it just starts
                // playing.
                mixRecording();
            }
        }
        else if(requestCode == 0){
            if (resultCode == RESULT_OK) {
                if(data.hasExtra("position")){
                    imageIndex = data.getIntExtra("position", imageIndex);
                    greetingCategory.setImages(greetingManager.getCategoryImages(true, greetingCategory.getGreetingId(), null));
                    Bundle extras = new Bundle();
                    extras.putInt(AnalyticsEvents.CategoryExtraKeys.categoryImageId, greetingCategory.getImages().get(imageIndex).getId());

                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingImageSelected, extras);

                }
                else if(data.hasExtra("image_path")){
                    customImagePath = data.getStringExtra("image_path");
                    // -1 marks the custom image, so getImageFile reads customImagePath from now
                    // on.
                    imageIndex = -1;

                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateGreetingImageUploaded, null);
                }

                // Only the image changed, so the player is rebuilt without remixing.
                refreshPlayer();
            }
        }
    }
}
