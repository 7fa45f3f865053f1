/*
 * Collects a name and an optional referral code and posts them with the stored registration id. On
 * success it saves the profile and moves on to InitializingActivity. The button first checks the
 * name, then submitProfile builds a POST RequestTask whose listener receives the server's JSON. A
 * status of 1 saves the name and the referral code issued by the server in AppPrefs and closes
 * this screen; any other status shows a red error snackbar. If the task does not start, the
 * keyboard is hidden and a red no-internet snackbar is shown.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.EventNames;

import org.json.JSONException;
import org.json.JSONObject;

public class SetProfileActivity extends BaseActivity {

    EditText nameInput;
    EditText refCodeInput;
    Button nextButton;
    private AppPrefs session;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_profile);
        nameInput = findViewById(R.id.editTextName);
        refCodeInput = findViewById(R.id.editTextRefCode);
        nextButton = findViewById(R.id.buttonNext);
        session = AppPrefs.getInstance(this);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = nameInput.getText().toString();
                final String refCode = refCodeInput.getText().toString();

                // Only an empty string is rejected; a name made only of spaces passes.
                if (name == null || name.length() == 0) {
                    nameInput.setError("Name cannot be left empty!");
                } else {
                    // Any NullPointerException raised while building or starting the request is
                    // reported to the user as the no-internet toast.
                    try {
                        submitProfile(name, refCode);
                    } catch (NullPointerException e) {
                        Toast.makeText(SetProfileActivity.this, R.string.no_internet_msg, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
    }

    private void submitProfile(final String name, String refCode) {
        // The referral code is sent even when it is empty. "VERSION" is always "v2".
        RequestTask requestTask = new RequestTask(this)
                .setUrl(ApiUrls.getNewSetProfileUrl())
                .setRequestMode(NetworkConstants.RequestModes.POST)
                .addParam("REF_CODE", refCode)
                .addParam("NAME", name)
                .addParam("VERSION", "v2")
                .addParam("REG_ID", session.getRegId())
                .withProgress("Setting Profile...")
                .setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject response) {
                        try {
                            if (response.getInt("status") == 1) {
                                Bundle bundle = new Bundle();
                                VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.PROFILE_SET, bundle);
                                session.setUserName(name);
                                // The stored code comes from the response's data object, not from
                                // the input field, so a blank input still leaves a code saved.
                                session.setUserRefCode(response.getJSONObject("data").getString("ref_code"));
                                startActivity(new Intent(SetProfileActivity.this, InitializingActivity.class));
                                // finish takes this screen off the back stack, so Back does not
                                // return to it.
                                finish();
                            } else {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.layoutMain), R.string.http_error_msg, Snackbar.LENGTH_LONG);
                                // The snackbar's own text view is found by id so its text can be
                                // colored red.
                                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                textView.setTextColor(Color.RED);
                                snackbar.show();

                            }
                        } catch (JSONException e) {
                            // A missing status or data field is only logged, and the user sees no
                            // message.
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
        // A false return from start is treated as having no connection.
        if (!requestTask.start()) {
            AppUtils.hideKeyboard(this);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.layoutMain), R.string.no_internet_msg, Snackbar.LENGTH_LONG);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbar.show();
        }

    }
}
