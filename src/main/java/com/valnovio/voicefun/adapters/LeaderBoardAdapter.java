/*
 * Shows leaderboard contestants in a RecyclerView and loads them from the server in pages. Binding
 * the last loaded row sends a GET with the stored registration id, a FROM offset and a page size.
 * The JSON listener then builds a Contestant for each returned entry, saves its picture through
 * FileUtils, appends the page to entries, advances lastIndex and refreshes the list. Rows show the
 * saved picture or a placeholder, a shortened name, the reformatted time, likes and rank. The like
 * icons update the row at once and post the change, and the play button downloads the recording
 * for PlayRecordingCallback.
 */
package com.valnovio.voicefun.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.Contestant;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants.RequestModes;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardAdapter extends RecyclerView.Adapter {

    /**
     * The shown rows. getItemCount reads its size, paging appends to it, and bind and play look
     * rows up in it by position.
     */
    ArrayList<Contestant> entries;
    Activity activity;
    AppPrefs session;

    public void setEntries(ArrayList<Contestant> entries) {
        this.entries = entries;
    }

    LinearLayout container;
    int layoutId;


    ArrayList<Contestant>  newEntries;
    /**
     * Count of rows already loaded and the FROM offset of the next page. The trigger fires when
     * row lastIndex - 1 binds, so the starting value should equal the size of the initial entries.
     */
    int lastIndex = 0;
    /**
     * The FROM of the last page asked for, so that offset is asked only once.
     */
    int requestedIndex = -1;
    /**
     * Sent as SIZE. A shorter page still advances lastIndex by its real length.
     */
    int pageSize = 5;
    int bindCount = 0;
    RecyclerView recyclerView;




    public class LeaderBoardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        TextView contestantName,recordName,submitTime,likesCount,rankText;
        ImageView thumbnail,likeIcon,unlikeIcon,playButton;

        public LeaderBoardViewHolder(View view) {

            super(view);
            contestantName = (TextView) view.findViewById(R.id.contestentNameTextView);
            recordName = (TextView) view.findViewById(R.id.recordNameTextView);
            likeIcon = (ImageView) view.findViewById(R.id.leaderBoardLikeIconImageView);
            unlikeIcon = (ImageView) view.findViewById(R.id.leaderBoardUnlikeIconImageView);
            thumbnail = (ImageView) view.findViewById(R.id.leaderBoardItemsImageView);
            submitTime = (TextView) view.findViewById(R.id.recSubmissionTimeTextView);
            likesCount = (TextView) view.findViewById(R.id.likesCountTextView);
            rankText = (TextView) view.findViewById(R.id.showRankTextView);
            playButton = (ImageView) view.findViewById(R.id.playRecordingImageView);


        }

        @Override
        public void onClick(View view) {

        }


    }
    /**
     * lastIndx is the number of rows the caller has already loaded; resourceId is the row layout
     * inflated for every holder.
     */
    public LeaderBoardAdapter(Activity activity, ArrayList<Contestant> entries, RecyclerView recView, LinearLayout cont, int lastIndx, int resourceId){
        this.activity = activity;
        this.entries = entries;
        this.lastIndex = lastIndx;
        this.layoutId = resourceId;
        this.container = cont;
        this.recyclerView = recView;


        session = AppPrefs.getInstance(activity);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // The row is inflated against the parent without being attached, so its XML layout params
        // apply and RecyclerView adds the view itself.
        return (new LeaderBoardViewHolder
                (LayoutInflater.from
                        (viewGroup.getContext()).inflate(layoutId, viewGroup, false)));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        bindCount++;
        Log.i("increment_index","Last Index" + lastIndex);
        Log.i("increment_index",String.valueOf(i));

        // the last loaded item is shown: fetch the next page
        if(i + 1 == lastIndex && requestedIndex != lastIndex)
        {
            // One request per offset: rebinding that row while the page is on its way, or after
            // an empty page, asks nothing more. With lastIndex 10, binding row 9 requests FROM=10,
            // SIZE=5.
            requestedIndex = lastIndex;
            // Rows of the new page reach entries only when the listener below runs; this bind
            // carries on with the row already in entries.
            RequestTask task = new RequestTask(activity);
            task.setRequestMode(RequestModes.GET)
                    .addParam("REG_ID", session.getRegId())
                    .addParam("FROM", String.valueOf(lastIndex))
                    .addParam("SIZE", String.valueOf(pageSize))
                    .setUrl(ApiUrls.getLeaderBoardURL());
            task.setListener(new JsonFilter() {
                @Override
                public boolean matches(JSONObject jsonObject) {
                    try {
                        Log.i("leaderboard",jsonObject.toString());

                        // Any other status leaves entries and lastIndex as they were, and because
                        // requestedIndex already holds that offset, the same page is not asked for
                        // again.
                        if(jsonObject.getInt("status")== 1)
                        {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray contestants = data.getJSONArray("contestants");

                            newEntries = new ArrayList<Contestant>();

                            // This i indexes the response array and hides the bound position
                            // inside the listener.
                            for(int i = 0; i < contestants.length(); i++)
                            {
                                // Each getInt or getString throws if its key is missing, which
                                // sends the whole page to the catch below. Rows parsed before that
                                // point are dropped too, because they join entries only after the
                                // loop.
                                JSONObject contestant = contestants.getJSONObject(i);
                                int score = contestant.getInt("Score");
                                String recId = contestant.getString("RecId");
                                String recName = contestant.getString("RecName");
                                int likes = contestant.getInt("Likes");
                                int isLiked = contestant.getInt("IsLiked");
                                String regId = contestant.getString("RegId");
                                String userName = contestant.getString("UserName");
                                String image = contestant.getString("Image");
                                String submitTime = contestant.getString("SubmitTime");
                                String time = contestant.getString("Time");


                                // The result is only logged. The entry is added either way, and
                                // binding falls back to the placeholder when no picture file
                                // exists.
                                if(FileUtils.saveContestantImage(regId,image))
                                {
                                    Log.i("getContestDetails","Image saved. old = new");
                                }
                                else
                                {
                                    Log.i("getContestDetails","Image not saved. old = new");
                                }

                                Contestant entry = new Contestant();
                                entry.setScore(score);
                                entry.setRecId(recId);
                                entry.setLikes(likes);
                                entry.setRegId(regId);
                                entry.setRecName(recName);
                                entry.setContestantName(userName);
                                entry.setIsLiked(isLiked);
                                entry.setSubmitTime(submitTime);
                                entry.setTime(time);


                                newEntries.add(entry);

                            }

                            entries.addAll(newEntries);

                            // Example: with lastIndex 10 and 5 contestants returned, lastIndex
                            // becomes 15, so binding row 14 requests FROM=15 next. With none
                            // returned it stays 10 and paging stops.
                            lastIndex = lastIndex + contestants.length();

                            setEntries(entries);
                            // Rebinds the visible rows so the new page and the larger item count
                            // are picked up.
                            notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });

            task.start();

        }

        final Contestant  entry = entries.get(i);


        final String filepath  = FileUtils.getContestantImagePath(entry.getRegId());
        File f = new File(filepath);
        if (f.exists()) {
            // The file is decoded at full size from disk on every bind. BitmapFactory returns null
            // for an unreadable file, which leaves the thumbnail empty.
            Bitmap myBitmap = BitmapFactory.decodeFile(filepath);
            ((LeaderBoardViewHolder) viewHolder).thumbnail.setImageBitmap(myBitmap);
        }
        else{
            ((LeaderBoardViewHolder) viewHolder).thumbnail.setImageResource(R.drawable.profile_placeholder);
            ((LeaderBoardViewHolder) viewHolder).thumbnail.setVisibility(View.VISIBLE);
        }


        // Names over 15 characters keep their first 15 plus " ...": "abcdefghijklmnopqr" (18)
        // becomes "abcdefghijklmno ...".
        if(entry.getContestantName().length()>15)
        {
            ((LeaderBoardViewHolder) viewHolder).contestantName.setText(entry.getContestantName().substring(0,15) + " ...");
        }
        else
        {
            ((LeaderBoardViewHolder) viewHolder).contestantName.setText(entry.getContestantName());
        }

        // time comes as "yyyy-MM-dd HH:mm:ss.fff", shown as "dd-MM-yyyy , HH:mm:ss"
        String dateAndTime[] = entry.getTime().split(" ");
        // A time with no space, or a date without three dash-separated parts, makes the indexing
        // below throw ArrayIndexOutOfBoundsException. The date parts come out as year, month, day
        // and are joined in reverse.
        String date[] = dateAndTime[0].split("-");
        String timeDate = date[2] + "-" + date[1] +"-" + date[0];

        String timeFields[] = dateAndTime[1].split(":");
        // split takes a regular expression, so the dot is escaped. A seconds field with no
        // fraction splits to itself and is shown whole.
        String secondParts[] = timeFields[2].split("\\.");
        String timeHrsMints = timeFields[0] + ":"+ timeFields[1] + ":" + secondParts[0];

        Log.i("time",entry.getTime() );

        ((LeaderBoardViewHolder) viewHolder).recordName.setVisibility(View.VISIBLE);
        ((LeaderBoardViewHolder) viewHolder).recordName.setText(timeDate + " , " + timeHrsMints);
        ((LeaderBoardViewHolder) viewHolder).submitTime.setText(entry.getSubmitTime());
        ((LeaderBoardViewHolder) viewHolder).likesCount.setText(entry.getLikes()+ " Likes");
        ((LeaderBoardViewHolder) viewHolder).rankText.setText("" + (i+1));

        // IsLiked 0 shows the icon that likes on tap; any other value shows the one that unlikes.
        if(entry.getIsLiked()== 0)
        {
            ((LeaderBoardViewHolder) viewHolder).unlikeIcon.setVisibility(View.VISIBLE);
            ((LeaderBoardViewHolder) viewHolder).likeIcon.setVisibility(View.GONE);
        }
        else
        {
            ((LeaderBoardViewHolder) viewHolder).unlikeIcon.setVisibility(View.GONE);
            ((LeaderBoardViewHolder) viewHolder).likeIcon.setVisibility(View.VISIBLE);
        }
        final LeaderBoardViewHolder holder = (LeaderBoardViewHolder) viewHolder;
        // Listeners are replaced on every bind, so a recycled holder acts on the contestant it now
        // shows and not on the one it showed before.
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The count and icons change before the request is sent, and the reply does not
                // change them back, since its listener only reads status.
                entry.setLikes(entry.getLikes()-1);
                holder.likesCount.setText(entry.getLikes()+ " Likes");
                holder.unlikeIcon.setVisibility(View.VISIBLE);
                holder.likeIcon.setVisibility(View.GONE);
                entry.setIsLiked(0);

                RequestTask task = new RequestTask(activity);
                // ACTION_ID "0" withdraws the like for this recording and registration id; the
                // unlike icon's handler sends "1" to add it.
                task.setRequestMode(RequestModes.POST)
                        .addParam("REG_ID", session.getRegId())
                        .addParam("REC_ID", String.valueOf(entry.getRecId()))
                        .addParam("ACTION_ID", "0")
                        .setUrl(ApiUrls.getRecordingLikeURL());

                task.setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject jsonObject) {

                        try {
                            jsonObject.getInt("status");

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });

                task.start();

            }
        });

        holder.unlikeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Mirrors the like icon's handler: likes go up by one, the icons swap, IsLiked
                // becomes 1, then ACTION_ID 1 is posted.
                entry.setLikes(entry.getLikes() + 1);
                holder.likesCount.setText(entry.getLikes()+ " Likes");
                holder.likeIcon.setVisibility(View.VISIBLE);
                holder.unlikeIcon.setVisibility(View.GONE);
                entry.setIsLiked(1);
                RequestTask task = new RequestTask(activity);
                task.setRequestMode(RequestModes.POST)
                        .addParam("REG_ID", session.getRegId())
                        .addParam("REC_ID", String.valueOf(entry.getRecId()))
                        .addParam("ACTION_ID", "1")
                        .setUrl(ApiUrls.getRecordingLikeURL());

                task.setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject jsonObject) {

                        try {
                            jsonObject.getInt("status");

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });

                task.start();


            }
        });


        ((LeaderBoardViewHolder) viewHolder).playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The contestant is looked up by the bound position at the moment of the tap.
                playRecording(entries.get(i));
            }
        });


        ((LeaderBoardViewHolder) viewHolder).contestantName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public void playRecording(final Contestant recording)
    {
        // The Handler is created on the calling thread, the UI thread for a button tap, so the
        // progress updates and the player release posted to it later run there.
        final Handler handler = new Handler();
        // Each recording is saved as "<RecId>.wav" in the recorded-audio directory, so one
        // recording maps to one file.
        String name = recording.getRecId() + ".wav";
        final File file = new File(FileUtils.getCallRecordedAudioDirectory(), name);
        final String REC_URL = ApiUrls.getVoiceRecordingAudioUrl(recording.getRecId());
        // The callback gets the same file and handler, and plays the file once the download
        // reports a true status.
        new FileUtils.DownloadTask(activity, true, REC_URL, file, new PlayRecordingCallback(this, file, handler)).execute();
}}
