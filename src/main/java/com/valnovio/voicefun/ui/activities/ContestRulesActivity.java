/*
 * Fetches the contest rules from the server and shows each one as a numbered heading with its text
 * below. onCreate wires the back arrow and the OK button to finish. It then starts a GET request
 * with the user's regId and contest id 1. The JSON callback copies the rules array into a list and
 * passes it to showRules, which appends two TextViews per rule to the container.
 */
package com.valnovio.voicefun.ui.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.utils.AppPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContestRulesActivity extends AppCompatActivity {

    LinearLayout rulesContainer;
    ImageView backArrowImageView;
    Button okButton;
    private AppPrefs userSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_rules);
        userSession = AppPrefs.getInstance(this);

        rulesContainer = (LinearLayout) findViewById(R.id.parentLinearLayout);
        backArrowImageView = (ImageView) findViewById(R.id.backArrowImageView);
        okButton = (Button) findViewById(R.id.okButton);

        backArrowImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Declared final so the anonymous filter can add to it. It is filled only inside the
        // callback.
        final ArrayList<String> rules = new ArrayList<String>();

        JsonFilter contestRulesFilter = new JsonFilter() {
            @Override
            public boolean matches(JSONObject jsonObj) {
                JSONArray jsonarray = new JSONArray();
                try {
                    int ack = jsonObj.getInt("status");

                    // Only status 1 adds rule views. Any other value leaves the container with
                    // just its layout content.
                    if (ack == 1) {

                        jsonarray = jsonObj.getJSONArray("rules");

                        for (int i = 0; i < jsonarray.length(); i++) {
                            // Each element is cast to String, so the array is read as plain
                            // strings.
                            rules.add((String) jsonarray.get(i));
                        }
                        showRules(rules);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


                return true;
            }
        };

        RequestTask task = new RequestTask(this);
        // CONTEST_ID is always sent as "1", and REG_ID comes from AppPrefs.
        task.setRequestMode(NetworkConstants.RequestModes.GET).setUrl(ApiUrls.getContestRulesURL()).addParam("REG_ID", userSession.getRegId()).addParam("CONTEST_ID", "1").withProgress("Loading contest rules. Please wait.").setListener(contestRulesFilter).start();
    }

    public void showRules(ArrayList<String> rules) {

        // Example with two rules: "Rule #1:" with no added margin and its text 20 px below it.
        // Then "Rule #2:" 70 px below the first rule's text, and its text 20 px lower again.
        for (int i = 0; i < rules.size(); i++) {
            TextView textView = new TextView(this);
            TextView descTextView = new TextView(this);
            textView.setText("Rule #" + (i + 1) + ":");
            textView.setTextSize(20);
            // The first heading keeps its default layout params. Each later heading is pushed 70
            // px down from the previous rule's text.
            if (i != 0)
                applyTopMargin(textView, 0, 0, 70, 0);

            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColor(R.color.colorBlack));
            textView.setTypeface(null, Typeface.BOLD);

            descTextView.setText(rules.get(i));
            descTextView.setTextSize(15);
            applyTopMargin(descTextView, 0, 0, 20, 0);

            descTextView.setGravity(Gravity.CENTER);
            descTextView.setTextColor(getResources().getColor(R.color.colorBlack));

            rulesContainer.addView(textView);
            rulesContainer.addView(descTextView);
        }
    }

    /**
     * Builds new wrap_content LinearLayout params with the given top margin and zero on every
     * other side, replacing any params the view had.
     */
    public static void applyTopMargin(View v, int left, int right, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, top, 0, 0);
        v.setLayoutParams(params);
    }
}
