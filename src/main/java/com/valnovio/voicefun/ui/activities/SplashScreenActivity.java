/*
 * Shows the splash layout and, in onCreate, starts a contact sync, uploads the push token when a
 * logged-in user's token is not yet marked synced, fetches contest and pop-up banner state, and
 * seeds the stored effects list from a bundled JSON asset if none is stored. Each onResume marks
 * the screen resumed. For a logged-in user it also sets the analytics identity and fetches effect
 * categories, then posts a delayed launch of the next screen. The isResumed flag, cleared in
 * onPause, gates that launch. Server responses are written into AppPrefs.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.models.EffectsItem;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.ContactSyncTask;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

	/**
	 * Delay before the next screen starts. launchActivityDelayed multiplies it by 1000 to get
	 * milliseconds, so 1 gives 1000 ms.
	 */
	private int splashDelaySeconds = 1;
	/**
	 * Set in onResume and cleared in onPause; the delayed launch runnable checks it so a paused
	 * splash does not start the next activity.
	 */
	private boolean isResumed = false;
	private AppPrefs preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		preferences = AppPrefs.getInstance(this);
		new ContactSyncTask(this).execute();
		// Firebase token sync request.
		if (preferences.isLoggedIn() && !preferences.isTokenSynced()) {
			// The token can be null if it is not yet available; then no request is sent and the
			// synced flag stays false, so a later onCreate tries again.
			String token = FirebaseInstanceId.getInstance().getToken();
			Log.i("Token", "SplashScreenActivity : " + token);
			if (token != null) {
				try {
					RequestTask requestTask = new RequestTask(this, new JsonFilter() {
						@Override
						public boolean matches(JSONObject response) {
							Log.i("SYNC_LOG_FCM", response.toString());
							try {
								if (response.getInt("status") == 1) {
									Log.i("Token", "SplashScreenActivity synced");
									// Only status 1 marks the token synced; any other status or a
									// parse error leaves it unset, so the upload repeats on a
									// later launch.
									preferences.setKeyTokenSynced(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return false;
						}
					});
					requestTask.
							setRequestMode(NetworkConstants.RequestModes.POST).
							setBodyText(new JSONObject().put("token", token).toString())
							.setUrl(ApiUrls.getSetFcmTokenUrl(preferences.getRegId()))
							.start();
				} catch (JSONException e) {
					// Only JSONObject.put can throw here, and in that case the request is never
					// started.
					e.printStackTrace();
				}
			}
		}
		if (preferences.isLoggedIn()) {
			String token = FirebaseInstanceId.getInstance().getToken();
			if (token != null)
				Log.i("SYNC_LOG_FCM", token);
		}

		checkContest();
		checkPopUpBanner();
		// Writes the asset list only when nothing is stored yet, so effects already saved from the
		// server are not overwritten.
		loadEffectsFromAssets();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		if (!preferences.isLoggedIn())
			launchActivityDelayed(LanguageSelectionActivity.class);
		else {
			// The analytics user id is set on every resume of a logged-in user, before the effects
			// fetch starts.
			VoiceFunApplication.analytics.setUserId(preferences.getRegId());
			getEffects();
			if (preferences.getUserName() != null)
				VoiceFunApplication.analytics.setUserProperty("name", preferences.getUserName());
			if (!preferences.isProfileSet())
				launchActivityDelayed(InitializingActivity.class);
			else
				launchActivityDelayed(InitializingActivity.class);
		}
	}

	/**
	 * Filled by getEffects responses and kept across resumes. Each category-list response adds a
	 * "None" entry, and each category's items response adds one item.
	 */
	public ArrayList<EffectsItem> effects;

	/**
	 * Two-stage fetch: the category list request first, then one items request per category, each
	 * started from inside the list response handler.
	 */
	private void getEffects() {
		new RequestTask(this)
				.setListener(new JsonFilter() {
					@Override
					public boolean matches(JSONObject response) {
						try {
							// The list is created on first use only. When the list is new, the
							// "None" entry lands at index 0 with id "000", no audio URL and
							// parameter 1.
							if (effects == null)
								effects = new ArrayList<>();
							// Default entry for "no effect".
							effects.add(new EffectsItem("None", 0, new String[]{"None"}, new String[]{"000"}, new String[]{null}, new Float[]{1f}));
							if (response.getInt("status") == 1) {
								// Categories are fetched only when the server version is higher:
								// stored 3 and server 4 downloads them, while 4 and 4 adds nothing
								// beyond the "None" entry.
								if (response.getInt("version") > preferences.getEffectsVersion()) {
									JSONArray categories = response.getJSONArray("categories");
									for (int j = 0; j < categories.length(); j++) {
										JSONObject categoryObject = categories.getJSONObject(j);
										final String categoryName = categoryObject.getString("name");
										// The id is made a string for the URL and the icon key,
										// and parsed back to int when the item is built.
										final String categoryId = "" + categoryObject.getInt("c_id");
										// TYPE is left without a value in this prefix, which is
										// passed with the category id to downloadIconPair.
										String url = ApiUrls.getEffectCategoryIconURL()
												+ "?REG_ID=" + preferences.getRegId()
												+ "&CID=" + categoryId
												+ "&TYPE=";
										FileUtils.downloadIconPair(SplashScreenActivity.this, url, categoryId);

										RequestTask requestTask = new RequestTask(SplashScreenActivity.this, new JsonFilter() {
											@Override
											public boolean matches(JSONObject itemsResponse) {
												try {
													JSONArray effectArray = itemsResponse.getJSONArray("data");
													// Parallel arrays indexed by effect position: index
													// i of each holds the same effect's id, name, audio
													// URL and parameter.
													String[] ids = new String[effectArray.length()];
													String[] names = new String[effectArray.length()];
													String[] url = new String[effectArray.length()];
													Float[] parameters = new Float[effectArray.length()];
													for (int i = 0; i < effectArray.length(); i++) {
														JSONObject effectObject = effectArray.getJSONObject(i);
														// The server sends a path that is appended to
														// demoBaseUrl.
														String effectURL = ApiUrls.demoBaseUrl + effectObject.getString("wav_file_url");
														String id = effectObject.getString("e_id");
														String name = effectObject.getString("name");
														Float param = (float) effectObject.getDouble("params");
														ids[i] = id;
														names[i] = name;
														url[i] = effectURL;
														parameters[i] = param;
														Log.i("_LOG_", effectURL);
													}
													EffectsItem item = new EffectsItem(categoryName, Integer.parseInt(categoryId), names, ids, url, parameters);
													effects.add(item);
													// Persists the list and the server version once every
													// category's items have arrived. Item responses
													// arrive in any order, each adding one item, and the
													// list also holds the "None" entry added above.
													if (effects.size() == categories.length() + 1) {
														preferences.setEffects(effects);
														// The version comes from the outer category response
														// captured by this handler, so the saved version
														// matches the list that produced the items.
														preferences.setEffectsVersion(response.getInt("version"));
													}

												} catch (JSONException e) {
													e.printStackTrace();
												}
												return false;
											}
										});
										requestTask.setRequestMode(NetworkConstants.RequestModes.GET)
												.setUrl(ApiUrls.getEffectsCategoryItemsURL())
												.addParam("REG_ID", preferences.getRegId())
												.addParam("CID", categoryId);
										requestTask.start();


									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						return false;
					}
				})
				.setRequestMode(NetworkConstants.RequestModes.GET)
				.setUrl(ApiUrls.getEffectCategoryURL())
				.addParam("REG_ID", preferences.getRegId())

				.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResumed = false;
	}

	/**
	 * Posts to a Handler created on the main thread. After splashDelaySeconds the runnable starts
	 * the activity only if isResumed is still true.
	 */
	private void launchActivityDelayed(final Class activityClass) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isResumed)
					startActivity(new Intent(SplashScreenActivity.this, activityClass));
			}
		}, splashDelaySeconds * 1000);
	}

	/**
	 * Reads effects.json from assets as UTF-8 and parses it with Gson into a list of EffectsItem.
	 * An IOException is caught with no action, which leaves the stored list null.
	 */
	private void loadEffectsFromAssets() {
		if (preferences.getEffects() == null) {
			try {
				InputStream is = getAssets().open("effects.json");
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				String json = new String(buffer, "UTF-8");
				Gson gson = new Gson();
				ArrayList<EffectsItem> response = gson.fromJson(json, new TypeToken<List<EffectsItem>>() {
				}.getType());
				preferences.setEffects(response);
			} catch (
					IOException e
					)

			{

			}
		}
	}

	/**
	 * On status 1, stores contest status 1 and the details JSON, and saves the banner keyed by
	 * contestId; any other status stores 0. A parse error before the status is read leaves the
	 * stored status unchanged.
	 */
	public void checkContest() {
		Log.i("getContestDetails", "Checking for contest.");
		RequestTask requestTask = new RequestTask(this);
		requestTask.setRequestMode(NetworkConstants.RequestModes.GET).setUrl(ApiUrls.getContestDetailsURL());
		requestTask.setListener(new JsonFilter() {
			@Override
			public boolean matches(JSONObject response) {
				try {
					if (response.getInt("status") == 1) {
						preferences.setContestStatus(1);
						JSONObject contestDetails = response.getJSONObject("details");
						preferences.setContestDetails(contestDetails.toString());
						// The returned flag only decides which message is logged.
						boolean isNewBanner = FileUtils.saveContestBanner(contestDetails.getInt("contestId"), contestDetails.getString("image"));
						if (isNewBanner == true) {
							Log.i("getContestDetails", "Image saved. old = new");
						} else {
							Log.i("getContestDetails", "Image not saved. old = new");
						}
					} else {
						preferences.setContestStatus(0);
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
	 * Sends the stored banner version and, on status 1, downloads a new image only when the server
	 * Version is higher. The file is named after that version, so version 7 gives
	 * popUpBanner_7.jpg.
	 */
	public void checkPopUpBanner() {
		RequestTask requestTask = new RequestTask(this);

		requestTask.setRequestMode(NetworkConstants.RequestModes.GET).
				addParam("REG_ID", "vfn12345").
				addParam("POPUP_BANNER_VERSION", String.valueOf(preferences.getPopUpBannerVersion()))
				.setUrl(ApiUrls.getBannersUpdateURL());

		requestTask.setListener(new JsonFilter() {
			@Override
			public boolean matches(JSONObject response) {
				try {
					if (response.getInt("status") == 1) {
						JSONObject banner = response.getJSONObject("popup_banner");
						if (preferences.getPopUpBannerVersion() < banner.getInt("Version")) {
							// The new version is stored before the image is saved.
							preferences.setPopUpBannerVersion(banner.getInt("Version"));
							String bannerImageName = "popUpBanner_" + banner.getInt("Version") + ".jpg";
							FileUtils.saveBannerImage(bannerImageName, banner.getString("Banner_Image"));
							preferences.setPopUpBannerImageName(bannerImageName);
						}
						// Stored on every status-1 response, even when the version is unchanged.
						preferences.setPopUpBannerIsEnabled(banner.getInt("Enabled"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		requestTask.start();

	}

	///// check for app update /////////////
	int updateRequestCode = 5;
	String updateLogTag = "version update";

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results for request code 5 are handled, and a non-OK result is only logged.
		if (requestCode == updateRequestCode) {
			if (resultCode != RESULT_OK) {
				Log.i(updateLogTag, "Update flow failed! Result code: " + resultCode);
			}
		}
	}
}
