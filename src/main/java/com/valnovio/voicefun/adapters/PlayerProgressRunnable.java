package com.valnovio.voicefun.adapters;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.ProgressBar;

// polls the player position and posts progress updates to the UI thread
class PlayerProgressRunnable implements Runnable
{
    final PlayRecordingCallback       callback;
    final Dialog dialog;
    final MediaPlayer player;
    final ProgressBar bar;
    /**
     * Percent complete, 0 to 100. This thread writes it and ProgressUpdateRunnable reads it on the
     * UI thread.
     */
    int progress = 0;

    PlayerProgressRunnable(PlayRecordingCallback callback, Dialog dialog, MediaPlayer player, ProgressBar bar)
    {
        this.callback = callback;
        this.dialog = dialog;
        this.player = player;
        this.bar = bar;
    }

    @Override
    public void run() {
        if(dialog.isShowing())
            Log.i("mpd", "media player duration: " + player.getDuration());
        int mediaPlayerDuration = player.getDuration();
        // Polls until the dialog closes: the update after playback ends closes it.
        while(dialog.isShowing() && player.getCurrentPosition()<=player.getDuration()) {
            if(player.getDuration() == 0)
            {
                // A zero duration is replaced by 1 so the division cannot fail. For example,
                // position 1500 of 3000 ms gives 1500*100/3000 = 50.
                mediaPlayerDuration = 1;
            }
            progress = player.getCurrentPosition() * 100 / mediaPlayerDuration;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            callback.handler.post(new ProgressUpdateRunnable
                    (this));
        }
        // Polling is over: the player is freed on the UI thread after the updates posted above.
        callback.handler.post(new Runnable() {
            @Override
            public void run() {
                player.release();
            }
        });
    }
}
