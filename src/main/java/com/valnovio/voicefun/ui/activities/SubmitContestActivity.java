/*
 * Lets a user submit a WAV recording to the contest endpoint, with name and mobile taken from
 * AppPrefs and shown read-only. onCreate reads the WAV path, effect id and recording id from the
 * launching intent and fills the form with a random default name. It then sends the recording at
 * once through submitRecording, and the submit button sends the same request again with the
 * current name. A success hides the input layout, shows the success layout and keeps the returned
 * recId, which the share button builds into a link. Failures show a dialog with the server
 * message.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitContestActivity extends BaseActivity {

	AppPrefs preferences;
	String regId;
	String userName;
	String mobileNumber;
	/**
	 * Read from the intent extras; Bundle.getInt gives 0 when the extra is absent.
	 */
	int effectId;
    /**
     * Path of the WAV file whose bytes form the request body.
     */
    String wavPath;
    String recordingId;
    Button submitButton;
	EditText recNameEditText;
    EditText userNameEditText;
    EditText emailEditText;
    EditText mobileEditText;
	LinearLayout successLayout;
	LinearLayout inputLayout;
	/**
	 * Same instance as this, used inside listeners to finish the screen or start the share
	 * chooser.
	 */
	Activity activity;
	Button shareButton;
	Button leaderBoardButton;
	/**
	 * Set from the success response's recId; null until a submission succeeds.
	 */
	String recId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_contest);
        activity= this;
        leaderBoardButton = (Button)findViewById(R.id.seeLeaderBoardBtn);
        shareButton = (Button)findViewById(R.id.shareLinkButton);
        submitButton = (Button) findViewById(R.id.submitButton);
        recNameEditText = (EditText) findViewById(R.id.fileNameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        successLayout = (LinearLayout)findViewById(R.id.successLayout);
        inputLayout = (LinearLayout)findViewById(R.id.inputLayout);
        userNameEditText  = (EditText) findViewById(R.id.userNameEditText);
        mobileEditText  = (EditText) findViewById(R.id.mobileEditText);
        Intent intent = getIntent();
        // The launching intent must carry extras, since getExtras() is used without a check.
        wavPath = (String)intent.getExtras().get("wav_path");
        effectId = intent.getExtras().getInt("effect_id");
        recordingId = intent.getExtras().getString("rec_id");
        // generateRecordingId returns 10000 to 29999, giving names such as Recording_12345.
        String recordingName = "Recording_"+this.generateRecordingId();
        recNameEditText.setText(recordingName);
        preferences = AppPrefs.getInstance(this);
        regId = preferences.getRegId();
        mobileNumber = preferences.getUserMobileNumber();
        userName = preferences.getUserName();
        // Name and mobile come from preferences and cannot be edited; only the recording name is
        // taken from the form.
        userNameEditText.setEnabled(false);
        mobileEditText.setEnabled(false);
        userNameEditText.setText(userName);
        mobileEditText.setText(mobileNumber);
        // Runs before the listeners are set, so it sends the default recording name filled in
        // above.
        submitRecording();
        // The file is read once here, and every button press sends these same bytes.
        byte[] body = FileUtils.readFileBytes(wavPath);
        submitButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               Log.i("submit","regid: "+regId);
               Log.i("submit","user name: "+userName);
               Log.i("submit","mobile number: "+mobileNumber);
               Log.i("submit","CONTEST_ID: "+preferences.getContestDetails());
               Log.i("submit","rec name: "+recNameEditText.getText().toString());
                RequestTask requestTask = new RequestTask(SubmitContestActivity.this);
                requestTask.setRequestMode(NetworkConstants.RequestModes.POST)
                        .addParam("REG_ID", regId)
                        .addParam("USER_NAME", userName)
                        .addParam("MOBILE",mobileNumber)
                        .addParam("EFFECT_ID",String.valueOf(effectId))
                        .addParam("CONTEST_ID", String.valueOf(1))
                        .addParam("REC_NAME", recNameEditText.getText().toString())
                        .setBody(body)
                        .withProgress(getResources().getString(R.string.submitting_record_msg))
                        .setUrl(ApiUrls.getSubmitContestURL());
                requestTask.setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject response) {
                        try {
                            if (response.getInt("status") == 1) {
                                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestSuccessRecSubmission, null);
                                inputLayout.setVisibility(View.GONE);
                                successLayout.setVisibility(View.VISIBLE);
                                // Kept so the share button can build the recording link.
                                recId = response.getString("recId");
                                preferences.setSubmitRecordingStatusForContest(1);
                            } else{
                                // Unlike submitRecording, this failure dialog only closes and
                                // leaves the form open for another attempt.
                                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestFailRecSubmission, null);
                                AlertDialog.Builder b = new AlertDialog.Builder(SubmitContestActivity.this);
                                b.setTitle("Sorry !");
                                b.setMessage(response.getString("message"));
                                b.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                b.show();
                            }

                        } catch (JSONException e) {
                            // A parse error here is only logged and counted in analytics; no
                            // dialog is shown.
                            e.printStackTrace();
                            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestFailRecSubmission, null);
                        }
                        return false;
                    }
                });
                requestTask.start();
           }
        });
		leaderBoardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SubmitContestActivity.this, LeaderBoardActivity.class);
				startActivity(intent);
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickedShareAfterSubmission, null);

				String contentUrl = "https://share.example/rec/?ID=" + recId;
				shareContestLink(contentUrl);

			}
		});

    }

    /**
     * Posts the WAV bytes with user, effect and recording-name parameters, showing a progress
     * message while it runs. A non-1 status and an unreadable response each show a dialog whose Ok
     * button finishes the activity.
     */
    public void submitRecording(){
        byte[] body = FileUtils.readFileBytes(wavPath);
		RequestTask requestTask = new RequestTask(this);
		requestTask.setRequestMode(NetworkConstants.RequestModes.POST)
				.addParam("REG_ID", regId)
				.addParam("USER_NAME", userName)
				.addParam("MOBILE",mobileNumber)
				.addParam("EFFECT_ID",String.valueOf(effectId))
				.addParam("CONTEST_ID", String.valueOf(1))
				.addParam("REC_NAME", recNameEditText.getText().toString())
				.setBody(body)
				.withProgress(getResources().getString(R.string.submitting_record_msg))
				.setUrl(ApiUrls.getSubmitContestURL());
		requestTask.setListener(new JsonFilter() {
			@Override
			public boolean matches(JSONObject response) {
				try {
					if (response.getInt("status") == 1) {
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestSuccessRecSubmission, null);
						inputLayout.setVisibility(View.GONE);
						successLayout.setVisibility(View.VISIBLE);
						recId = response.getString("recId");
						preferences.setSubmitRecordingStatusForContest(1);
					} else{
						VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestFailRecSubmission, null);
						AlertDialog.Builder b = new AlertDialog.Builder(SubmitContestActivity.this);
						b.setTitle("Sorry !");
						b.setMessage(response.getString("message"));
						b.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								activity.finish();
							}
						});
						b.show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestFailRecSubmission, null);
					// Used when the response could not be read, including a missing message field,
					// so a fixed string resource is shown instead.
					AlertDialog.Builder b = new AlertDialog.Builder(SubmitContestActivity.this);
					b.setTitle("Sorry !");
					b.setMessage(getResources().getString(R.string.submission_fail_msg));
					b.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							activity.finish();
						}
					});
					b.show();
				}
				return false;
			}
		});
		requestTask.start();
    }

    /**
     * Seeds a Random with the current time and adds 10000 to nextInt(20000), giving 10000 to
     * 29999.
     */
    public int generateRecordingId(){
        Random rnd = new Random(System.currentTimeMillis());
        return 10000 + rnd.nextInt(20000);
    }

	/**
	 * Opens an ACTION_SEND chooser carrying the share message built from the URL, with a thumbnail
	 * from the app's internal root directory attached as the stream. From Android N on, the file
	 * goes through the FileProvider authority because plain file URIs cannot be passed to other
	 * apps there; earlier versions use Uri.fromFile.
	 */
	private void shareContestLink(String url) {
		String message = AppUtils.buildShareMessage(url);
		Intent shareIntent = new Intent();
		// The type is image because the attached stream is a JPEG thumbnail; the link travels in
		// the text extra.
		shareIntent.setType("image/*");
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		Uri fileUri = null;
		File shareRecordingThumbnail = new File(FileUtils.getInternalAppRootDir(),
				"share_rec_thumbnail_for_contest.jpg");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			fileUri = FileProvider.getUriForFile(this,
					"com.valnovio.voicefun.fileprovider", shareRecordingThumbnail);
			Log.i("FILE_PROVIDER", fileUri.toString());
		} else {
			fileUri = Uri.fromFile(shareRecordingThumbnail);
		}
		shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		activity.startActivity(Intent.createChooser(shareIntent, "Share recording via:"));
	}
}
