/*
 * Builds a video from a still image and a WAV recording named in the launching intent, plays it,
 * and offers upload, post and share actions on it. onCreate wires the buttons, reads "wav_path"
 * and "image_path", then calls prepareVideo. prepareVideo runs FFmpeg on a background AsyncTask
 * behind a progress dialog that cannot be dismissed. When the command returns 0, playVideo loads
 * the output into the VideoView and keeps the seek bar and time labels in step. The actions all
 * read the temp video path from FileUtils, so they use the latest output. A new image that comes
 * back under request code 10 is compressed and the video is built again.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.services.UploadRecordingIntentService;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;

public class ShareGreetingActivity extends BaseActivity {

    ImageView playPauseImage;

    Button postButton;
    ImageView editEffectsImage;
    ImageView postImage;
    ImageView saveImage;
    ImageView whatsappImage;
    ImageView shareChatImage;
    ImageView moreImage;
    ImageView resetImage;

    /**
     * Audio input for FFmpeg, set once from the intent.
     */
    String wavPath;


    private VideoView videoView;
    private TextView totalDurationText;
    private TextView currentTimeText;
    private SeekBar seekBar;

    /**
     * Image input for FFmpeg and for the upload. It is replaced by the compressed copy after a new
     * image comes back.
     */
    private String imagePath;
    private String playStoreUrl = "https://play.google.com/store/apps/details?id=";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_recording);


        // Both arrays stay empty here, so the upload service receives "[]" for each tag list.
        final JSONArray hashTags = new JSONArray();
        final JSONArray addTags = new JSONArray();

        postButton = (Button) findViewById(R.id.postButton);

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service gets the action and the file paths as extras. The video path is the
                // shared temp file, so the upload uses the latest conversion.
                Intent startUploadService = new Intent(ShareGreetingActivity.this, UploadRecordingIntentService.class);
                startUploadService.setAction("com.valnovio.voicefun.services.action.upload_new");
                Log.i("firebase_uploading", String.valueOf(FileUtils.getTempVideoFile()));
                startUploadService.putExtra("videoFilePath", FileUtils.getTempVideoFile());
                startUploadService.putExtra("imageFilePath", imagePath);
                startUploadService.putExtra("hashTag", hashTags.toString());
                startUploadService.putExtra("addTag", addTags.toString());
                startUploadService.putExtra("privacy", "0");
                startUploadService.putExtra("location", "kolkata");
                startUploadService.putExtra("commentOff", "0");
                startUploadService.putExtra("postText", "this is test from app.");
                startUploadService.putExtra("postType", "video");

                startService(startUploadService);
            }
        });


        editEffectsImage = (ImageView) findViewById(R.id.imageViewEditEffects);
        // Only the video is shown on this screen: the edit-effects button is removed, the still
        // image is hidden and the video layout is made visible.
        editEffectsImage.setVisibility(View.GONE);
        findViewById(R.id.imageViewVideoImage).setVisibility(View.INVISIBLE);
        findViewById(R.id.layoutVideoView).setVisibility(View.VISIBLE);
        currentTimeText = findViewById(R.id.textViewCurrentTime);
        totalDurationText = findViewById(R.id.textViewTotalDuration);
        playPauseImage = findViewById(R.id.playPauseBtn);
        playPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        // The icon shows what the next tap will do.
                        playPauseImage.setImageResource(R.drawable.play_icon);
                        videoView.pause();

                    } else {
                        // At the end of playback the position equals the duration, so the video is
                        // rewound first and replays from the beginning.
                        if (videoView.getCurrentPosition() == videoView.getDuration()) {
                            videoView.seekTo(0);
                        }
                        playPauseImage.setImageResource(R.drawable.pause);
                        videoView.start();
                    }
                } else {
                    playVideo(FileUtils.getTempVideoFile());
                    playPauseImage.setImageResource(R.drawable.pause);
                }

            }
        });
        postImage = findViewById(R.id.imageViewPost);
        postImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The post screen lets the user write the text before it starts the same upload.
                Intent post = new Intent(ShareGreetingActivity.this, PostGreetingActivity.class);
                post.putExtra("videoFilePath", FileUtils.getTempVideoFile());
                post.putExtra("imageFilePath", imagePath);
                startActivity(post);
            }
        });
        saveImage = findViewById(R.id.imageViewSave);
        whatsappImage = findViewById(R.id.imageViewShareWhatsapp);
        shareChatImage = findViewById(R.id.imageViewShareChat);
        moreImage = findViewById(R.id.imageViewMore);
        resetImage = findViewById(R.id.imageViewReset);
        resetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuGreetingReset, null);
                // finish returns to the previous screen. This handler deletes no files.
                finish();
            }
        });

        whatsappImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuGreetingShare, null);
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuGreetingWhatsapp, null);
                shareToPackage("com.whatsapp", FileUtils.getTempVideoFile());
            }
        });
        shareChatImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuGreetingShare, null);
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuGreetingSharechat, null);
                shareToPackage("in.mohalla.sharechat", FileUtils.getTempVideoFile());
            }
        });
        moreImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuGreetingShare, null);
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickBottomMenuGreetingShareMore, null);
                shareWithChooser(FileUtils.getTempVideoFile());
            }
        });

        videoView = (VideoView) findViewById(R.id.videoView);
        seekBar = findViewById(R.id.seekBar);

        Intent i = getIntent();

        wavPath = i.getStringExtra("wav_path");
        imagePath = i.getStringExtra("image_path");

        // The first conversion starts as soon as the screen is created.
        prepareVideo();
    }

    /**
     * Reads only the image bounds first, picks a sample size for a 512 by 512 target through
     * AppUtils.calculateInSampleSize, and decodes the downsampled bitmap. It then writes that
     * bitmap as a JPEG at quality 50 over the temp image file and returns the file's path. An
     * IOException goes to the caller.
     */
    private String compressImage(String srcPath) throws IOException {

        BitmapFactory.Options o = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills in only outWidth and outHeight and allocates
        // no pixels, so a large photo is never loaded at full size.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, o);


        // The new size we want to scale to
        final int REQUIRED_SIZE=512;

        // Find the correct scale value.

        o.inSampleSize = AppUtils.calculateInSampleSize(o, REQUIRED_SIZE, REQUIRED_SIZE);
        // This flag must be cleared, or the second decode would again return no bitmap.
        o.inJustDecodeBounds = false;
        Bitmap scaledBitmap = BitmapFactory.decodeFile(srcPath, o);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);

        byte[] b = baos.toByteArray();
        File file = new File(FileUtils.getTempImageFile());
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(b);
        } finally {
            // finally closes the stream even when the write fails; the exception still reaches
            // onActivityResult, which then falls back to the uncompressed path.
            fos.close();
        }

        return file.getAbsolutePath();
    }


    /**
     * Pauses playback, then sends the video with the share message straight to the given package
     * when it is installed. Otherwise it opens the store page for that package.
     */
    private void shareToPackage(String packageName, String filePath) {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        if (isPackageInstalled(packageName)) {
            String message = getString(R.string.share_recordings_msg) + "https://share.example/app";
            Intent shareIntent = new Intent();
            shareIntent.setType("video/*");
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setPackage(packageName);

            File videoFile = new File(filePath);
            Uri uri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ShareGreetingActivity.this,
                        "com.valnovio.voicefun.fileprovider", videoFile);
                Log.i("FILE_PROVIDER", uri.toString());
            } else {
                uri = Uri.fromFile(videoFile);
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(shareIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(playStoreUrl + packageName));
            startActivity(intent);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, and that exception
     * is taken to mean the package is not installed.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds the same intent as shareToPackage but with no target package, and wraps it in a
     * system chooser so the user picks the app.
     */
    private void shareWithChooser(String filePath) {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        String message = getString(R.string.share_recordings_msg) + "https://share.example/app";
        Intent shareIntent = new Intent();
        shareIntent.setType("video/*");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);

        File videoFile = new File(filePath);
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(ShareGreetingActivity.this,
                    "com.valnovio.voicefun.fileprovider", videoFile);
            Log.i("FILE_PROVIDER", uri.toString());
        } else {
            uri = Uri.fromFile(videoFile);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(shareIntent, "Share recording via:"));
    }

    private void prepareVideo() {
        // doInBackground runs on a worker thread. onPreExecute and onPostExecute run on the main
        // thread, so the dialog and the video view are touched only from there.
        AsyncTask<Void, Void, Boolean> ffmpegTask = new AsyncTask<Void, Void, Boolean>() {
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.FfmpegEvents.ffmpegConversionStarted, null);
                progressDialog = new ProgressDialog(ShareGreetingActivity.this);
                progressDialog.setMessage(getResources().getString(R.string.wait_preparing_video_msg));
                // The dialog cannot be dismissed, so the user cannot act while the output file is
                // still being written.
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                return runFfmpeg(voids);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                handleResult(aBoolean);
            }

            // FFmpeg.execute blocks until the command ends, and the return code is read
            // afterwards. Only 0 gives true; 255 and every other code give false.
            protected Boolean runFfmpeg(Void... voids) {
                String cmd = buildFfmpegCommand(imagePath, wavPath, FileUtils.getTempVideoFile());
                FFmpeg.execute(cmd);
                int rc = FFmpeg.getLastReturnCode();
                FFmpeg.getLastCommandOutput();

                // 0 means success, 255 means the command was cancelled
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

            // dismiss can throw IllegalArgumentException once the dialog's window is no longer
            // attached to the activity. That exception is swallowed so the result is still
            // handled.
            protected void handleResult(Boolean result) {
                super.onPostExecute(result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException ie) {

                    }
                }
                if (result) {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.FfmpegEvents.ffmpegConversionFinished, null);
                    // Only a successful conversion is played. A failure logs an analytics event
                    // and leaves the view empty.
                    playVideo(FileUtils.getTempVideoFile());
                } else {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.FfmpegEvents.ffmpegConversionError, null);
                }
            }
        };

        // Stops any current playback and clears the URI before the conversion writes over the temp
        // video that the view is reading.
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
            videoView.setVideoURI(null);
        }
        ffmpegTask.execute();
    }

    /**
     * Sets the path and the listeners. VideoView prepares the file asynchronously, and onPrepared
     * then starts playback and sizes the seek bar in whole seconds.
     */
    private void playVideo(String videoPath) {
        videoView.setVideoPath(videoPath);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // stop playback on error
                mediaPlayer.stop();
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and no completion callback follows.
                return true;
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                videoView.start();
                // Durations come in milliseconds and are divided down to whole seconds. For
                // example, 7,450 ms gives a max of 7.
                seekBar.setMax(mediaPlayer.getDuration() / 1000);
                seekBar.setProgress(0);
                totalDurationText.setText(AppUtils.formatDuration(mediaPlayer.getDuration() / 1000));
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
                        seekBar.setSecondaryProgress(i);
                    }
                });
                // Refreshes the bar and the time label every 500 ms by re-posting itself. VideoView
                // releases this player when it opens another video or its surface goes with the
                // screen; the released player's IllegalStateException then ends the loop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                // The position is also in milliseconds and is divided to whole
                                // seconds to match the bar's max.
                                seekBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);
                                currentTimeText.setText(AppUtils.formatDuration(mediaPlayer.getCurrentPosition() / 1000));
                            }
                        } catch (IllegalStateException ie) {
                            return;
                        }
                        if (mediaPlayer != null) {
                            // run executes on the UI thread, so this Handler is bound to the main
                            // looper and the next tick also runs there.
                            new Handler().postDelayed(this, 500);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns cmd2, which takes the WAV as the first input and the looped image as the second. It
     * encodes AAC audio with yuv420p pixels at 2 frames per second, and -shortest ends the video
     * when the audio ends. -y lets it overwrite the previous temp video.
     */
    public String buildFfmpegCommand(String imagePath, String wavPath, String output) {

        String cmd1 = "-loop 1 -i " + imagePath + " -i " + wavPath + " -c:v libx264 -tune stillimage -c:a aac -pix_fmt yuv420p -shortest " + output;

        String cmd2 = "-i " + wavPath + " -loop 1 -i " + imagePath + " -c:a aac -y -pix_fmt yuv420p -vf fps=2 -shortest " + output;

        Log.i("cmd", cmd2);
        return cmd2;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with RESULT_OK is handled. The returned "image_file_path" is
        // compressed, and if compression throws, the original path is used as it is.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {

                try {
                    imagePath = compressImage(data.getStringExtra("image_file_path"));
                } catch (Exception e) {
                    e.printStackTrace();
                    imagePath = data.getStringExtra("image_file_path");
                }

                // prepareVideo reads the imagePath field set just above, not this argument.
                onImageReady(imagePath);

            }
        }

    }

    /**
     * Rebuilds the video from the new image and the same WAV.
     */
    private void onImageReady(String imagePath) {
        prepareVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pauses the video when the screen leaves the foreground. The play button then resumes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

}
