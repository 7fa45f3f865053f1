/*
 * Handles a tap on the dialog's cancel text: it stops the player if it is still playing, then
 * dismisses the dialog, which runs PlayerDismissListener and ends the progress polling loop.
 */
package com.valnovio.voicefun.adapters;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;

class PlayerCancelListener implements View.OnClickListener
{
    final PlayRecordingCallback       callback;
    final MediaPlayer player;
    final Dialog dialog;

    PlayerCancelListener(PlayRecordingCallback callback, MediaPlayer player,Dialog dialog)
    {
        this.callback = callback;
        this.player = player;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (player.isPlaying()) {
            player.stop();
        }
        dialog.dismiss();

    }
}
