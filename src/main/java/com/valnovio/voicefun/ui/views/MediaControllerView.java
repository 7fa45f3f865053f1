/*
 * Overlay controls for any player that implements MediaPlayerControl. show makes the bar visible,
 * starts a 500 ms tick that moves the seek bar, and can schedule hide after a timeout; hide
 * cancels both posted runnables. All timing runs through one Handler, so removing the callbacks
 * stops the tick and the pending hide. setMediaPlayer must come before show or any touch, since
 * every path calls the player.
 */
package com.valnovio.voicefun.ui.views;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.valnovio.voicefun.R;

/**
 * Play/pause button and seek bar laid over the bottom of a video frame. It drives the player only
 * through MediaPlayerControl, so one controller can serve whichever player is current.
 */
public class MediaControllerView extends FrameLayout {

    public ImageButton playPauseButton;
    private SeekBar seekBar;
    /**
     * Must be set before show or a click, since both call into it without a null check.
     */
    private MediaPlayerControl player;
    /**
     * Tracks show and hide only; setVisibility called from outside does not change it.
     */
    private boolean showing;
    /**
     * The no-argument Handler uses the looper of the thread that creates the view, so the
     * runnables run on that thread.
     */
    private final Handler handler = new Handler();

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    // Moves the seek bar along every 500 ms while the controller is shown.
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The maximum is reset on each tick, so a duration that is known only later still
            // scales the bar.
            seekBar.setMax(player.getDuration());
            seekBar.setProgress(player.getCurrentPosition());
            // Reposts itself, so the tick only ends when show or hide removes the callback.
            handler.postDelayed(this, 500);
        }
    };

    public MediaControllerView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        playPauseButton = (ImageButton) findViewById(R.id.imageButtonPlayPause);
        seekBar = (SeekBar) findViewById(R.id.seekBarMediaController);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Restarts the three-second hide timer and redraws the button for the new play
                // state.
                show(3000);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek; the tick's own setProgress calls also come here, with
                    // fromUser false.
                    player.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Starts hidden until the first show.
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    /**
     * Moves the controller into the given frame, along its bottom edge.
     */
    public void setAnchorView(ViewGroup anchor) {
        // A view can have only one parent, so it is detached first; addView would throw on a view
        // that still has a parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Shows the controller and hides it again after timeoutMs; 0 keeps it shown.
     */
    public void show(int timeoutMs) {
        playPauseButton.setImageResource(player.isPlaying() ? R.drawable.pause : R.drawable.player_play_ic);
        setVisibility(VISIBLE);
        showing = true;
        // Removing before posting keeps repeated show calls from running two ticks at once.
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        // A pending hide is always cleared, so a later show with 0 is not cut short by an earlier
        // timeout.
        handler.removeCallbacks(hideRunnable);
        if (timeoutMs != 0) {
            handler.postDelayed(hideRunnable, timeoutMs);
        }
    }

    public void hide() {
        setVisibility(GONE);
        showing = false;
        handler.removeCallbacks(progressRunnable);
        handler.removeCallbacks(hideRunnable);
    }

    public boolean isShowing() {
        return showing;
    }

    public interface MediaPlayerControl {
        void start();

        void stop();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        void toggleFullScreen();
    }
}
