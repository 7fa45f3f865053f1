/*
 * Uploads a recorded video and then its thumbnail to Firebase Storage, and once both are stored it
 * posts their download URLs with the post details to the timeline endpoint. onHandleIntent copies
 * the intent extras into fields, starts the video upload and then blocks on a latch. Each Storage
 * task's success listener starts the next step, so the order is always video, then thumbnail, then
 * post. Every path that ends the chain counts the latch down so the worker thread can return: a
 * file that cannot be opened, an upload failure, or the post request being started.
 */
package com.valnovio.voicefun.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.utils.AppPrefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass that uploads a recording and its thumbnail
 * to Firebase Storage and then posts them to the timeline.
 */
public class UploadRecordingIntentService extends IntentService {
    /**
     * These fields carry one request across the asynchronous chain. The video upload, the
     * thumbnail upload and the timeline post each read what the previous step stored here. A later
     * intent is handled only once this chain has ended, so it cannot overwrite them midway.
     */
    private String videoFilePath;
    private AppPrefs prefs;
    private String imageFilePath;
    JSONArray hashTags;
    JSONArray addTags;
    String privacy;
    String location;
    String commentsOff;
    String postText;
    /**
     * postRecording sends this as CONTENT_PATH.
     */
    Uri videoDownloadUrl;
    String contentPath;
    String thumbnailPath;
    String postType;

    FirebaseStorage storage;
    StorageReference storageRef;
    /** Counted down when the chain ends: the post is sent, or a step failed. */
    private CountDownLatch chainEnded;

