/*
 * Plays a downloaded recording once the download reports a true status. It builds an untitled,
 * full-width, centred dialog, starts a MediaPlayer on the file, shows the dialog and starts a
 * thread that tracks playback. The handler passed in is shared with PlayerProgressRunnable, which
 * posts progress updates and finally the player's release to it. Closing the dialog by the cancel
 * text, the back key or the end of playback runs PlayerDismissListener, and PlayerCancelListener
 * stops playback first.
 */
package com.valnovio.voicefun.adapters;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.filters.JsonFilter;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

// plays a downloaded recording in a dialog with a progress bar
class PlayRecordingCallback implements JsonFilter
{
    final LeaderBoardAdapter adapter;
    final File file;
    /**
     * Belongs to the thread that called playRecording; the polling thread reaches it through this
     * field.
     */
    final Handler handler;

    PlayRecordingCallback(LeaderBoardAdapter adapter, File file, Handler handler)
    {
        this.adapter = adapter;
        this.file = file;
        this.handler=handler;

    }

    @Override
    public boolean matches(JSONObject jsonObject) {
        try {
            if(jsonObject.getBoolean("status"))
            {
                final Dialog playerDialog = new Dialog(adapter.activity);
                playerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                playerDialog.setContentView(R.layout.circluar_dialog_layout);
                // A transparent window background leaves only the layout's own drawing visible,
                // not the default dialog frame.
                playerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                playerDialog.setCancelable(true);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                // Copying the current attributes first keeps the window's other settings and
                // changes only its size and gravity.
                lp.copyFrom(playerDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                playerDialog.getWindow().setAttributes(lp);

                final ProgressBar progressBar = (ProgressBar) playerDialog.findViewById(R.id.progressBar);
                TextView textView = (TextView) playerDialog.findViewById(R.id.cancel_dialog);

                // create() prepares the player synchronously and returns null if the file cannot
                // be played; then nothing is shown.
                final MediaPlayer player = MediaPlayer.create(adapter.activity, Uri.fromFile(file));
                if (player == null)
                    return false;
                player.start();
                // Set before show so that every way of closing the dialog stops the player.
                playerDialog.setOnDismissListener(new PlayerDismissListener(this, player));

                textView.setOnClickListener(new PlayerCancelListener(this, player, playerDialog));
                // The dialog is shown before the thread starts, because the polling loop runs only
                // while the dialog is showing and would otherwise end at once.
                playerDialog.show();

                Thread t = new Thread(new PlayerProgressRunnable(this, playerDialog, player, progressBar));
                t.start();
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return false;
    }
}
