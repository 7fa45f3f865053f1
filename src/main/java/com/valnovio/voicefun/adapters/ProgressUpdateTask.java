/*
 * Runs on the handler's thread for each poll: it dismisses the dialog once playback stops, then
 * shows the polled percentage.
 */
package com.valnovio.voicefun.adapters;

class ProgressUpdateTask implements Runnable {
    PlaybackProgressTask task;

    ProgressUpdateTask(PlaybackProgressTask task) {
        this.task = task;
    }

    public void run() {
        if (!task.player.isPlaying()) {
            task.dialog.dismiss();
        }
        task.progressBar.setProgress(task.progress);

    }
}