    public UploadRecordingIntentService() {
        super("UploadRecordingIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("firebase_uploading", "onHandlingIntent");
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valnovio.voicefun.services.action.upload_new".equals(action)) {
                // String.valueOf turns a missing extra into the text "null", so a missing path
                // shows up later as a FileNotFoundException that ends the chain.
                videoFilePath = String.valueOf(intent.getStringExtra("videoFilePath"));
                imageFilePath = String.valueOf(intent.getStringExtra("imageFilePath"));
                String hashTagString = intent.getStringExtra("hashTag");
                String addTagString = intent.getStringExtra("addTag");

                // If either string fails to parse, the error is only logged and any assignment
                // after it in this block is skipped, so the arrays may still hold values from an
                // earlier intent or stay null.
                try {
                    hashTags = new JSONArray(hashTagString);
                    addTags = new JSONArray(addTagString);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                privacy = intent.getStringExtra("privacy");
                location = intent.getStringExtra("location");
                commentsOff = intent.getStringExtra("commentOff");
                postText = intent.getStringExtra("postText");
                postType = intent.getStringExtra("postType");

                prefs = AppPrefs.getInstance(this);
                storage = FirebaseStorage.getInstance();

                // This starts the upload, whose remaining steps run from the upload task's
                // listeners, then waits for them, so the service keeps running until they end.
                chainEnded = new CountDownLatch(1);
                uploadVideo(videoFilePath);
                // The wait can end because Firebase task listeners added without an executor run
                // on the main thread, not on this blocked worker thread. An interrupt is logged
                // and lets the method return before the chain has ended.
                try {
                    chainEnded.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prefixes the name with a timestamp down to milliseconds and the 12 hex digits of a random
     * UUID's last group, so two uploads with the same local name get distinct storage names. For
     * "clip.mp4" the result is the dd_MM_yyyy_HH_mm_ss_SSS_ text, then those 12 digits, then
     * clip.mp4.
     */
    private String buildFileName(String fileName) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SSS_");
        String uuid = UUID.randomUUID().toString();
        String namePrefix =
                simpleDateFormat.format(new Date()) + uuid.substring(uuid.lastIndexOf('-') + 1);
        return namePrefix + fileName;
    }

    /**
     * Uses the same prefix as buildFileName, with "thumbnail" put in front of it.
     */
    private String buildThumbnailName(String fileName) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss_SSS_");
        String uuid = UUID.randomUUID().toString();
        String namePrefix =
                simpleDateFormat.format(new Date()) + uuid.substring(uuid.lastIndexOf('-') + 1);
        return "thumbnail" + namePrefix + fileName;
    }

    private void uploadVideo(String path) {
        File file = new File(path);
        // storageRef is set here for each request, and uploadThumbnail sets it again after this
        // upload has succeeded.
        storageRef = storage.getReference().child("UsersContents").child(buildFileName(file.getName()));
        final FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(path);
            UploadTask uploadTask = storageRef.putStream(inputStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(UploadRecordingIntentService.this, "Something went wrong when uploading!!" + e.getMessage() + "\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    chainEnded.countDown();
                }
            })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // The video URL has to be stored before the thumbnail upload starts,
                            // because postRecording reads it only after the thumbnail succeeds.
                            videoDownloadUrl = taskSnapshot.getDownloadUrl();
                            uploadThumbnail(imageFilePath);
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            try {
                                // Logs the percentage of the local file sent, using integer
                                // division: 2,500 bytes transferred of a 10,000-byte file logs 25.
                                // The size is read from the stream's channel, which is what can
                                // throw the IOException caught below.
                                Log.i("firebase_uploading", String.valueOf((100 * taskSnapshot.getBytesTransferred()) / inputStream.getChannel().size()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The file could not be opened, so no listener will ever fire, and counting down here
            // keeps onHandleIntent from waiting forever.
            chainEnded.countDown();
        }
    }

    private void uploadThumbnail(String path) {
        File file = new File(path);
        // Thumbnails are stored in a separate folder from the videos.
        storageRef = storage.getReference().child("UsersContentsThumbnail").child(buildThumbnailName(file.getName()));
        final FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(path);
            UploadTask uploadTask = storageRef.putStream(inputStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(UploadRecordingIntentService.this, "Something went wrong when uploading!!" + e.getMessage() + "\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    chainEnded.countDown();
                }
            })
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // This snapshot belongs to the thumbnail upload, so postRecording
                            // takes the thumbnail URL from it; the video URL is already in
                            // videoDownloadUrl.
                            postRecording(taskSnapshot);
                        }
                    })
                    .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                            try {
                                Log.i("firebase_uploading", String.valueOf((100 * taskSnapshot.getBytesTransferred()) / inputStream.getChannel().size()));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            chainEnded.countDown();
        }
    }

    private void postRecording(UploadTask.TaskSnapshot taskSnapshot) {
        Uri thumbnailDownloadUrl = taskSnapshot.getDownloadUrl();
        File localfile = new File(videoFilePath);
        // The local video is deleted after both uploads succeed and before the post is sent; the
        // thumbnail file stays on the device.
        localfile.delete();

        Log.i("firebase_uploading", "Posting recording");
        contentPath = videoDownloadUrl.toString();
        thumbnailPath = thumbnailDownloadUrl.toString();
        JSONObject requestObject = new JSONObject();
        try {
            // The registration id goes in this body and also, below, as a REG_ID request
            // parameter.
            requestObject.put("REG_ID", prefs.getRegId());
            requestObject.put("HASH_TAG", hashTags);
            requestObject.put("ADD_TAG", addTags);
            requestObject.put("PRIVACY", privacy);
            requestObject.put("LOCATION", location);
            requestObject.put("COMMENTS_OFF", commentsOff);
            requestObject.put("POST_TEXT", postText);
            requestObject.put("POST_TYPE", postType);
            requestObject.put("CONTENT_PATH", contentPath);
            requestObject.put("THUMBNAIL_PATH", thumbnailPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestTask postTask = new RequestTask(UploadRecordingIntentService.this);
        postTask.setRequestMode(NetworkConstants.RequestModes.POST)
                .addParam("REG_ID", prefs.getRegId())
                .setBodyText(requestObject.toString())
                .setUrl(ApiUrls.getTimeLinePostURL());
        // The listener only logs when the status is 1, and it returns false whatever the response
        // holds.
        postTask.setListener(new JsonFilter() {
            @Override
            public boolean matches(JSONObject object) {
                try {
                    if (object.getInt("status") == 1) {
                        Log.i("firebase_uploading", "successfull");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        postTask.start();
        // The latch is released once the request has been started, not when its response arrives,
        // so onHandleIntent can return while the post is still in flight.
        chainEnded.countDown();
    }
}
