/*
 * Runs on every dismissal of the player dialog and stops and resets a player that is still
 * playing. PlayerProgressRunnable releases the player afterwards, once its polling loop sees the
 * dialog closed.
 */
package com.valnovio.voicefun.adapters;

import android.content.DialogInterface;
import android.media.MediaPlayer;

class PlayerDismissListener implements DialogInterface.OnDismissListener
{
    final PlayRecordingCallback       callback;
    final MediaPlayer player;

    PlayerDismissListener(PlayRecordingCallback callback, MediaPlayer player)
    {
        this.callback = callback;
        this.player = player;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (player.isPlaying()) {
            player.stop();
            player.reset();
        }

    }
}
