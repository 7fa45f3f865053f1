/*
 * Runs on the handler's thread after each poll. Once the player has stopped playing it dismisses
 * the dialog, then sets the bar to the last percentage the polling thread computed.
 */
package com.valnovio.voicefun.adapters;

class ProgressUpdateRunnable implements Runnable
{
    final PlayerProgressRunnable       playerProgressRunnable;

    ProgressUpdateRunnable(PlayerProgressRunnable playerProgressRunnable)
    {
        this.playerProgressRunnable = playerProgressRunnable;
    }

    @Override
    public void run() {
        if (!playerProgressRunnable.player.isPlaying())
            playerProgressRunnable.dialog.dismiss();
        playerProgressRunnable.bar.setProgress(playerProgressRunnable.progress);
    }
}
