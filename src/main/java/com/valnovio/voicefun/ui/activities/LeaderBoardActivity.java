/*
 * Shows the first page of the contest leaderboard. onCreate binds the views and sets up the
 * adapter on an empty list, then requests contestants from offset 0 with a page size of 5 while a
 * progress message is shown. A response with status 1 is logged to analytics and passed to
 * populateContestants. That method parses each contestant, fills the three podium slots from the
 * first three entries, and gives the adapter the growing list. The adapter also receives the
 * recycler view, the podium layout and the page size.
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
import com.valnovio.voicefun.adapters.LeaderBoardAdapter;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.models.Contestant;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderBoardActivity extends BaseActivity {

    TextView nameTextView, likesCountTextView;
    TextView scoreCountTextView, rankCountTextView;
    TextView firstRankNameTextView, secondRankNameTextView, thirdRankNameTextView;
    TextView firstRankLikesTextView, secondRankLikesTextView, thirdRankLikesTextView;
    ImageView firstRankImageView, secondRankImageView, thirdRankImageView, backArrowImageView;
    RecyclerView recyclerView;
    public ArrayList<Contestant> contestants;
    LeaderBoardAdapter adapter;
    AppPrefs preferences;
    LinearLayout podiumLayout;
    String regId;

    /**
     * Sent as SIZE for the first request and passed to the adapter, so both use the same page
     * length.
     */
    int pageSize = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewLeaderBoardItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        podiumLayout = (LinearLayout) findViewById(R.id.podiumLayout);
        nameTextView = (TextView) findViewById(R.id.nameTextView);
        likesCountTextView = (TextView) findViewById(R.id.likesCountTextView);
        scoreCountTextView = (TextView) findViewById(R.id.scoreCountTextView);
        rankCountTextView = (TextView) findViewById(R.id.rankCountTextView);
        firstRankImageView = (ImageView) findViewById(R.id.firstRankContetantProfileImageView);
        secondRankImageView = (ImageView) findViewById(R.id.secondRankContetantProfileImageView);
        thirdRankImageView = (ImageView) findViewById(R.id.thirdRankContetantProfileImageView);
        firstRankNameTextView = (TextView) findViewById(R.id.firstRankContetantNameTextView);
        secondRankNameTextView = (TextView) findViewById(R.id.secondRankContetantNameTextView);
        thirdRankNameTextView = (TextView) findViewById(R.id.thirdRankContetantNameTextView);
        firstRankLikesTextView = (TextView) findViewById(R.id.firstRankContetantLikesCountTextView);
        secondRankLikesTextView = (TextView) findViewById(R.id.secondRankContetantLikesCountTextView);
        thirdRankLikesTextView = (TextView) findViewById(R.id.thirdRankContetantLikesCountTextView);
        backArrowImageView = (ImageView) findViewById(R.id.backArrowImageView);
        preferences = AppPrefs.getInstance(this);
        regId = preferences.getRegId();
        contestants = new ArrayList<>();
        // The no-internet dialog is shown, but onCreate continues: the adapter is still set up and
        // the request still starts.
        if (AppUtils.isNetworkConnected(this) == false) {
            AppUtils.showNoInternetExitDialog(this);
        }

        // The adapter must exist before the request starts, because populateContestants calls
        // adapter methods.
        setupAdapter();
        RequestTask task = new RequestTask(this);
        task.setRequestMode(NetworkConstants.RequestModes.GET)
                .addParam("REG_ID", regId)
                .addParam("FROM", String.valueOf(0))
                .addParam("SIZE", String.valueOf(pageSize))
                .withProgress(getResources().getString(R.string.loading_leaderboard_msg))
                .setUrl(ApiUrls.getLeaderBoardURL());

        task.setListener(new JsonFilter() {
            @Override
            public boolean matches(JSONObject responseData) {
                try {
                    Log.i("leaderboard", responseData.toString());
                    if (responseData.getInt("status") == 1) {
                        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestLoadLeaderboardRecordingsList, null);
                        JSONObject data = responseData.getJSONObject("data");
                        // A JSONException thrown partway through populating is caught below.
                        // Contestants added before the bad entry stay displayed.
                        populateContestants(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        task.start();
        backArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }


    private void setupAdapter() {
        adapter = new LeaderBoardAdapter(this, contestants, recyclerView, podiumLayout, pageSize, R.layout.leader_board_item);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Rebuilds the contestant list from data["contestants"]. The array order is taken as the
     * ranking: index 0 fills first place, 1 second and 2 third, and every entry, podium ones
     * included, goes into the list. An entry missing any of the read keys throws JSONException,
     * and the rest are not processed.
     */
    public void populateContestants(JSONObject data) throws JSONException {
        JSONArray contestantsJsonArray = data.getJSONArray("contestants");
        // A new list replaces the one the adapter was built with. That is why setEntries must hand
        // the adapter this list below.
        contestants = new ArrayList<>();
        for (int i = 0; i < contestantsJsonArray.length(); i++) {
            JSONObject currentContestant = contestantsJsonArray.getJSONObject(i);
            int score = currentContestant.getInt("Score");
            String recId = currentContestant.getString("RecId");
            String recName = currentContestant.getString("RecName");
            int likes = currentContestant.getInt("Likes");
            int isLiked = currentContestant.getInt("IsLiked");
            String contestantRegId = currentContestant.getString("RegId");
            String userName = currentContestant.getString("UserName");
            String image = currentContestant.getString("Image");
            String submitTime = currentContestant.getString("SubmitTime");
            String time = currentContestant.getString("Time");

            // Both outcomes are only logged. Whether the podium shows a photo depends on the file
            // check that follows.
            if (FileUtils.saveContestantImage(contestantRegId, image)) {
                Log.i("getContestDetails", "Image saved. old = new");
            } else {
                Log.i("getContestDetails", "Image not saved. old = new");
            }
            String imageFilePath = FileUtils.getContestantImagePath(contestantRegId);
            // Only indices 0 to 2 change the podium views. A later index falls to default and is
            // only added to the list.
            switch (i) {
                case 0:
                    if (new File(imageFilePath).exists()) {
                        Bitmap original = BitmapFactory.decodeFile(imageFilePath);
                        firstRankImageView.setImageBitmap(original);
                    } else {
                        firstRankImageView.setImageResource(R.drawable.profile_placeholder);
                        firstRankImageView.setVisibility(View.VISIBLE);
                    }
                    firstRankNameTextView.setText(userName);
                    // The podium likes field is given the contestant's score, not its likes count.
                    firstRankLikesTextView.setText(score + "");
                    break;
                case 1:

                    if (new File(imageFilePath).exists()) {
                        Bitmap original = BitmapFactory.decodeFile(imageFilePath);
                        secondRankImageView.setImageBitmap(original);
                    } else {
                        secondRankImageView.setImageResource(R.drawable.profile_placeholder);
                        secondRankImageView.setVisibility(View.VISIBLE);
                    }
                    secondRankNameTextView.setText(userName);
                    secondRankLikesTextView.setText(score + "");
                    break;
                case 2:
                    if (new File(imageFilePath).exists()) {
                        Bitmap original = BitmapFactory.decodeFile(imageFilePath);
                        thirdRankImageView.setImageBitmap(original);
                    } else {
                        thirdRankImageView.setImageResource(R.drawable.profile_placeholder);
                        thirdRankImageView.setVisibility(View.VISIBLE);
                    }
                    thirdRankNameTextView.setText(userName);
                    thirdRankLikesTextView.setText(score + "");
                    break;
                default:
                    break;

            }
            Contestant c = new Contestant();
            c.setScore(score);
            c.setRecId(recId);
            c.setLikes(likes);
            c.setRegId(contestantRegId);
            c.setRecName(recName);
            c.setContestantName(userName);
            c.setIsLiked(isLiked);
            c.setSubmitTime(submitTime);
            c.setTime(time);

            contestants.add(c);
            // The list goes to the adapter and is refreshed after each contestant, so the adapter
            // redraws once per entry rather than once per page.
            adapter.setEntries(contestants);
            adapter.notifyDataSetChanged();

        }

    }

}
