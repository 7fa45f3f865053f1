/*
 * Shows a RecyclerView of timeline posts: each row gets its author, text, like state, and either
 * an image or a video thumbnail. When the last loaded row is bound, the adapter fetches the next
 * page from the server. It plays one video at a time: a play tap stores the row in currentHolder
 * and registers this adapter on that row's SurfaceView. surfaceCreated then builds a MediaPlayer,
 * which the shared MediaControllerView drives through the MediaPlayerControl methods below. Share
 * taps download the post's content from Firebase Storage to a fixed local file and hand it to one
 * app or to the system chooser, while like and dislike taps post an action and update the row only
 * on status 1.
 */
package com.valnovio.voicefun.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.models.Post;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.ui.views.MediaControllerView;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the timeline post list
 */
//Adapter for RecyclerView
public class TimelineAdapter extends RecyclerView.Adapter implements SurfaceHolder.Callback, MediaControllerView.MediaPlayerControl {
    /**
     * Prefix of the store listing opened when the target app is missing; shareToPackage appends
     * the package name to it.
     */
    private String playStoreUrl = "https://play.google.com/store/apps/details?id=";
    /**
     * Row whose video surface is active. It is set by the play button just before showVideoSurface
     * and read by stopVideo and the player callbacks, so stopVideo needs a play tap to have
     * happened first.
     */
    TimelineViewHolder currentHolder;
    int bindCount=0;
    /**
     * Count of posts fetched so far, which is also the FROM offset of the next page. It starts at
     * the constructor value and grows by the item count of each page.
     */
    int loadedCount=0;
    // The FROM of the last page asked for, so that offset is asked only once.
    int requestedCount=-1;
    /**
     * Number of posts asked for in each page request.
     */
    int pageSize = 5;

    /**
     * Backing list for getItemCount and binding. Each page is appended to this same list in place.
     */
    ArrayList<Post> posts;

    /**
     * Holds only the page being parsed; it is rebuilt on each response and then appended to posts.
     */
    ArrayList<Post> fetchedPosts;

    /**
     * Source of the REG_ID parameter sent with the page, like and dislike requests.
     */
    AppPrefs registrationManager;
    Activity activity;
    /**
     * A single controller shared by all rows; it is re-anchored to the playing row's frame each
     * time a video is prepared.
     */
    MediaControllerView mediaController;
    /**
     * Surface of the row in currentHolder, null until the first play tap; the play button uses it
     * to tell whether an earlier video must be stopped.
     */
    SurfaceView surfaceView;
    /**
     * Created in surfaceCreated and released and set to null in releasePlayer, so most control
     * methods below check it for null.
     */
    MediaPlayer mediaPlayer;

    int layoutResId;

    /**
     * Pagination fires when the row at loadedCount - 1 is bound, so passing posts.size() here
     * makes the first extra page load when the last given row appears.
     */
    public TimelineAdapter(Activity activity, ArrayList<Post> posts, int loadedCount, int layoutResId){
        this.activity = activity;
        this.loadedCount = loadedCount;
        this.posts = posts;
        this.layoutResId = layoutResId;
        // The controller calls back into this adapter's start, pause, seekTo and query methods,
        // which forward to mediaPlayer.
        mediaController = new MediaControllerView(this.activity);
        mediaController.setMediaPlayer(this);
        registrationManager = AppPrefs.getInstance(this.activity);
    }

    /**
     * Attach the SurfaceView for viewing the videos amd prepare it - Show Media controls
     */
    private void showVideoSurface(){
        // The spinner stays up until onPrepared hides it, covering the time the stream takes to
        // prepare.
        currentHolder.mergeProgress.setVisibility(View.VISIBLE);
        currentHolder.playButton.setVisibility(View.GONE);
        surfaceView = currentHolder.videoSurface;
        surfaceView.setVisibility(View.GONE);
        // The callback is added before the view is made visible, so that when the surface appears
        // its surfaceCreated reaches this adapter and builds the player.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setVisibility(View.VISIBLE);

    }

