/*
 * Runs once at startup to bring local state up to date and then hands off to the home screen.
 * onCreate reads the stored credentials, starts the effects catalogue download, and, if the
 * profile is not yet synced, posts the profile. It then sets up and registers the SIP account and
 * opens HomeScreenActivity before finishing itself. The effects download is two-level: one request
 * lists the categories, and each category then triggers its own items request. The preferences
 * instance is shared by all of these callbacks, and the catalogue is saved only after every
 * category's items have been added.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.models.EffectsItem;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.SipAccountManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitializingActivity extends BaseActivity {


    AppPrefs preferences;

    public ArrayList<EffectsItem> effects;
    private boolean visible = true;
    /**
     * Filled from preferences in onCreate; the SIP account below reads preferences again rather
     * than using these copies.
     */
    public String userMobileNumber = "";
    public String password = "";
    private String logTag = "INIT_LOG_SIP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initializing);
        preferences = AppPrefs.getInstance(this);
        userMobileNumber = preferences.getUserMobileNumber();
        password = preferences.getPassword();

        // Stays empty if the package lookup fails, so the sync payload then carries an empty
        // "version".
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        getEffects();

        // The profile POST is sent on each launch until a response with ack == 1 sets the synced
        // flag. A failed request or a different ack means it is tried again next time.
        if (!preferences.isProfileSynced()) {
            new RequestTask(this).setRequestMode(NetworkConstants.RequestModes.POST)
                    .setUrl(ApiUrls.getNewSetProfileUrl())
                    .addParam("REG_ID", preferences.getRegId())
                    .setBodyText(buildSyncPayload(versionName))
                    .setListener(new JsonFilter() {
                        @Override
                        public boolean matches(JSONObject response) {

                            try {
                                if (response.getInt("ack") == 1)
                                    preferences.setKeyProfileSynced(true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    }).start();
        }
        // The account must be initialised before it is registered, so these two calls must stay in
        // this order.
        SipAccountManager accountManager = new SipAccountManager(preferences.getUserMobileNumber(), preferences.getPassword(),
                VoiceFunApplication.appContext);
        accountManager.initPjsip();
        accountManager.registerAccount();

        // The home screen shows its popup once for each session start.
        VoiceFunApplication.showSessionPopup = true;
        // The home screen is opened right after the requests are started; this method does not
        // wait for their listeners.
        Intent home_screen_activity = new Intent(this, HomeScreenActivity.class);
        startActivity(home_screen_activity);
        finish();
    }


    /**
     * Fetches the effect categories and then, for each category, fetches its effects, building the
     * effects list as responses come in. A response stores the catalogue and its version only when
     * the server version is newer than the stored one. For example, stored 3 and server 4 triggers
     * the downloads, while server 3 skips them.
     */
    private void getEffects() {
        new RequestTask(this)
                .setListener(new JsonFilter() {
                    @Override
                    public boolean matches(final JSONObject response) {

                        try {
                            if (effects == null)
                                effects = new ArrayList<>();
                            // The "None" entry (id 0, one effect "None" with id "000", a null URL
                            // and parameter 1.0f) is added before the status check, so it is in
                            // the list even when nothing else is fetched.
                            effects.add(new EffectsItem("None", 0, new String[]{"None"}, new String[]{"000"}, new String[]{null}, new Float[]{1.0f}));
                            if (response.getInt("status") == 1 && response.getInt("version") > preferences.getEffectsVersion()) {
                                final JSONArray categories = response.getJSONArray("categories");
                                for (int c_count = 0; c_count < categories.length(); c_count++) {
                                    final JSONObject category = categories.getJSONObject(c_count);
                                    final String category_name = category.getString("name");
                                    // The numeric c_id is turned into a string for the icon URL
                                    // and the CID request parameter. It is parsed back to an int
                                    // when the category item is built.
                                    final String category_id = "" + category.getInt("c_id");
                                    // The URL is left ending in an empty TYPE parameter and handed
                                    // to downloadIconPair along with the category id.
                                    String imageURL = ApiUrls.getEffectCategoryIconURL() + "?REG_ID=" + preferences.getRegId() + "&CID=" + category_id + "&TYPE=";
                                    FileUtils.downloadIconPair(InitializingActivity.this, imageURL, category_id);

                                    RequestTask task = new RequestTask(InitializingActivity.this, new JsonFilter() {
                                        @Override
                                        public boolean matches(JSONObject itemsResponse) {

                                            try {
                                                JSONArray effectArray = itemsResponse.getJSONArray("data");
                                                // Four parallel arrays share one index per effect,
                                                // so effect i's id, name, URL and parameter sit at
                                                // the same position in each.
                                                String[] effect_ids = new String[effectArray.length()];
                                                String[] effect_names = new String[effectArray.length()];
                                                String[] effect_urls = new String[effectArray.length()];
                                                Float[] params = new Float[effectArray.length()];

                                                for (int i_count = 0; i_count < effectArray.length(); i_count++) {
                                                    JSONObject effect_item = effectArray.getJSONObject(i_count);
                                                    // wav_file_url is taken as a path relative to
                                                    // ApiUrls.demoBaseUrl.
                                                    String url = ApiUrls.demoBaseUrl + effect_item.getString("wav_file_url");
                                                    String effect_id = effect_item.getString("e_id");
                                                    String effect_name = effect_item.getString("name");
                                                    // The JSON double is narrowed to float, so a value
                                                    // such as 0.75 is kept exactly while long decimals
                                                    // lose precision.
                                                    Float param = (float) effect_item.getDouble("params");    //param value will be float

                                                    effect_ids[i_count] = effect_id;
                                                    effect_names[i_count] = effect_name;
                                                    effect_urls[i_count] = url;
                                                    params[i_count] = param;
                                                    Log.i("_LOG_", url);

                                                }

                                                // Each category becomes one EffectsItem. Its numeric
                                                // id comes from the same c_id read above.
                                                EffectsItem type = new EffectsItem(category_name, Integer.parseInt(category_id), effect_names, effect_ids, effect_urls, params);
                                                effects.add(type);
                                                // the list also holds the leading "None" item
                                                if (effects.size() == categories.length() + 1) {
                                                    // The size check means saving happens only once,
                                                    // after every category has been added. With 3
                                                    // categories the list must reach 4 entries, counting
                                                    // "None". If any items response throws JSONException
                                                    // before its add, the list never reaches that size
                                                    // and nothing is saved.
                                                    preferences.setEffects(effects);
                                                    preferences.setEffectsVersion(response.getInt("version"));
                                                }

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            return false;
                                        }
                                    });
                                    task.setRequestMode(NetworkConstants.RequestModes.GET)
                                            .setUrl(ApiUrls.getEffectsCategoryItemsURL())
                                            .addParam("REG_ID", preferences.getRegId())
                                            .addParam("CID", category_id);
                                    task.start();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                }).setRequestMode(NetworkConstants.RequestModes.GET)
                .setUrl(ApiUrls.getEffectCategoryURL())
                .addParam("REG_ID", preferences.getRegId())
                .start();
    }

    /**
     * Constructs JSONString from given parameters.
     *
     * @param appVersion : Application Version Name
     * @return : JSONString
     */
    public String buildSyncPayload(final String appVersion) {
        JSONObject obj = new JSONObject();
        try {

            obj.put("name", preferences.getUserName());
            obj.put("dob", preferences.getUserDOB());
            obj.put("gender", preferences.getUserGender());
            obj.put("status", preferences.getUserStatus());
            obj.put("version", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // org.json writes "/" as "\/". This replace turns it back, so a value like "a/b" is sent
        // as "a/b" rather than "a\/b".
        return obj.toString().replace("\\/", "/");
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        Log.i(logTag, "Screen Visible");
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        Log.i(logTag, "Screen inVisible");
    }


}
