package com.valnovio.voicefun.adapters;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.widget.ProgressBar;

/**
 * Polls the playback position every 100 ms on a background thread and posts progress to the UI
 * thread until the dialog closes.
 */
class PlaybackProgressTask implements Runnable {
    Dialog dialog;
    MediaPlayer player;
    Handler handler;
    ProgressBar progressBar;
    int progress;

    PlaybackProgressTask(Dialog dialog, MediaPlayer player, Handler handler,
                         ProgressBar progressBar) {
        this.dialog = dialog;
        this.player = player;
        this.handler = handler;
        this.progressBar = progressBar;
        progress = 0;
    }

    public void run() {
        // Does nothing if the dialog is not showing when the thread starts.
        if (dialog.isShowing()) {
            // Poll the playback position while the dialog is open
            while (dialog.isShowing() && player.getCurrentPosition() <= player.getDuration()) {
                try {
                    // Calculate progress
                    progress = player.getCurrentPosition() * 100 / player.getDuration();
                } catch (ArithmeticException ex) {
                    ex.printStackTrace();
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Update progress bar
                handler.post(new ProgressUpdateTask(this));
            }
        }
        // Polling is over: the player is freed on the UI thread after the updates posted above.
        handler.post(new Runnable() {
            public void run() {
                player.release();
            }
        });
    }
}
