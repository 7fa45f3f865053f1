/*
 * Shows one contestant's profile: name, likes, score, rank, a first page of their recordings and a
 * profile picture. onCreate reads the contestant id from the launching intent and binds an empty
 * list to the adapter. It then sends one GET request for that page. The response listener fills
 * the header fields and passes the "data" object to parseRecordings, which builds a new list and
 * hands it to the adapter. The picture is picked from files on the device, apart from the request.
 */
package com.valnovio.voicefun.ui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.ContestantLeaderboardAdapter;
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

public class ContestantProfileActivity extends BaseActivity {

    TextView nameText;
    TextView likesCountText;
    TextView scoreCountText;
    TextView rankCountText;
    ImageView profileImage;
    ImageView backArrow;
    RecyclerView recordingsList;
    /**
     * Starts empty in onCreate and is replaced, not appended to, each time parseRecordings runs.
     */
    public ArrayList<RecordingStats> recordings;
    ContestantLeaderboardAdapter recordingsAdapter;

    AppPrefs session;
    String regId;
    String contestantId;
    /**
     * Sent as SIZE with FROM 0, so the single request asks for at most the first five recordings;
     * the adapter receives the same value.
     */
    int pageSize = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contestant_profile);

        recordingsList = (RecyclerView) findViewById(R.id.recyclerViewLeaderBoardItems);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false);
        recordingsList.setLayoutManager(layoutManager);

        // Sent as CONTESTANT_ID and later compared with regId to decide whether this is the user's
        // own profile.
        contestantId = getIntent().getStringExtra("CONTESTANT_ID");
        nameText = (TextView) findViewById(R.id.nameTextView);
        likesCountText = (TextView) findViewById(R.id.likesCountTextView);
        scoreCountText = (TextView) findViewById(R.id.scoreCountTextView);
        rankCountText = (TextView) findViewById(R.id.rankCountTextView);
        profileImage = (ImageView) findViewById(R.id.contestantProfileImageView);
        backArrow = (ImageView) findViewById(R.id.backArrowImageView);

        session = AppPrefs.getInstance(this);
        regId = session.getRegId();
        // The dialog is only shown; onCreate goes on and still sends the request below.
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showNoInternetExitDialog(this);
        }
        // The list and adapter exist before the request starts, so the listener always has an
        // adapter to update.
        recordings = new ArrayList<>();
        setUpAdapter();
        final RequestTask getRecordings = new RequestTask(this);
        getRecordings
                .setRequestMode(NetworkConstants.RequestModes.GET)
                .addParam("REG_ID", regId)
                .addParam("CONTESTANT_ID", contestantId)
                .addParam("FROM", String.valueOf(0))
                .addParam("SIZE", String.valueOf(pageSize))
                .withProgress(getResources().getString(R.string.loading_submitted_rec_msg))
                .setUrl(ApiUrls.getContestantsProfileURL());
        // Status 1 fills every field and the recordings, status 2 sets only the name, and any
        // other status shows fixed text. The listener returns false on every path.
        getRecordings.setListener(new JsonFilter() {
            @Override
            public boolean matches(JSONObject response) {
                try {
                    Log.i("leaderboard", response.toString());
                    if (response.getInt("status") == 1) {
                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestLoadMyProfileRecordingsList, null);
                        LinearLayout linearInfo = (LinearLayout) findViewById(R.id.linearLayout);
                        linearInfo.setVisibility(View.GONE);
                        int score = response.getInt("score");
                        int rank = response.getInt("rank");
                        int likes = response.getInt("likes");
                        String name = response.getString("name");
                        nameText.setText(name);
                        // The counts are turned into strings first, because TextView.setText(int)
                        // reads an int as a string resource id.
                        likesCountText.setText("" + likes);
                        scoreCountText.setText("" + score);
                        rankCountText.setText("" + rank);

                        JSONObject data = response.getJSONObject("data");
                        parseRecordings(data);
                    } else if (response.getInt("status") == 2) {
                        String name = response.getString("name");
                        nameText.setText(name);
                    } else {
                        nameText.setText("Unknown user.tester123");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        getRecordings.start();

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContestantProfileActivity.this.finish();
            }
        });

        // For the user's own profile, their profile picture is preferred, then the cached
        // contestant image, then the placeholder; other contestants use only the cached image or
        // the placeholder.
        if (contestantId.equals(regId)) {
            String contestantImgPath = FileUtils.getContestantImagePath(contestantId);
            String imgPath = FileUtils.getUserProfilePicPath();

            if (new File(imgPath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                profileImage.setImageBitmap(bitmap);
            } else if(new File(contestantImgPath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(contestantImgPath);
                profileImage.setImageBitmap(bitmap);
            } else {
                profileImage.setImageResource(R.drawable.profile_placeholder);
                profileImage.setVisibility(View.VISIBLE);
            }
        } else {
            String imgPath = FileUtils.getContestantImagePath(contestantId);
            if (new File(imgPath).exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                profileImage.setImageBitmap(bitmap);
            } else {
                profileImage.setImageResource(R.drawable.profile_placeholder);
                profileImage.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setUpAdapter() {
        recordingsAdapter = new ContestantLeaderboardAdapter(this, contestantId, recordings,
                pageSize, R.layout.contestent_profile_item);
        recordingsList.setAdapter(recordingsAdapter);
    }

    /**
     * Reads the "recordings" array of the data object, with capitalised keys, and maps each entry
     * to a RecordingStats. Any missing key throws JSONException to the listener's catch. With an
     * empty array the loop never runs, so the field holds a new empty list while the adapter keeps
     * the list it had.
     */
    public void parseRecordings(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("recordings");
        // A new list is built rather than clearing the old one, so the list object the adapter
        // already holds is not changed in place.
        recordings = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            int score = obj.getInt("Score");
            String recId = obj.getString("RecordId");
            int likes = obj.getInt("Likes");
            // IsLiked arrives as an int, not a boolean, and is stored as one.
            int isLiked = obj.getInt("IsLiked");
            String recName = obj.getString("RecordName");
            String time = obj.getString("Time");

            RecordingStats recStats = new RecordingStats();
            recStats.setScore(score);
            recStats.setRecId(recId);
            recStats.setLikes(likes);
            recStats.setRecName(recName);
            recStats.setIsLiked(isLiked);
            recStats.setTime(time);

            recordings.add(recStats);
            // The adapter gets the list and is notified inside the loop, so n recordings cause n
            // updates, each with the list built so far.
            recordingsAdapter.setRecordings(recordings);
            recordingsAdapter.notifyDataSetChanged();
        }

    }

}
