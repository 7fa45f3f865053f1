/*
 * Shows a grid of three languages and applies the one the user taps. It also loads a banner ad and
 * shows a notice that can't be cancelled. Fixed parallel arrays give each grid position its
 * colour, picture, label and language code. A tap applies the locale, logs an analytics event for
 * that language and then moves on. When opened with a "settings" extra it restarts the home screen
 * on a cleared task; otherwise it continues to the number entry screen.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.LanguageGridAdapter;
import com.valnovio.voicefun.utils.AnalyticsEvents;

public class LanguageSelectionActivity extends BaseActivity {

    /**
     * Stays -1 until the first tap; afterwards it holds the tapped grid position, which the
     * adapter uses to highlight the selection.
     */
    int selectedPosition = -1;
    LanguageGridAdapter adapter;
    GridView languageGrid;
    boolean fromSettings = false;
    private AdView bannerAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_selection);

        bannerAd = (AdView) findViewById(R.id.bannerAdView);

        // Only whether the "settings" extra is present matters; its value is never read.
        if (getIntent().hasExtra("settings")) {
            fromSettings = true;
        }
        loadBannerAd();
        // These four arrays are matched by index with the grid positions. For example, position 1
        // gives colour "#884a9c", the hindi drawable, the label "Hindi" and the code "hi".
        String[] colors = new String[]{"#3396d2", "#884a9c", "#efc418"};
        int[] pics = new int[]{R.drawable.english, R.drawable.hindi, R.drawable.bengali};
        String[] labels = new String[]{"English", "Hindi", "Bengali"};
        final String[] langs = new String[]{"en", "hi", "bn"};
        languageGrid = (GridView) findViewById(R.id.languageItemGridView);

        adapter = new LanguageGridAdapter(this, colors, pics, labels);

        languageGrid.setAdapter(adapter);
        languageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                selectedPosition = position;
                adapter.setLastSelectedPosition(selectedPosition);
                adapter.notifyDataSetChanged();

                Log.i(VoiceFunApplication.logTag, "Setting locale- " + langs[position]);
                // The locale is applied before either next screen starts, so the screen that opens
                // uses the new language.
                VoiceFunApplication.localeHelper.applyLanguage(LanguageSelectionActivity.this, langs[position]);
                // Exactly one analytics event is logged per tap, since each of the three codes
                // matches a single branch.
                if (langs[position].equals("en")) {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.LanguageCodes.languageEnglish, null);
                } else if (langs[position].equals("hi")) {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.LanguageCodes.languageHindi, null);
                } else if (langs[position].equals("bn")) {
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.LanguageCodes.languageBengali, null);
                }
                if (fromSettings) {
                    Intent intent = new Intent(LanguageSelectionActivity.this, HomeScreenActivity.class);
                    // Clearing the task drops the old stack, so the home screen is rebuilt as the
                    // only activity.
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                } else {
                    // This activity is not finished, so going back from the number screen returns
                    // to the grid.
                    startActivity(new Intent(LanguageSelectionActivity.this, EnterNumberActivity.class));
                }
            }
        });
        // The notice is shown on every onCreate, including after a configuration change recreates
        // the activity.
        showNoticeDialog();
    }

    public void loadBannerAd() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    public void showNoticeDialog() {
        ForegroundColorSpan redColorSpan = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder("Note:");
        // Only the five characters of "Note:" are coloured red, which is the whole title.
        ssBuilder.setSpan(redColorSpan, 0, "Note:".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Voicefun currently works for mobile numbers in India only " +
                "(country code +91) . Please check back in 4 weeks. Thanks! ");
        builder.setTitle(ssBuilder);

        // With cancelling turned off, back presses and outside taps leave the dialog open; only
        // the Ok button dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
