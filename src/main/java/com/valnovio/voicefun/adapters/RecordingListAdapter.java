/*
 * Lists saved recordings in a RecyclerView, and gives each row a title, a time text, a play button
 * and an options menu. Play opens a dialog with a progress bar and starts a MediaPlayer. A
 * background PlaybackProgressTask then posts ProgressUpdateTask runs through a Handler made here,
 * and finally posts the player's release. The menu offers Share and Delete, plus Submit for
 * contest while a contest is on and nothing has been submitted yet. Delete changes the database,
 * the shared recordings list and the row numbering together.
 */
package com.valnovio.voicefun.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.VoiceRecordingDatabaseHelper;
import com.valnovio.voicefun.models.EffectRecording;
import com.valnovio.voicefun.ui.activities.AddVoiceEffectAndPreviewActivity;
import com.valnovio.voicefun.ui.activities.EditRecordingActivity;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class RecordingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list itself, not a copy: a delete removes entries from it, and getItemCount
     * reads its size.
     */
    ArrayList<EffectRecording> recordings;
    /**
     * Overwritten on every bind, so it holds the last row bound, not the row that was clicked.
     */
    EffectRecording currentRecording;
    Activity activity;
    LayoutInflater inflater;
    /**
     * Assigned on each bind; the menu listener reads the contest flags from it when the menu
     * opens, not when the row was bound.
     */
    AppPrefs userPrefs;


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createRecordingViewHolder is the only source of holders.
        bindRecordingView((RecordingViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All rows share one layout, so viewType does not change the holder.
        return createRecordingViewHolder(parent, viewType);
    }

    /**
     * Constructor: Initializes all member variables.
     * @param activity Activity object. It is required to start Voice Effect screen and Edit recording screen.
     * @param recordings ArrayList of recordings which has been created by user.
     */
    public RecordingListAdapter(Activity activity, ArrayList<EffectRecording> recordings) {
        this.recordings = recordings;
        this.inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
    }

    /**
     * Looks up the row's views once per inflated row, so a bind only sets texts and listeners.
     */
    class RecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;
        TextView durationText;
        TextView timesText;
        ImageView playButton;
        ImageView moreButton;

        public RecordingViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.calleeNumberTextView);
            durationText = (TextView) view.findViewById(R.id.durationTextView);
            timesText = (TextView) view.findViewById(R.id.timesTextView);
            playButton = (ImageView) view.findViewById(R.id.play_recording_ic);
            moreButton = (ImageView) view.findViewById(R.id.more_options_ic);
        }

        @Override
        public void onClick(View v) {

        }
    }

    public RecordingViewHolder createRecordingViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, but it is not attached, because
        // the RecyclerView attaches rows itself.
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_recording_list_item, parent, false);

        return new RecordingViewHolder(rowView);
    }

    /**
     * Binds recording data to list item views.
     * @param holder Reference to RecordingViewHolder.
     * @param position Position of view holder in the list.
     */
    public void bindRecordingView(RecordingViewHolder holder, int position) {
        currentRecording = recordings.get(position);
        userPrefs = AppPrefs.getInstance(activity);
        userPrefs.getRegId();

        // Numbering follows the position, so after a delete the rows renumber: removing Recording
        // 2 of 3 turns the old Recording 3 into Recording 2.
        holder.titleText.setText("Recording " + (position + 1));

        String glue = ", ";
        // Needs at least three ", " parts or indexing throws; for "A, B, C, D" the row shows "B,
        // C".
        String[] dateStrSplit = currentRecording.getDateTimeStr().split(glue);
        String timeStr = dateStrSplit[1] + glue + dateStrSplit[2];
        holder.timesText.setText(timeStr);

        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one this row was bound with; after a delete,
                // notifyDataSetChanged rebinds the rows, so each listener gets its new position.
                String filePath = recordings.get(position).getFilePath();
                playRecording(filePath);
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] options;

                // The option order matters because onItemClick dispatches on the index. Submit for
                // contest is added as a third entry only when the contest status is 1 and the
                // submit status is not 1.
                if (userPrefs.getContestStatus() == 1) {
                    // Check whether a recording has already been submitted for the contest.
                    if (userPrefs.getSubmitRecordingStatusForContest() != 1) {
                        options = new String[]{
                                activity.getResources().getString(R.string.share),
                                activity.getResources().getString(R.string.delete),
                                activity.getResources().getString(R.string.submit_for_contest)

                        };
                    } else {
                        options = new String[]{
                                activity.getResources().getString(R.string.share),
                                activity.getResources().getString(R.string.delete)
                        };
                    }
                } else {
                    options = new String[]{
                            activity.getResources().getString(R.string.share),
                            activity.getResources().getString(R.string.delete)
                    };
                }

                // The popup is anchored to this row's options button and is 240 dp wide, converted
                // to pixels by dpToPx.
                final ListPopupWindow window = new ListPopupWindow(activity);
                window.setAnchorView(holder.moreButton);
                window.setWidth(dpToPx(240));
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, options);
                window.setAdapter(adapter);

                // optionIndex is the index within options. position is the row position captured
                // when this row was bound.
                window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int optionIndex, long id) {
                        // Share: open the edit screen for this recording.
                        if (optionIndex == 0) {
                            Intent intent = new Intent(activity, EditRecordingActivity.class);
                            intent.putExtra("wav_path", recordings.get(position).getFilePath());
                            intent.putExtra("effect_id", recordings.get(position).getEffectId());
                            // Flag telling the edit screen that it was not opened from the contest.
                            intent.putExtra("isComingFromContest", 0);
                            activity.startActivity(intent);
                        }

                        // Delete this recording.
                        else if (optionIndex == 1) {
                            // Nothing is deleted until the positive button is pressed.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle("Delete Recording");
                            builder.setMessage("Are you sure you want to delete?");

                            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    VoiceRecordingDatabaseHelper myDb = new VoiceRecordingDatabaseHelper(activity);
                                    // The database row is removed first, then the list entry at
                                    // the same position, so the list and the stored data stay in
                                    // step.
                                    myDb.deleteVoiceRecording(recordings.get(position));
                                    window.dismiss();

                                    // Refresh recording list
                                    recordings.remove(position);
                                    // Rebinds every row, so the titles and the captured positions
                                    // match the shortened list.
                                    notifyDataSetChanged();
                                }
                            });

                            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The list is left unchanged; both the dialog and the popup
                                    // close.
                                    dialog.cancel();
                                    window.dismiss();
                                }
                            });
                            builder.show();
                        }

                        // Submit this recording for contest.
                        else if (optionIndex == 2) {
                            // Logged without parameters before the preview screen opens.
                            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickSubmitFromSavedRec, null);

                            Intent intent = new Intent(activity, AddVoiceEffectAndPreviewActivity.class);
                            intent.putExtra("wav_path", recordings.get(position).getFilePath());
                            // It's a flag which indicates that the user is coming to Apply voice effect screen from Saved Recordings tab.
                            intent.putExtra("isFromSavedRecording", 1);
                            activity.startActivity(intent);
                        }
                    }
                });
                window.show();
            }
        });

    }

    public void playRecording(String filePath) {
        // Bound to the calling thread's Looper, the UI thread when reached from a click, so
        // progress updates and the release posted from the polling thread run there.
        final Handler handler = new Handler();
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.circluar_dialog_layout);
        // Transparent so that only the layout's own drawing shows around the circular content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the dialog's current attributes and overrides only size and gravity, which
        // gives a full-width dialog centered vertically.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar);
        TextView textViewCancel = (TextView) dialog.findViewById(R.id.cancel_dialog);
        // Uri.fromFile also works for files stored on internal memory.
        Uri uri = Uri.fromFile(new File(filePath));
        // create prepares the player synchronously, so start can follow at once.
        final MediaPlayer mediaPlayer = MediaPlayer.create(activity, uri);
        // create returns null when the file is missing or cannot be played: nothing is shown.
        if (mediaPlayer == null)
            return;
        mediaPlayer.start();

        // Runs on every dismissal (back press, cancel, or playback end), but stops and resets only
        // a player that is still playing; a finished player is left for the release that
        // PlaybackProgressTask posts.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }
        });

        textViewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The player is stopped before dismissing, so on this path the dismiss listener
                // finds it not playing and skips the reset.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                dialog.dismiss();
            }
        });

        // The dialog must be showing before the thread starts, because PlaybackProgressTask polls
        // only while it is showing and otherwise goes straight to releasing the player.
        dialog.show();

        PlaybackProgressTask task = new PlaybackProgressTask(dialog, mediaPlayer, handler, progressBar);
        new Thread(task).start();
    }

    /**
     * Returns the logo directory inside the app root directory, creating it when missing.
     * @return Absolute path of the logo directory.
     */
    public static String getLogoDirectory() {
        File logoDir = new File(FileUtils.getInternalAppRootDir(), "logo");
        // mkdirs also creates any missing parent directories.
        if (!logoDir.exists()) logoDir.mkdirs();
        return logoDir.getAbsolutePath();
    }

    public static int dpToPx(float dp) {
        // Pixels are density / 160 × dp, rounded; for example 240 dp at 480 dpi gives 3.0 × 240 =
        // 720 px. The system display metrics are used, not the activity's.
        return Math.round(Resources.getSystem().getDisplayMetrics().densityDpi / 160.0F * dp);
    }

    @Override
    public int getItemCount() {
        // Shrinks at once after a delete, because it reads the same list that the delete edits.
        return this.recordings.size();
    }
}
