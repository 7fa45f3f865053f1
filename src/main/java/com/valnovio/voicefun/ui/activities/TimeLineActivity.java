/*
 * Shows the timeline feed as a vertical list. onCreate builds an empty post list and its adapter,
 * then sends a GET request for the first page of pageSize posts. When the reply has status 1, its
 * data object is saved to AppPrefs and passed to parseTimeline. parseTimeline turns each item into
 * a Post and hands the new list to the adapter, which redraws. Until then the adapter shows the
 * empty list it was built with.
 */
package com.valnovio.voicefun.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.TimelineAdapter;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.models.Post;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.utils.AppPrefs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLineActivity extends BaseActivity {
    RecyclerView recyclerView;
    TimelineAdapter adapter;
    /**
     * The registration id read from AppPrefs; it is sent as REG_ID so the request is tied to this
     * user.
     */
    String regId;
    AppPrefs session;
    /**
     * parseTimeline replaces this with a new list on every call; it never appends.
     */
    private ArrayList<Post> posts;
    /**
     * Posts asked for per request (sent as SIZE); the adapter also gets this value.
     */
    int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_line);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerViewTimeLineItems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        session = AppPrefs.getInstance(TimeLineActivity.this);
        regId = session.getRegId();
        posts = new ArrayList<>();

        // This has to come after recyclerView and posts are set, because setupAdapter reads both.
        setupAdapter();
        session.getTimelineData();

        RequestTask requestTask = new RequestTask(this);
        // Asks for the first page: FROM 0 and SIZE 10. SEND is all. The localized progress text
        // shows while the request runs.
        requestTask
                .setRequestMode(NetworkConstants.RequestModes.GET)
                .addParam("REG_ID", regId)
                .addParam("FROM",String.valueOf(0))
                .addParam("SIZE",String.valueOf(pageSize))
                .addParam("SEND", "all")
                .withProgress(getResources().getString(R.string.timeline_progress_text))
                .setUrl(ApiUrls.getTimeLineURL());
        // Only status 1 changes anything. Any other status, or a JSON error, leaves the list as it
        // was. The listener returns false in every case.
        requestTask.setListener(new JsonFilter() {
            @Override
            public boolean matches(JSONObject responseJson) {
                try {
                    Log.i(VoiceFunApplication.logTag, responseJson.toString());
                    int status = responseJson.getInt("status");
                    if (status == 1) {
                        JSONObject data = responseJson.getJSONObject("data");
                        // The data JSON is stored before parsing, so it stays cached even if
                        // parseTimeline then throws on a malformed item.
                        session.setTimelineData(data.toString());
                        parseTimeline(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        requestTask.start();
    }


    /**
     * Throws JSONException at the first item missing a required key (post, its scalar fields and
     * tags, or the user fields). Nothing from that call reaches the adapter, because setPosts runs
     * only after the loop. hashTags is the only optional key.
     */
    public void parseTimeline(JSONObject data) throws JSONException {

        JSONArray jsonArray = data.getJSONArray("items");
        // A new list each time, so a second response replaces the posts on screen rather than
        // adding to them.
        posts = new ArrayList<>();
        Post post;

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            JSONObject jsonPost = jsonObject.getJSONObject("post");
            String dateTime = jsonPost.getString("dateTime");
            int numComments = jsonPost.getInt("numComments");
            ArrayList<String> hashTags = new ArrayList<>();
            // Without a hashTags key the post gets an empty list instead of an exception.
            if( jsonPost.has("hashTags")){
                JSONArray hashTagsArray = jsonPost.getJSONArray("hashTags");
                for (int i1 = 0; i1 < hashTagsArray.length(); i1++) {
                    hashTags.add(hashTagsArray.getString(i1));
                }
            } else {
                Log.i(VoiceFunApplication.logTag, "No hashTag");
            }

            int numShares = jsonPost.getInt("numShares");
            boolean extras = jsonPost.getBoolean("extras");
            String postId = jsonPost.getString("id");
            String postText = jsonPost.getString("text");
            try {
                String string = new String("Your String".getBytes("ISO-8859-1"), "utf-8");
                Log.i(VoiceFunApplication.logTag, string);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.i(VoiceFunApplication.logTag, postText);
            String type = jsonPost.getString("type");
            int numLikes = jsonPost.getInt("numLikes");
            boolean liked = jsonPost.getBoolean("liked");
            JSONArray tagsArray = jsonPost.getJSONArray("tags");
            int numView = jsonPost.getInt("numViews");
            String contentId = jsonPost.getString("contentId");
            String contentPath = jsonPost.getString("contentPath");
            String contentThumbnailPath = jsonPost.getString("thumbnailPath");

            String userThumb = jsonObject.getJSONObject("user").getString("userThumb");

            String userName = jsonObject.getJSONObject("user").getString("userName");
            String userId = jsonObject.getJSONObject("user").getString("userId");

            // Each tag becomes a string map. For example, {"name":"fun","id":7} gives name→"fun"
            // and id→"7", because getString converts the number.
            ArrayList<HashMap<String, String>> tags = new ArrayList<>();
            HashMap<String, String> tagMap;

            for (int i1 = 0; i1 < tagsArray.length(); i1++) {
                JSONObject tagJson = tagsArray.getJSONObject(i1);
                String tag = tagJson.getString("name");
                String tagId = tagJson.getString("id");
                tagMap = new HashMap<>();
                tagMap.put("name", tag);
                tagMap.put("id", tagId);
                tags.add(tagMap);
            }

            // The author fields go to the adapter as one map with the keys userThumb, userName and
            // userId.
            HashMap<String, String> userInformation = new HashMap<>();
            userInformation.put("userThumb", userThumb);
            userInformation.put("userName", userName);
            userInformation.put("userId", userId);

            post = new Post();
            post.setDateTime(dateTime);
            post.setNumComments(numComments);
            post.setHashTags(hashTags);
            post.setNumShares(numShares);
            post.setExtras(extras);
            post.setPostId(postId);
            post.setText(postText);
            post.setType(type);
            post.setNumLikes(numLikes);
            post.setIsliked(liked);
            post.setTags(tags);
            post.setNumView(numView);
            post.setContentId(contentId);
            post.setContentPath(contentPath);
            post.setContentThumbnailPath(contentThumbnailPath);
            post.setUserInformation(userInformation);

            posts.add(post);
        }
        Log.i(VoiceFunApplication.logTag, "array size = " + String.valueOf(posts.size()));

        // The adapter is given the new list object; notifyDataSetChanged then redraws every row.
        adapter.setPosts(posts);
        adapter.notifyDataSetChanged();
    }

    private void setupAdapter() {
        // Built with the list that exists at that moment (empty at startup), the page size and the
        // row layout.
        adapter = new TimelineAdapter(this, posts, pageSize, R.layout.time_line_item);
        recyclerView.setAdapter(adapter);
    }

}
