/*
 * Shows one contestant's recordings in a RecyclerView and pages more in from the server as the
 * list is scrolled to its end. Binding a row formats its time stamp and wires its like, unlike,
 * play and share actions. When the bound row is the last one counted by totalCount, it also sends
 * one GET for the next pageSize recordings, starting at that count. The reply is appended to the
 * same recordings list, raises totalCount and refreshes every row, so the new last row asks for
 * the following page. Playing downloads the recording to a WAV file and plays it in a dialog whose
 * progress bar a background thread updates through a Handler.
 */
package com.valnovio.voicefun.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.models.RecordingStats;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestantLeaderboardAdapter extends RecyclerView.Adapter<ContestantLeaderboardAdapter.ContestantViewHolder> {
    Activity activity;
    /**
     * The list the adapter shows, held by reference: fetched pages are appended to this same
     * object, so the list the caller passed in grows with it.
     */
    ArrayList<RecordingStats> recordings;
    /**
     * Holds only the page parsed from the latest successful reply, before it is appended to
     * recordings; each reply replaces it with a new list.
     */
    ArrayList<RecordingStats> fetchedRecordings;
    int itemLayoutId;
    String contestantId;
    AppPrefs userPrefs;
    int itemIndex = 0;
    /**
     * Count of recordings loaded so far, as the paging code sees it. It starts at the
     * constructor's value and grows by the length of each fetched page. It is both the FROM offset
     * of the next request and the position whose binding triggers that request, while getItemCount
     * uses the list size instead.
     */
    int totalCount = 0;
    /**
     * The FROM of the last page asked for, so that offset is asked only once.
     */
    int requestedCount = -1;
    /**
     * Number of recordings asked for per page, sent as SIZE.
     */
    int pageSize = 5;

    /**
     * Paging is triggered by binding position totalCount - 1, so with 5 rows and totalCount 5,
     * binding the fifth row (position 4) asks for FROM 5.
     */
    public ContestantLeaderboardAdapter(Activity activity,
                                        String contestantId,
                                        ArrayList<RecordingStats> recordings,
                                        int totalCount,
                                        int itemLayoutId)
    {
        this.activity = activity;
        this.contestantId = contestantId;
        this.recordings = recordings;
        this.totalCount = totalCount;
        this.itemLayoutId = itemLayoutId;
        this.userPrefs = AppPrefs.getInstance(activity);
    }

    @Override
    public ContestantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);
        return new ContestantViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContestantViewHolder holder, int position) {

        itemIndex++;
        Log.i("increment_index","Last Index" +totalCount);
        Log.i("increment_index",String.valueOf(position));
        //check if position is at last index
        if( ( position + 1) == totalCount && requestedCount != totalCount){
            // Set before the request starts. Rebinding the last row while the request is in flight
            // sends no second request for the same offset. The same holds after a page comes back
            // empty, since totalCount is then left unchanged.
            requestedCount = totalCount;
            final RequestTask requestTask = new RequestTask(activity);
            // With 10 recordings loaded, the request carries the registration id, the contestant
            // id, FROM 10 and SIZE 5.
            requestTask.setRequestMode(NetworkConstants.RequestModes.GET)
                    .addParam("REG_ID", userPrefs.getRegId())
                    .addParam("CONTESTANT_ID", contestantId)
                    .addParam("FROM", String.valueOf(totalCount))
                    .addParam("SIZE", String.valueOf(pageSize))
                    .setUrl(ApiUrls.getContestantsProfileURL());
            // The filter gets the parsed JSON reply, and only status 1 changes anything. A missing
            // or mistyped field throws JSONException, which is printed. Nothing has been appended
            // at that point, so the whole page is dropped and the list stays as it was.
            requestTask.setListener(new JsonFilter() {
                @Override
                public boolean matches(JSONObject json) {
                    try {
                        Log.i("leaderboard", json.toString());
                        int status = json.getInt("status");
                        if (status == 1) {
                            JSONObject dataJson = json.getJSONObject("data");
                            JSONArray recsArray = dataJson.getJSONArray("recordings");
                            fetchedRecordings = new ArrayList<>();
                            // Each element must carry Score, Likes and IsLiked as ints and
                            // RecordId, RecordName and Time as strings; each one is copied into a
                            // new RecordingStats.
                            for (int j = 0; j < recsArray.length(); j++) {
                                JSONObject recData = recsArray.getJSONObject(j);
                                int score = recData.getInt("Score");
                                String recId = recData.getString("RecordId");
                                int likes = recData.getInt("Likes");
                                int isLiked = recData.getInt("IsLiked");
                                String recName = recData.getString("RecordName");
                                String recTime = recData.getString("Time");
                                RecordingStats rec = new RecordingStats();
                                rec.setScore(score);
                                rec.setRecId(recId);
                                rec.setLikes(likes);
                                rec.setRecName(recName);
                                rec.setIsLiked(isLiked);
                                rec.setTime(recTime);
                                fetchedRecordings.add(rec);

                            }
                            // totalCount advances by the number of items received, not by
                            // pageSize. For example, 10 loaded plus a page of 3 gives 13, so
                            // binding position 12 becomes the next trigger.
                            recordings.addAll(fetchedRecordings);
                            totalCount += recsArray.length();
                            setRecordings(recordings);
                            // The qualified this reaches the adapter from inside the anonymous
                            // filter. The full refresh rebinds the visible rows, including the new
                            // last row that triggers the next page.
                            ContestantLeaderboardAdapter.this.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
            requestTask.start();
        }

        final RecordingStats recording = recordings.get(position);

        String timeString = recording.getTime();
        // Time is read as "YYYY-MM-DD hh:mm:ss.SSS". The date part is reversed and the fraction of
        // seconds dropped, so the row shows "DD-MM-YYYY , hh:mm:ss". A value with no space, or
        // with fewer than three date or time parts, throws ArrayIndexOutOfBoundsException during
        // binding.
        String onlyDateAndTime[] = timeString.split(" ");

        String onlyDate[] = onlyDateAndTime[0].split("-");
        String date = onlyDate[2]+ "-" + onlyDate[1] + "-" + onlyDate[0] ;

        String onlyTimeWithMillis[] = onlyDateAndTime[1].split(":");
        // The dot is escaped because split takes a regex. An unescaped "." would match every
        // character and leave an empty array. Seconds without a fraction pass through unchanged.
        String timeWithoutMillis[] = onlyTimeWithMillis[2].split("\\.");

        String onlyTime = onlyTimeWithMillis[0] + ":" + onlyTimeWithMillis[1] + ":" + timeWithoutMillis[0];

        Log.i("time", recording.getTime());
        holder.recordNameText.setText(date + " , " + onlyTime);
        holder.likesText.setText(recording.getLikes() + " Likes");
        if (recording.getIsLiked() == 0) {
            holder.unlikeIcon.setVisibility(View.GONE);
            holder.likeIcon.setVisibility(View.GONE);
        } else {
            holder.unlikeIcon.setVisibility(View.GONE);
            holder.likeIcon.setVisibility(View.GONE);
        }
        // Tapping this icon hides both icons and sets the recording's isLiked to 0 locally before
        // the request is sent. It then POSTs the record id with ACTION_ID "0".
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.unlikeIcon.setVisibility(View.GONE);
                holder.likeIcon.setVisibility(View.GONE);
                recording.setIsLiked(0);
                RequestTask requestTask_likeRec = new RequestTask(activity);
                requestTask_likeRec.setRequestMode(NetworkConstants.RequestModes.POST)
                        .addParam("REG_ID", userPrefs.getRegId())
                        .addParam("REC_ID", String.valueOf(recording.getRecId()))
                        .addParam("ACTION_ID", "0")
                        .setUrl(ApiUrls.getRecordingLikeURL());
                requestTask_likeRec.setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject json) {
                        try {
                            int status = json.getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                requestTask_likeRec.start();
                Toast.makeText(activity, "like clicked : " + recording.getRecName(), Toast.LENGTH_SHORT);

            }
        });
        // Mirrors the like handler, with isLiked set to 1 and ACTION_ID "1".
        holder.unlikeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.likeIcon.setVisibility(View.GONE);
                holder.unlikeIcon.setVisibility(View.GONE);
                recording.setIsLiked(1);
                RequestTask requestTask_likeRec = new RequestTask(activity);
                requestTask_likeRec.setRequestMode(NetworkConstants.RequestModes.POST)
                        .addParam("REG_ID", userPrefs.getRegId())
                        .addParam("REC_ID", String.valueOf(recording.getRecId()))
                        .addParam("ACTION_ID", "1")
                        .setUrl(ApiUrls.getRecordingLikeURL());
                requestTask_likeRec.setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject json) {
                        try {
                            int status = json.getInt("status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                requestTask_likeRec.start();
                Toast.makeText(activity, "unlike clicked : " + recording.getRecName(), Toast.LENGTH_SHORT);
            }
        });
        // The recording captured at bind time is handed to downloadAndPlayRecording.
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadAndPlayRecording(recording);
            }
        });
        // Logs an analytics event, then shares a link built by appending the record id as the ID
        // query value.
        holder.shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestShareRecFromMyProfile, null);

                String shareUrl = "https://demo.example/VoiceFunCallRec/?ID=" + recording.getRecId();
                shareRecording(shareUrl);
            }
        });
    }

    private void shareRecording(String shareUrl) {
        String shareMessage = AppUtils.buildShareMessage(shareUrl);

        Intent shareIntent = new Intent();
        shareIntent.setType("image/*");
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        File thumbnailImageFile = new File(FileUtils.getInternalAppRootDir(), "share_rec_thumbnail_for_contest.jpg");
        Uri img_URI = null;
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.N){
            img_URI = FileProvider.getUriForFile(activity, "com.valnovio.voicefun.fileprovider",thumbnailImageFile);
            Log.i("FILE_PROVIDER", img_URI.toString());

        }
        else{
            img_URI = Uri.fromFile(thumbnailImageFile);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, img_URI);
        activity.startActivity(Intent.createChooser(shareIntent, "Share recording via:"));
    }

    @Override
    public int getItemCount() {
        // Item count follows the list size, while paging follows totalCount.
        return recordings.size();
    }

    /**
     * Replaces the list reference without notifying the view. The paging code passes back the same
     * list, so there it changes nothing; callers that swap in a new list must call
     * notifyDataSetChanged themselves.
     */
    public void setRecordings(ArrayList<RecordingStats> recordings) {
        this.recordings = recordings;
    }

    /**
     * Looks up the row's views once per inflated row, so binding only sets their contents and
     * listeners.
     */
    public class ContestantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameText;
        TextView likesText;
        ImageView leaderIcon;
        ImageView playIcon;
        ImageView likeIcon;
        ImageView unlikeIcon;
        TextView recordNameText;
        ImageView shareIcon;


        public ContestantViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView)itemView.findViewById(R.id.contestentNameTextView);
            likesText = (TextView)itemView.findViewById(R.id.likesTextView);
            playIcon = (ImageView)itemView.findViewById(R.id.play_recording_ic);
            likeIcon = (ImageView) itemView.findViewById(R.id.contestentDetailsLikeIconImageView);
            unlikeIcon = (ImageView) itemView.findViewById(R.id.contestentDetailsUnlikeIconImageView);
            shareIcon = (ImageView) itemView.findViewById(R.id.shareLink);
            leaderIcon = (ImageView)itemView.findViewById(R.id.leaderBoardItemsImageView);
            recordNameText = (TextView)itemView.findViewById(R.id.recordNameTextView);
        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * new Handler() binds to the calling thread's looper, which is the UI thread when called from
     * the play click. The posted progress updates and the release therefore run there. The file is
     * saved as "<recId>.wav" in the recorded-audio directory, for example 42.wav for record id 42.
     * The dialog and playback start only once the download reports status true.
     */
    public void downloadAndPlayRecording(RecordingStats recording){
        final Handler handler = new Handler();
        final String recId = recording.getRecId();
        String downloadedFileName = recId + ".wav";
        final File destinationFile = new File(FileUtils.getCallRecordedAudioDirectory(), downloadedFileName);
        final String recordDownloadUrl = ApiUrls.getVoiceRecordingAudioUrl(recId);
        final FileUtils.DownloadTask downloadTask =  new FileUtils.DownloadTask(activity, true, recordDownloadUrl, destinationFile, new JsonFilter() {
            @Override
            public boolean matches(JSONObject json) {
                try {
                    if (json.getBoolean("status")) {

                        // A cancelable, title-less dialog with a transparent window background,
                        // stretched to full width and centered, holds the progress bar and a
                        // cancel text.
                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.circluar_dialog_layout);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.setCancelable(true);
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(dialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER;
                        dialog.getWindow().setAttributes(lp);
                        final ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.progressBar);
                        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_dialog);
                        final MediaPlayer player = MediaPlayer.create(activity, Uri.fromFile(destinationFile));
                        // A file that cannot be played gives no player, and nothing is shown.
                        if (player == null)
                            return false;
                        player.start();
                        // Whichever way the dialog closes (cancel, back key, or the poller seeing
                        // playback end), a still-playing player is stopped and reset here.
                        // Releasing it is left to the polling thread.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (player.isPlaying()) {
                                    player.stop();
                                    player.reset();
                                }
                            }
                        });

                        // Cancel stops playback before dismissing. The dismiss listener then finds
                        // the player not playing and skips its own stop and reset.
                        cancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                if (player.isPlaying()) {
                                    player.stop();
                                }
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        // Polls playback every 100 ms off the UI thread and posts each update
                        // back. The dialog is closed once the player stops, and polling ends with
                        // the dialog.
                        new Thread(new Runnable() {
                            // Kept as a field of the Runnable so that each posted UI update reads
                            // the latest percentage computed by the loop.
                            int progress = 0;

                            public void run() {
                                // If the dialog is already gone when the thread starts, no polling
                                // happens, but the release below still runs.
                                if (dialog.isShowing()) {
                                    while (dialog.isShowing() && player.getCurrentPosition() <= player.getDuration()) {
                                        // Multiplying before dividing keeps the percentage from
                                        // truncating to 0. Example: 2500 ms of 10000 gives 25. A
                                        // player reset by the dismissal meanwhile may report a
                                        // duration of 0.
                                        try {
                                            progress = player.getCurrentPosition() * 100 / player.getDuration();
                                        } catch (ArithmeticException ex) {
                                            ex.printStackTrace();
                                        }

                                        //Waiting thread for some milise (100 milise)
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        // Once playback has stopped, this update dismisses the
                                        // dialog, which ends the loop at its next check. The bar
                                        // still receives the last percentage.
                                        handler.post(new Runnable() {
                                            public void run() {
                                                if (!player.isPlaying()) {
                                                    dialog.dismiss();
                                                }
                                                bar.setProgress(progress);
                                            }
                                        });
                                    }
                                }
                                // Polling is over: the player is freed after the updates posted
                                // above.
                                handler.post(new Runnable() {
                                    public void run() {
                                        player.release();
                                    }
                                });
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        downloadTask.execute();

    }
}
