/*
 * Shows a feedback form and, when submit is pressed, posts the typed text as a suggestion to the
 * contact-us endpoint for the user's registration id. When the response has status 1, it thanks
 * the user and sets the host HomeScreenActivity back to the home fragment. Any other status leaves
 * the form as it is.
 */
package com.valnovio.voicefun.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.ui.activities.HomeScreenActivity;
import com.valnovio.voicefun.utils.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends Fragment {
    EditText feedbackInput;
    Button submitButton;
    private AppPrefs prefs;

    public ContactUsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        feedbackInput = (EditText) view.findViewById(R.id.feedback);
        submitButton = (Button) view.findViewById(R.id.btnSubmit);
        prefs = AppPrefs.getInstance(getContext());
        // getBody reads the input at tap time, so the text sent is whatever is typed when submit
        // is pressed.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestTask postFeedback = new RequestTask(getActivity(),
                        new JsonFilter() {
                            @Override
                            public boolean matches(JSONObject response) {
                                try {
                                    if (response.getInt("status") == 1) {
                                        Toast.makeText(getContext(), "Thank You!!", Toast.LENGTH_LONG).show();
                                        ((HomeScreenActivity) getActivity()).showFragment(new HomeScreenFragment(), "Home");
                                    }
                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                                return false;
                            }
                        });
                // The registration id travels in the URL, not in the body built by getBody.
                postFeedback.withProgress("Uploading...")
                        .setUrl(ApiUrls.getContactUsUrl(prefs.getRegId()))
                        .setBodyText(getBody())
                        .setRequestMode(NetworkConstants.RequestModes.POST);
                postFeedback.start();
            }
        });
        return view;
    }

    /**
     * Builds the JSON body from an empty email, the stored mobile number, the typed feedback and
     * fixed feedbackType and productId values.
     */
    private String getBody() {
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("email", "");
            requestObject.put("mobileNumber", prefs.getUserMobileNumber());
            requestObject.put("feedbackText", feedbackInput.getEditableText().toString());
            requestObject.put("feedbackType", "suggestion");
            requestObject.put("productId", "voiceFun");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestObject.toString();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Reports this screen to analytics on every resume, so each return to the form is counted
        // again.
        VoiceFunApplication.analytics.setCurrentScreen(getActivity(), "ContactUsFragment", "ContactUsFragment");
    }
}