    /**
     *Release player The Media Player
     */
    private void releasePlayer(){
        // The null check lets stopVideo run more than once, for example after an error and then
        // again when the surface is destroyed.
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Stop The media Player - and initialise controls
     */
    public void stopVideo(){
        // Expects surfaceView and currentHolder to be set, so it is only reached after a play tap.
        releasePlayer();
        // The callback is removed before the view is hidden; hiding destroys the surface, and
        // without this step surfaceDestroyed would call stopVideo again from inside stopVideo.
        surfaceView.getHolder().removeCallback(this);
        currentHolder.mergeProgress.setVisibility(View.GONE);
        surfaceView.setVisibility(View.GONE);
        currentHolder.playButton.setVisibility(View.VISIBLE);
        // The thumbnail and play button come back, so the row looks as it did before playback.
        currentHolder.videoThumbnail.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates the layout given to the constructor; every row uses the same layout, whatever
     * viewType is.
     */
    public TimelineViewHolder createTimelineViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

        return new TimelineViewHolder(view);
    }

    /**
     * Bind the viewholder to the displayed postlist
     * When the last loaded post is bound, the next page of posts is fetched and added to the existing ArrayList
     *
     * @param holder The Viewholder
     * @param position The Position of the current viewholder
     */
    public void bindViewHolder(final TimelineViewHolder holder, int position) {
        bindCount++;
        Log.i(VoiceFunApplication.logTag,String.valueOf(position));
        // Pagination trigger: binding the last loaded row asks for the next page, starting at
        // loadedCount with pageSize items. With loadedCount 10, binding position 9 requests
        // FROM=10, SIZE=5. If five items come back, loadedCount becomes 15 and the next request
        // fires at position 14. Each offset is asked once: rebinding position 9 while the page is
        // on its way, or after it came back empty, asks nothing more.
        if(position+1 == loadedCount && requestedCount != loadedCount) {
            requestedCount = loadedCount;
            RequestTask request = new RequestTask(activity);
            request.setRequestMode(NetworkConstants.RequestModes.GET)
                    .addParam("REG_ID", registrationManager.getRegId())
                    .addParam("FROM", String.valueOf(loadedCount))
                    .addParam("SIZE", String.valueOf(pageSize))
                    .addParam("SEND", "all")
                    .setUrl(ApiUrls.getTimeLineURL());
            request.setListener(new JsonFilter() {

                @Override
                public boolean matches(JSONObject object) {
                    try {
                        Log.i(VoiceFunApplication.logTag, object.toString());
                        // Only status 1 is parsed. Any other status adds nothing, and
                        // requestedCount already equals loadedCount, so that offset is not asked
                        // again.
                        if (object.getInt("status") == 1) {
                            JSONArray arr = object.getJSONObject("data").getJSONArray("items");

                            fetchedPosts = new ArrayList<Post>();
                            // adding the fetched data to the list

                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject temp = arr.getJSONObject(i);
                                JSONObject postObject = temp.getJSONObject("post");

                                String dateTime = postObject.getString("dateTime");
                                int numComments = postObject.getInt("numComments");
                                ArrayList<String> hashTags = new ArrayList<String>();
                                // hashTags is the only optional field. Every other getInt,
                                // getString, getBoolean or getJSONArray throws JSONException on a
                                // missing key, and the catch below then drops the whole page,
                                // because posts.addAll runs only after the loop ends.
                                if (postObject.has("hashTags")) {
                                    JSONArray arrayHashTags = postObject.getJSONArray("hashTags");
                                    for (int j = 0; j < arrayHashTags.length(); j++)
                                        hashTags.add(arrayHashTags.getString(j));
                                } else
                                    Log.i(VoiceFunApplication.logTag, "No hashTag");
                                int numShares = postObject.getInt("numShares");
                                boolean extras = postObject.getBoolean("extras");
                                String postId = postObject.getString("id");
                                String text = postObject.getString("text");
                                String type = postObject.getString("type");
                                int numLikes = postObject.getInt("numLikes");
                                boolean liked = postObject.getBoolean("liked");

                                // Each tag becomes a map holding its name and id under the keys
                                // "name" and "id".
                                JSONArray arrayTags = postObject.getJSONArray("tags");
                                ArrayList<HashMap<String, String>> tags = new ArrayList<HashMap<String, String>>();
                                for (int j = 0; j < arrayTags.length(); j++) {
                                    JSONObject t = arrayTags.getJSONObject(j);
                                    String name, id;
                                    name = t.getString("name");
                                    id = t.getString("id");
                                    HashMap<String, String> tempMap = new HashMap<String, String>();

                                    tempMap.put("name", name);
                                    tempMap.put("id", id);

                                    tags.add(tempMap);

                                }

                                int numView = postObject.getInt("numViews");
                                String contentId = postObject.getString("contentId");
                                String contentPath = postObject.getString("contentPath");
                                String thumbnailPath = postObject.getString("thumbnailPath");
                                //user who posted
                                JSONObject user = temp.getJSONObject("user");
                                String userThumb = user.getString("userThumb");
                                String userName = user.getString("userName");
                                String userId = user.getString("userId");
                                HashMap<String, String> userInformation = new HashMap<String, String>();
                                userInformation.put("userThumb", userThumb);
                                userInformation.put("userName", userName);
                                userInformation.put("userId", userId);

                                Post post = new Post();

                                post.setDateTime(dateTime);
                                post.setNumComments(numComments);
                                post.setHashTags(hashTags);
                                post.setNumShares(numShares);
                                post.setExtras(extras);
                                post.setPostId(postId);
                                post.setText(text);
                                post.setType(type);
                                post.setNumLikes(numLikes);
                                post.setIsliked(liked);
                                post.setTags(tags);
                                post.setNumView(numView);
                                post.setContentId(contentId);
                                post.setContentPath(contentPath);
                                post.setUserInformation(userInformation);
                                post.setContentThumbnailPath(thumbnailPath);
                                fetchedPosts.add(post);

                            }
                            //add the new fetched posts to already existing posts.
                            posts.addAll(fetchedPosts);
                            // Advances by the number of items actually returned. For example, 10 +
                            // 5 gives 15, so the next request fires at position 14; a short page
                            // of 3 gives 13.
                            loadedCount = loadedCount + arr.length();
                            // The same list is passed back in, then notifyDataSetChanged rebinds
                            // the visible rows so the new items show up.
                            setPosts(posts);
                            notifyDataSetChanged();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            request.start();
        }
        // Row data is read after the pagination check, so binding the last row still shows that
        // row while the next page loads.
        final Post post = posts.get(position);
        HashMap<String,String> userInformation = post.getUserInformation();
        holder.userNameText.setText(userInformation.get("userName"));
        holder.postText.setText(post.getText());
        // Exactly one of the two buttons is visible, chosen from the post's liked flag; the
        // dislike button stands for "liked".
        if(post.isLiked()){
            holder.dislikeButton.setVisibility(View.VISIBLE);
            holder.likeButton.setVisibility(View.GONE);
        }else{
            holder.dislikeButton.setVisibility(View.GONE);
            holder.likeButton.setVisibility(View.VISIBLE);
        }
        holder.likesCountText.setText(String.valueOf(post.getNumLikes()));
        JSONObject postIdJSONObj = new JSONObject();
        try {
            postIdJSONObj.put("POST_ID", post.getPostId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The like tap posts ACTION_ID 1 with body {"POST_ID": id}. On status 1 it swaps the
        // buttons and raises the count, for example from 7 to 8, in both the row and the Post, so
        // a later rebind shows the same number.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject postIdJSONObj = new JSONObject();
                try {
                    postIdJSONObj.put("POST_ID", post.getPostId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(VoiceFunApplication.getContext(),"Liked",Toast.LENGTH_SHORT).show();
                //this is  Like Action
                RequestTask request = new RequestTask(activity);
                request.setRequestMode(NetworkConstants.RequestModes.POST)
                        .addParam("REG_ID", registrationManager.getRegId())
                        .addParam("ACTION_ID", "1")
                        .setBodyText(postIdJSONObj.toString())
                        .setUrl(ApiUrls.getTimeLineActionURL());
                request.setListener(new JsonFilter() {

                    @Override
                    public boolean matches(JSONObject object) {
                        try {
                            if (object.getInt("status") == 1) {
                                holder.dislikeButton.setVisibility(View.VISIBLE);
                                holder.likeButton.setVisibility(View.GONE);
                                post.setIsliked(true);
                                String newLikeCount = String.valueOf(post.getNumLikes()+1);
                                holder.likesCountText.setText(newLikeCount);
                                post.setNumLikes(Integer.parseInt(newLikeCount));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return false;
                    }
                });
                request.start();
            }
        });

        // The dislike tap mirrors the like tap with ACTION_ID 2, lowering the count, for example
        // from 8 to 7, only after the server answers with status 1.
        holder.dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject postIdJSONObj = new JSONObject();
                try {
                    postIdJSONObj.put("POST_ID", post.getPostId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(VoiceFunApplication.getContext(),"Disliked",Toast.LENGTH_SHORT).show();
                //this is  dislike Action
                RequestTask request = new RequestTask(activity);
                request.setRequestMode(NetworkConstants.RequestModes.POST)
                        .addParam("REG_ID", registrationManager.getRegId())
                        .addParam("ACTION_ID", "2")
                        .setBodyText(postIdJSONObj.toString())
                        .setUrl(ApiUrls.getTimeLineActionURL());
                request.setListener(new JsonFilter() {

                    @Override
                    public boolean matches(JSONObject object) {
                        try {
                            if (object.getInt("status") == 1) {
                                holder.dislikeButton.setVisibility(View.GONE);
                                holder.likeButton.setVisibility(View.VISIBLE);
                                post.setIsliked(false);
                                String newLikeCount = String.valueOf(post.getNumLikes()-1);
                                holder.likesCountText.setText(newLikeCount);
                                post.setNumLikes(Integer.parseInt(newLikeCount));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        return false;
                    }
                });
                request.start();
            }
        });

        // Only type "image" shows the picture; any other type is treated as video and shows the
        // frame and thumbnail.
        if(post.getType().equals("image")){
            holder.postImage.setVisibility(View.VISIBLE);
            holder.videoFrame.setVisibility(View.GONE);
            String contentPathImage = post.getContentPath();
            // A target height of 0 tells Picasso to scale the image to a width of 512 while
            // keeping its aspect ratio.
            Picasso.with(VoiceFunApplication.getContext()).load(contentPathImage).resize(512, 0).into(holder.postImage);


        }else{
            holder.postImage.setVisibility(View.GONE);

            holder.videoFrame.setVisibility(View.VISIBLE);
            String filePath = post.getContentThumbnailPath();
            // surfaceCreated streams from this URL once the play button has made this row the
            // current one.
            holder.contentUrl = post.getContentPath();
            Picasso.with(VoiceFunApplication.getContext()).load(filePath).resize(512, 0).into(holder.videoThumbnail);

        }

        // Stops any earlier video first, which releases its player and restores that row, so only
        // one row plays at a time.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(surfaceView!=null)
                    stopVideo();
                currentHolder = holder;
                showVideoSurface();
            }
        });
        //share to Whatsapp
        holder.whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Sharing runs only while post.isDownloaded() is false.
               if(!post.isDownloaded()){
                   downloadAndShare(post,"com.whatsapp");
               }
            }
        });
        holder.chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!post.isDownloaded()){
                    downloadAndShare(post,"in.mohalla.sharechat");
                }
            }
        });
        holder.instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!post.isDownloaded()){
                    downloadAndShare(post,"com.instagram.android");
                }
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!post.isDownloaded()){
                    // "ShareOthers" is not a package name; downloadAndShare routes it to the
                    // system chooser instead of shareToPackage.
                    downloadAndShare(post,"ShareOthers");
                }
            }
        });

    }

    /**
     *  share to the respective package (App)
     * @param pkg Package name to which the content need to be shared
     * @param fileName The absolute path of the file
     */
    private void shareToPackage(String pkg,String fileName){
        // When the app is installed, builds an ACTION_SEND aimed at that package; otherwise opens
        // its store listing so it can be installed.
        if(isPackageInstalled(pkg)){
            String text = activity.getString(R.string.share_recordings_msg)+"https://download.example/app";
            Intent intent = new Intent();
            // downloadAndShare saves a video as .mp4 and anything else as .jpg.
            intent.setType(fileName.endsWith(".mp4") ? "video/mp4" : "image/jpeg");
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT,text);
            intent.setPackage(pkg);
            File afile =new File(fileName);
            Uri photoURI;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                photoURI = FileProvider.getUriForFile(VoiceFunApplication.getContext(),"com.valnovio.voicefun.fileprovider",afile);
                Log.i("FILE_PROVIDER",photoURI.toString());
            } else {
                photoURI = Uri.fromFile(afile);
            }

            intent.putExtra(Intent.EXTRA_STREAM,photoURI);
            activity.startActivity(intent);

        }else{
            // The store page for the missing package is opened instead of sharing anything.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(playStoreUrl+pkg));
            activity.startActivity(intent);
        }
    }

    /**
     * If any File needs to be shared to external apps - it needs to be downloaded in local storage and the has to be shared - Can be image/audio/video
     * @param post The Post object which has to be downloaded
     * @param packageName The package name to which it shall be shared
     */
    public void downloadAndShare(Post post,String packageName){

        // Videos are saved as .mp4 and all other types as .jpg. The share methods pick the MIME
        // type from that extension, and the fixed file names mean each download overwrites the
        // last one of the same kind.
        if(post.getType().equals("video")){
            FirebaseStorage storage = FirebaseStorage.getInstance();
            storage.getReference();

            String contentFile = post.getContentPath();
            // contentPath has to be a Firebase Storage URL for getReferenceFromUrl to resolve it.
            StorageReference storageRefernce = storage.getReferenceFromUrl(contentFile);
            File downloadVideo = new File(FileUtils.getInternalAppRootDir(),"timelineContentVideo.mp4");
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Downloading");
            progressDialog.setMessage("Please wait, we are downloading your files...");
            progressDialog.setCanceledOnTouchOutside(false);

            // On success the file is shared. The progress listener shows the dialog and the
            // complete listener, which fires after success or failure alike, dismisses it.
            storageRefernce.getFile(downloadVideo).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    if(packageName.equals("ShareOthers")){
                        shareViaChooser(downloadVideo.getAbsolutePath());
                    }else{
                        shareToPackage(packageName,downloadVideo.getAbsolutePath());
                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    // The dialog is shown on the first progress event; later calls do nothing
                    // while it is already showing.
                    progressDialog.show();
                }
            }).addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                    progressDialog.dismiss();
                }
            });
        }else{
            // The image branch repeats the video branch, differing only in the local file name.
            FirebaseStorage storage = FirebaseStorage.getInstance();
            storage.getReference();

            String contentFile = post.getContentPath();
            StorageReference storageRefernce = storage.getReferenceFromUrl(contentFile);
            File downloadImage = new File(FileUtils.getInternalAppRootDir(),"timelineContentImages.jpg");

            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("Downloading");
            progressDialog.setMessage("Please wait, we are downloading your files...");
            progressDialog.setCanceledOnTouchOutside(false);

            storageRefernce.getFile(downloadImage).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    if(packageName.equals("ShareOthers")){
                        shareViaChooser(downloadImage.getAbsolutePath());
                    }else{
                        shareToPackage(packageName,downloadImage.getAbsolutePath());
                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                }
            }).addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    progressDialog.show();
                }
            }).addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onComplete(Task<FileDownloadTask.TaskSnapshot> task) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     *Check if the application is installed
     * @param packageName The package name of the application
     * @return true if the package is installed
     */
    private boolean isPackageInstalled(String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is the only path to false.
        PackageManager pm = activity.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Show chooser for sharing the files
     * @param fileName The fileName to be shared (Absolute path)
     */
    private void shareViaChooser(String fileName){
        // Builds the same ACTION_SEND as shareToPackage but without a target package, letting the
        // user pick the app from the chooser.
        String text = activity.getString(R.string.share_recordings_msg)+"https://download.example/app";
        Intent intent = new Intent();
        intent.setType(fileName.endsWith(".mp4") ? "video/mp4" : "image/jpeg");
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT,text);
        File afile =new File(fileName);
        Uri photoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoURI = FileProvider.getUriForFile(VoiceFunApplication.getContext(),"com.valnovio.voicefun.fileprovider",afile);
            Log.i("FILE_PROVIDER",photoURI.toString());
        } else {
            photoURI = Uri.fromFile(afile);
        }
        intent.putExtra(Intent.EXTRA_STREAM,photoURI);

        activity.startActivity(Intent.createChooser(intent, "Share recording via:"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTimelineViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TimelineViewHolder
        // instances.
        bindViewHolder((TimelineViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Keeps the surface's layout height and derives the width from the video's aspect ratio. For a
     * 1280x720 video and a height of 600, factor is about 1.78 and the width becomes 1066.
     */
    private void adjustSurfaceSize(){
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();
        Log.i("SurfaceView","video Enabled"+videoHeight+" "+videoWidth);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.height = lp.height;
        float factor = (float)(videoWidth)/(float)videoHeight;
        lp.width = (int) (lp.height * factor) ;
        Log.i("SurfaceView","video Enabled"+lp.width);
        surfaceView.setLayoutParams(lp);
    }

    //Media Player Controller Listeners

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new player is made each time the surface is created and bound to that surface's
        // holder.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setScreenOnWhilePlaying(true);
        try {
            mediaPlayer.setDisplay(surfaceView.getHolder());
            // These headers are sent with the stream request for the video URL.
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges","bytes");
            headers.put("Status","206");
            headers.put("Cache-control","no-cache");
            // contentUrl is only set for non-image posts during binding.
            Uri videourl = Uri.parse(currentHolder.contentUrl);
            mediaPlayer.setDataSource(activity, videourl,headers);
            // Once prepared, it hides the spinner, sizes the surface, anchors the controller,
            // starts playback, hides the thumbnail and shows the controls for 3000 ms.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    currentHolder.mergeProgress.setVisibility(View.GONE);
                    //Adjust the Media player size
                    adjustSurfaceSize();
                    mediaController.setAnchorView(currentHolder.videoFrame);
                    mediaPlayer.start();
                    currentHolder.videoThumbnail.setVisibility(View.GONE);
                    mediaController.show(3000);

                }
            });
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // On completion only the icon resets and the controls reappear; the player is kept, so
            // pressing play again calls start on the same player.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaController.playPauseButton.setImageResource(R.drawable.player_play_ic);
                    mediaController.show(3000);
                }
            });
            // On error the player is released and the row is restored to its thumbnail and play
            // button.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.i("TimeLine Player","Error"+what+" "+extra);
                    stopVideo();
                    return false;
                }
            });
            // prepareAsync returns at once; the rest of the setup runs in onPrepared, or in
            // onError if preparing fails.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
            stopVideo();
        }catch (IllegalStateException e){
            e.printStackTrace();
            stopVideo();
        }catch (Exception e){
            e.printStackTrace();
            stopVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Runs when the surface goes away, for example when the row leaves the screen, which ends
        // playback and releases the player.
        stopVideo();
    }

    /**
     * The methods from here on answer the shared controller and act only while a player exists.
     */
    @Override
    public void start() {
        if(mediaPlayer!=null)
            mediaPlayer.start();
    }

    @Override
    public void stop() {
        if(mediaPlayer!=null)
            mediaPlayer.stop();
    }

    @Override
    public void pause() {
        if(mediaPlayer!=null)
            mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Reports 0 when no player exists, so the controller can still draw its progress.
        return mediaPlayer!=null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer!=null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return (mediaPlayer!=null) ? mediaPlayer.isPlaying() : false;
    }

    @Override
    public int getBufferPercentage() {
        // No buffering level is tracked, so the controller always gets 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // Both seek directions are reported as unavailable to the controller.
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public void toggleFullScreen() {

    }

    /**
     * Replaces the list reference without notifying the RecyclerView; the page callback calls
     * notifyDataSetChanged itself after this.
     */
    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
    }

    /**
     *The Viewholder for the TimelinePost
     */
    public class TimelineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Views are looked up once per holder, and binding reuses them for whichever post the
         * holder shows.
         */
        ImageView profileImage;
        ImageView postImage;
        TextView userNameText;
        TextView postText;
        ImageView whatsappButton;
        ImageView chatButton;
        ImageView instagramButton;
        ImageView moreButton;
        FrameLayout videoFrame;
        SurfaceView videoSurface;
        ImageView likeButton;
        ImageView dislikeButton;
        TextView likesCountText;
        /**
         * Stream URL of the bound video post, read by surfaceCreated when this holder is the
         * current one.
         */
        String contentUrl;
        ImageButton playButton;
        ImageView videoThumbnail;
        ProgressBar mergeProgress;
        public TimelineViewHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profileImageWhoPosted);
            postImage = (ImageView) itemView.findViewById(R.id.postContentImageView);
            userNameText = (TextView) itemView.findViewById(R.id.nameOfUserWhoPostedTextView);
            postText = (TextView) itemView.findViewById(R.id.postTextView);
            whatsappButton = (ImageView) itemView.findViewById(R.id.imageViewShareWhatsapp);
            chatButton = (ImageView) itemView.findViewById(R.id.imageViewShareChat);
            instagramButton = (ImageView) itemView.findViewById(R.id.imageViewInstagram);
            moreButton = (ImageView) itemView.findViewById(R.id.imageViewshareMore);
            likeButton = (ImageView)itemView.findViewById(R.id.likeIconImageView);
            dislikeButton = (ImageView) itemView.findViewById(R.id.disLikeIconImageView);
            likesCountText = (TextView)itemView.findViewById(R.id.likesCountTextView);
            videoSurface = (SurfaceView) itemView.findViewById(R.id.timelineMediaSurfaceView);
            videoFrame = (FrameLayout)itemView.findViewById(R.id.VideoSurfaceFrameLayout);
            playButton = (ImageButton) itemView.findViewById(R.id.startMediaBtn);
            videoThumbnail = (ImageView) itemView.findViewById(R.id.videoThumbnailImageView);
            mergeProgress = (ProgressBar) itemView.findViewById(R.id.progressVideoMerge);
            // An indeterminate bar is used because preparing gives no progress fraction.
            mergeProgress.setIndeterminate(true);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // A tap anywhere on a row toggles the shared controller, wherever it is anchored,
            // showing it for 1500 ms when it is hidden.
            if(mediaController!=null){
                if(mediaController.isShowing()){
                    mediaController.hide();
                }else{
                    mediaController.show(1500);
                }
            }
        }
    }
}
