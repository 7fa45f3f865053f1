/*
 * Collects the post text for a recorded greeting, and each press of the post button starts
 * UploadRecordingIntentService with the upload_new action. The intent carries the temp video file,
 * the image path from the launching intent, the typed post text, empty JSON arrays for hashTag and
 * addTag, and fixed privacy, location and comment settings.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.services.UploadRecordingIntentService;
import com.valnovio.voicefun.utils.FileUtils;

import org.json.JSONArray;

public class PostGreetingActivity extends AppCompatActivity
{
    String postText, hashTag, videoFilePath, imageFilePath;
    EditText postEditText, hashTagEditText;
    ImageView postImageView;
    Button postButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_greeting);

        postEditText = (EditText) findViewById(R.id.postEditText);
        hashTagEditText = (EditText) findViewById(R.id.hashTagEditText);
        postImageView = (ImageView) findViewById(R.id.postImageView);
        postButton = (Button) findViewById(R.id.postButton);

        Intent intent = getIntent();
        // String.valueOf turns a missing extra into the text "null", so these fields never hold a
        // null reference.
        videoFilePath = String.valueOf(intent.getStringExtra("videoFilePath"));
        imageFilePath = String.valueOf(intent.getStringExtra("imageFilePath"));

        // Created once and never filled, so every upload sends "[]" for both tag extras.
        final JSONArray hashTagList = new JSONArray();
        final JSONArray addTagList = new JSONArray();

        postButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent uploadService = new Intent(PostGreetingActivity.this, UploadRecordingIntentService.class);
                uploadService.setAction("com.valnovio.voicefun.services.action.upload_new");

                Log.i("firebase_uploading", String.valueOf(FileUtils.getTempVideoFile()));

                // The video path is taken from FileUtils at click time, not from the videoFilePath
                // extra.
                uploadService.putExtra("videoFilePath", FileUtils.getTempVideoFile());
                uploadService.putExtra("imageFilePath", imageFilePath);
                uploadService.putExtra("hashTag", hashTagList.toString());

                uploadService.putExtra("addTag", addTagList.toString());
                uploadService.putExtra("privacy", "0");
                uploadService.putExtra("location", "kolkata");
                uploadService.putExtra("commentOff", "0");

                // The text as the user typed it by now.
                postText = postEditText.getText().toString();
                hashTag = hashTagEditText.getText().toString();
                uploadService.putExtra("postText", postText);
                uploadService.putExtra("postType", "video");

                // Each tap builds a fresh intent and starts another upload.
                startService(uploadService);
            }
        });
    }
}
