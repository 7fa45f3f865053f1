/*
 * Runs the app's main screen: a navigation drawer whose header is filled from stored user
 * preferences and holds a banner ad, a frame whose fragment is swapped from the drawer, and popup
 * banner dialogs. When the screen is created it also starts two background syncs, one for
 * categories and one for library images. Each sync sends the version number stored in AppPrefs and
 * parses the reply inside a JsonFilter callback. The callback saves the new version, writes the
 * results through MainDatabaseHelper and starts file downloads whose own callbacks update the
 * database later. The user profile is fetched again on every resume, and isHomeShown lets the back
 * button return to the home fragment before it leaves the screen.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.models.ImageItem;
import com.valnovio.voicefun.models.SoundEffect;
import com.valnovio.voicefun.ui.fragments.ContactUsFragment;
import com.valnovio.voicefun.ui.fragments.HomeScreenFragment;
import com.valnovio.voicefun.ui.fragments.ProfileFragment;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Kept as a field so that onBackPressed can mark the home item as checked again after it
     * returns to the home fragment.
     */
    private NavigationView navigationView;
    /**
     * First header view of the drawer; it holds the name, mobile number, email and profile picture
     * views and also the banner ad view.
     */
    private View navHeaderView;
    private AdView bannerAdView;
    /**
     * Starts as true because setupHomeFragment places a HomeScreenFragment first. showFragment
     * updates it and onBackPressed reads it.
     */
    private boolean isHomeShown = true;
    private FragmentManager fragmentManager;
    /**
     * Replaced by a fresh transaction in setupHomeFragment and on every showFragment call, because
     * a committed transaction cannot be used a second time.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * Holds only the first home fragment. Home fragments created later by showFragment are not
     * stored here.
     */
    private HomeScreenFragment homeFragment;
    private MainDatabaseHelper databaseHelper;
    /**
     * Assigned in onCreate before the header is filled or any sync starts, and all of these read
     * it.
     */
    AppPrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        VoiceFunApplication.logLocales(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is cleared before the toolbar becomes the action bar, so no title text appears
        // beside the drawer toggle.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

         DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer,
                toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toggle icon to the drawer's current open or closed state after the listener
        // is attached.
        toggle.syncState();

        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestOpenAppMainScreen,null);

        // Both prefs and the database helper must exist before the header is filled and before the
        // sync requests below, whose callbacks use them.
        prefs = AppPrefs.getInstance(this);
        databaseHelper = new MainDatabaseHelper(this);
         navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        navHeaderView = navigationView.getHeaderView(0);
        ((TextView) navHeaderView.findViewById(R.id.textViewName)).setText(prefs.getUserName());

        // The country code is shown as a prefix only when it is non-null and non-empty. For
        // example, code "+1" and number "5550100" display as "+1 - 5550100", while an empty code
        // shows "5550100" alone.
        if (prefs.getCountryCode() != null && (prefs.getCountryCode().length() != 0)){
            ((TextView) navHeaderView.findViewById(R.id.textViewMobileNo)).setText(prefs.getCountryCode() + " - " + prefs.getUserMobileNumber());
        }
        else {
            ((TextView) navHeaderView.findViewById(R.id.textViewMobileNo)).setText(prefs.getUserMobileNumber());
        }
        ((TextView) navHeaderView.findViewById(R.id.textViewEmailId)).setText("");


        // The picture is decoded only when the file exists. Otherwise the header keeps the image
        // set by its layout.
        String filePath = FileUtils.getUserProfilePicPath();
        File imgFile = new File(filePath);
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(filePath);
            ImageView profilePic = (ImageView) navHeaderView.findViewById(R.id.imageView);
            profilePic.setImageBitmap(myBitmap);
        }
        // The home fragment is committed first, bundled assets are copied to storage, and then the
        // library and category syncs start without waiting for each other. The ad view is looked
        // up before initAds because initAds loads an ad into it.
        setupHomeFragment();
        FileUtils.copyAssetsToStorage(this);
        checkForNewLibraryImages();
        checkForNewCategories();
        bannerAdView = (AdView) navHeaderView.findViewById(R.id.bannerAdView);
        initAds();
        showContestBanner();
    }

    /**
     * Initializes the Mobile Ads SDK with the app id and loads a default ad request into the
     * drawer banner. It needs bannerAdView to be set first, which onCreate does just before
     * calling it.
     */
    public void initAds() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here. It reopens LanguageSelectionActivity with the
        // "settings" extra set to true, and every other item goes to the superclass.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent i = new Intent(this, LanguageSelectionActivity.class);
                i.putExtra("settings", true);
                startActivity(i);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
    /**
     * Requests the category summary by GET with the stored category version, registration id and
     * language. On status 1 it stores the returned version and builds a Greeting for each
     * category, holding its icon path, image items and sound effects. All categories are then
     * saved with a single saveCategories call. Only the first image and the first song of each
     * category are downloaded here, and each is saved separately when its download reports
     * success.
     */
    private void checkForNewCategories() {
        Log.i(VoiceFunApplication.logTag, "checkForNewCategories invoked");
        Log.i(VoiceFunApplication.logTag, "Selected Language is :" + prefs.getLanguageLocale());
        String version = String.valueOf(prefs.getCategoryVersion());
        // Version 1 is requested as 0
        if (version.equals("1")) {
            version = "0";
        }
        RequestTask task = new RequestTask(this);
        task.setRequestMode(NetworkConstants.RequestModes.GET)
                .addParam("VERSION", version)
                .addParam("REG_ID", prefs.getRegId())
                .addParam("LANG", prefs.getLanguageLocale())
                .setUrl(ApiUrls.getCategorySummaryURL());
        task.setListener(new JsonFilter() {
            @Override
            public boolean matches(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("status") == 1) {
                        JSONArray categories = jsonObject.getJSONArray("categories");
                        ArrayList<Greeting> greetings = new ArrayList<>();
                        int version = jsonObject.getInt("version");
                        // The version is stored before the categories are parsed. A JSONException
                        // later in the loop therefore leaves the new version saved while
                        // saveCategories is skipped.
                        prefs.setCategoryVersion(version);
                        for (int i = 0; i < categories.length(); i++) {
                            JSONObject jsonObject1 = categories.getJSONObject(i);
                            final String categoryName = jsonObject1.getString("name");
                            final int categoryId = jsonObject1.getInt("id");
                            final int categoryRank = jsonObject1.getInt("rank");
                            final int categoryStatus = jsonObject1.getInt("enabled");

                            String icon = jsonObject1.getString("icon");

                            // The icon path is set only when saveCategoryIcon returns true.
                            // Otherwise the Greeting keeps a null icon path.
                            String iconPath = FileUtils.saveCategoryIcon(categoryId, icon) ?
                                    FileUtils.getCategoryIconPath(categoryId) : null;

                            String enabledUntilStr = jsonObject1.getString("enabled_until");
                            Greeting greeting =
                                    new Greeting(categoryId, categoryName, categoryRank, categoryStatus);
                            greeting.setEnabledUntilStrFromResponse(enabledUntilStr);
                            greeting.setIconPath(iconPath);

                            final ArrayList<ImageItem> imageItems = new ArrayList<>();
                            final ArrayList<SoundEffect> soundEffects = new ArrayList<>();

                            final JSONArray imagesArray = jsonObject1.getJSONArray("images");
                            final JSONArray songsArray = jsonObject1.getJSONArray("songs");

                            for (int j = 0; j < imagesArray.length(); j++) {
                                JSONObject jsonObject2     = imagesArray.getJSONObject(j);
                                final ImageItem imageItem = new ImageItem();

                                imageItem.setCategoryId(categoryId);
                                imageItem.setEnabled(jsonObject2.getInt("enabled"));
                                imageItem.setRank(jsonObject2.getInt("rank"));
                                imageItem.setId(jsonObject2.getInt("id"));

                                // The thumbnail path is set only when the thumbnail was saved.
                                // Otherwise it is null.
                                String thumbnailPath = FileUtils.saveThumbnail(imageItem.getId(),
                                        imageItem.getCategoryId(), jsonObject2.getString("thumbnail")) ?
                                        FileUtils.getThumbnailPath(imageItem.getId(), imageItem.getCategoryId())
                                        : null;
                                imageItem.setThumbnailPath(thumbnailPath);

                                // Only the item at index 0 of the images array gets its full image
                                // downloaded. The others carry just their thumbnail.
                                if (j == 0) {
                                    final File file =
                                            new File(FileUtils.getImagePath
                                                    (imageItem.getId(), imageItem.getCategoryId()));
                                    String imageUrl = ApiUrls.getCategoryImageUrl
                                            (prefs.getRegId(), imageItem.getId());

                                    // The download runs on its own. Its callback may fire after
                                    // saveCategories has run for the whole list, and then it saves
                                    // this one image again with its file path.
                                    FileUtils.DownloadTask downloadTask =
                                            new FileUtils.DownloadTask(HomeScreenActivity.this,
                                                    false, imageUrl, file, new JsonFilter() {
                                                @Override
                                                public boolean matches(JSONObject jsonObject1) {
                                                    try {
                                                        if (jsonObject1.getBoolean("status")) {
                                                            // The image path is set only when the download
                                                            // callback reports status true, so a failed download
                                                            // stores nothing for this image.
                                                            imageItem.setImagePath(file.getAbsolutePath());
                                                            databaseHelper.saveCategoryImage(imageItem, null);
                                                        }
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                    return false;
                                                }
                                            });
                                    downloadTask.execute();
                                }
                                imageItems.add(imageItem);
                            }

                            for (int k = 0; k < songsArray.length(); k++) {
                                JSONObject soundsObj = songsArray.getJSONObject(k);
                                final SoundEffect sound = new SoundEffect();

                                sound.setCategoryId(categoryId);
                                sound.setEnabled(soundsObj.getInt("enabled"));
                                sound.setRank(soundsObj.getInt("rank"));
                                sound.setId(soundsObj.getInt("id"));
                                sound.setName(soundsObj.getString("name"));

                                //Download the first song of the category
                                if (k == 0) {
                                    // The first song is saved at the path built from its id and
                                    // category id, and its file path and database row are set only
                                    // when the download reports success.
                                    final File file = new File(FileUtils.getSongPath(
                                            sound.getId(), sound.getCategoryId()));
                                    String audioUrl = ApiUrls.getCategorySongUrl
                                            (prefs.getRegId(), sound.getId());

                                    FileUtils.DownloadTask downloadTask = new
                                            FileUtils.DownloadTask(HomeScreenActivity.this,
                                            false, audioUrl, file, new JsonFilter() {
                                        @Override
                                        public boolean matches(JSONObject jsonObject) {
                                            try {
                                                if (jsonObject.getBoolean("status")) {
                                                    sound.setAudioPath(file.getAbsolutePath());
                                                    databaseHelper.saveCategoryAudio(sound, null);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            return false;
                                        }
                                    });
                                    downloadTask.execute();
                                }
                                soundEffects.add(sound);
                            }
                            // The item lists are attached after both loops, so each Greeting
                            // passed to saveCategories has every image and song from the response.
                            // Only the download paths are filled in later.
                            greeting.setImages(imageItems);
                            greeting.setAudios(soundEffects);
                            greetings.add(greeting);
                        }
                        // Receives the whole list once. An empty categories array passes an empty
                        // list.
                        databaseHelper.saveCategories(greetings);
                    }
                    // Logs the reply for every status, not only 1. toString(2) can itself throw
                    // JSONException, which the catch below handles.
                    Log.i(VoiceFunApplication.logTag, jsonObject.toString(2));
                } catch (JSONException e) {
                    Log.i(VoiceFunApplication.logTag, "NOT A JSON: ERROR:- " + e.getMessage());
                    e.printStackTrace();
                }
                return false;
            }
        });
        task.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session popup is shown at most once while the application-wide flag is true, because
        // the flag is cleared right after showing. The profile fetch below runs on every resume.
        if (VoiceFunApplication.showSessionPopup){
            final Dialog dialog = new Dialog(HomeScreenActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.banner_dialog);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dialog.findViewById(R.id.imageViewDismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.imageViewPopUpBanner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No category is stored yet while the first sync is pending.
                    ArrayList<Greeting> categories = databaseHelper.getCategories(true);
                    // get(0) is called only when the list is non-empty, so the null case covers
                    // the empty list.
                    Greeting greet = categories.isEmpty() ? null : categories.get(0);
                    dialog.cancel();
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickPopupBanner,null);
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestPopupBannerClicked,null);
                    // Clicking the banner cancels the dialog, logs two analytics events and opens
                    // FunCallActivity.
                    Intent intent = new Intent(HomeScreenActivity.this,FunCallActivity.class);
                    startActivity(intent);
                }
            });
            // Counts down 7000 ms in 1000 ms steps. Each tick shows whole seconds by truncation,
            // so 5400 ms left shows "Closes in 5 seconds", and at the end the dialog is cancelled.
            new CountDownTimer(7000, 1000) {

                public void onTick(long millisUntilFinished) {
                    int seconds = (int) (millisUntilFinished / 1000);
                    ((TextView) dialog.findViewById(R.id.textViewTimer)).setText("Closes in " + seconds + " seconds");
                }

                public void onFinish() {
                    dialog.cancel();
                }
            }.start();
            dialog.show();
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestPopupBannerShown,null);
            // Cleared only after the dialog is shown, so later resumes in the same process skip
            // the popup.
            VoiceFunApplication.showSessionPopup = false;
        }
        fetchUserProfile();
    }


    /**
     * Called once from onCreate. The dialog appears only when the stored flag equals 1, and its
     * image is loaded from the banner file named in prefs. Drawable.createFromPath returns null
     * when the file cannot be decoded, which leaves the image view empty. A click opens
     * ContestHomeScreenActivity with isComingFromContest set to 1.
     */
    private void showContestBanner() {
        if (prefs.getPopUpBannerIsEnabled() == 1) {
            final Dialog dialog = new Dialog(HomeScreenActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.banner_dialog);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            dialog.findViewById(R.id.imageViewDismiss).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            Drawable image = Drawable.createFromPath(FileUtils.getBannerImagePath(prefs.getPopUpBannerImageName()));
            ((ImageView) dialog.findViewById(R.id.imageViewPopUpBanner)).setImageDrawable(image);
            dialog.findViewById(R.id.imageViewPopUpBanner).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickPopupBanner,null);
                    Intent intent = new Intent(HomeScreenActivity.this,ContestHomeScreenActivity.class);
                    intent.putExtra("isComingFromContest",1);
                    startActivity(intent);
                }
            });
            dialog.show();
        }
    }


    /**
     * Fetches the profile by GET using the registration id. On ack 1 it copies gender, date of
     * birth, status and credits into prefs, and copies the name only when it is non-empty, so an
     * empty name never overwrites the stored one. Ack -1 shows a toast, and any other ack value is
     * ignored.
     */
    private void fetchUserProfile() {
        RequestTask task = new RequestTask(HomeScreenActivity.this, new JsonFilter() {
            @Override
            public boolean matches(JSONObject jsonObject) {
                try {
                    if(jsonObject.getInt("ack") == 1){
                        Log.i("Get Profile","profile done");
                        if (jsonObject.getString("name").length() != 0)
                            prefs.setUserName(jsonObject.getString("name"));
                        prefs.setUserGender(jsonObject.getString("gender"));
                        prefs.setUserDOB(jsonObject.getString("dob"));
                        prefs.setUserStatus(jsonObject.getString("status"));
                        prefs.setUserCredits(jsonObject.getInt("credits"));

                    }
                    else if(jsonObject.getInt("ack") == -1){
                        Toast.makeText(HomeScreenActivity.this,"Profile not updated", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        // Here the listener is given through the constructor, while the other requests attach it
        // with setListener, and the request is built and started in one chain.
        task.setRequestMode(NetworkConstants.RequestModes.GET).setUrl(ApiUrls.getProfileUrl(prefs.getRegId())).start();
    }

    /**
     * Posts the stored library version and registration id. On status 1 it stores current_version
     * and parses each entry into an ImageEntry with the category id as a string. It then splits
     * the entries into those already stored and those not yet stored and passes both lists to
     * syncLibraryImages.
     */
    private void checkForNewLibraryImages() {
        Log.i(VoiceFunApplication.logTag, "checkForNewLibraryImages invoked");
        RequestTask task = new RequestTask(this, new JsonFilter() {
            @Override
            public boolean matches(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                        JSONArray jsonArray = jsonObject1.getJSONArray("images");
                        int version_id = jsonObject1.getInt("current_version");
                        prefs.setLibraryImagesVersion(version_id);

                        final ArrayList<ImageEntry> newItems = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject imageItem = jsonArray.getJSONObject(i);
                            ImageEntry item = new ImageEntry();
                            // The numeric cid is converted to a string because the entry keeps its
                            // category id as text.
                            item.setImageCategoryId(String.valueOf(imageItem.getInt("cid")));
                            item.setImageId(imageItem.getInt("id"));
                            item.setVersion(imageItem.getInt("version"));
                            item.setImageStatus(imageItem.getInt("status"));

                            newItems.add(item);
                        }

                        // The whole fetched list goes into the lookup. Only the entries it returns
                        // are treated as already known, re-synced with the server's version and
                        // status, and left out of unstoredItems.
                        final ArrayList<ImageEntry> existingItems = databaseHelper.getLibraryImagesByIds(newItems);

                        // Images not yet stored in the database are collected as new
                        ArrayList<ImageEntry> unstoredItems = existingItems.size() == 0 ?
                                newItems : new ArrayList<ImageEntry>();
                        // An entry is added only when it reaches the last existing item without a
                        // match. For example, new ids [5, 7, 9] against existing [7] gives unstoredItems
                        // [5, 9]. Cost grows with new times existing.
                        for (int i = 0; i < newItems.size(); i++) {
                            for (int j = 0; j < existingItems.size(); j++) {
                                if (newItems.get(i).getImageId() == existingItems.get(j).getImageId()) {
                                    existingItems.get(j).setVersion(newItems.get(i).getVersion());
                                    existingItems.get(j).setImageStatus(newItems.get(i).getImageStatus());
                                    break;
                                }

                                if (j == existingItems.size() - 1 && newItems.get(i).getImageId()
                                        != existingItems.get(j).getImageId()) {
                                    unstoredItems.add(newItems.get(i));
                                }
                            }
                        }
                        // The existing entries now carry the server's version and status, copied
                        // in place by the loop above, and syncLibraryImages works from those
                        // values.
                        syncLibraryImages(existingItems, unstoredItems);
                    }
                    Log.i("LIB_IMAGES", jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        // Sent as POST. The version comes from the previous successful reply and is read when the
        // request is built.
        task.setRequestMode(NetworkConstants.RequestModes.POST)
                .addParam("VERSION_ID", String.valueOf(prefs.getLibraryImagesVersion()))
                .addParam("REG_ID", prefs.getRegId())
                .setUrl(ApiUrls.getLibraryImagesSummaryURL());

        task.start();
    }

    /**
     * Existing entries have their old thumbnail and image files deleted and their paths cleared in
     * the database (mode 1). Their thumbnail is downloaded again only when their status is 1.
     * Every unstored entry is inserted and its thumbnail downloaded whatever its status. A
     * successful download sets the thumbnail path through mode 2.
     */
    private void syncLibraryImages(ArrayList<ImageEntry> existingItems,
                                   ArrayList<ImageEntry> unstoredItems) {
        for (int i = 0; i < existingItems.size(); i++) {
            final ImageEntry image = existingItems.get(i);

            // Null paths are skipped because new File(null) throws. The return value of delete is
            // ignored, so a missing file does not stop the sync.
            if (image.getThumbnailPath() != null) {
                File file = new File(image.getThumbnailPath());
                file.delete();
            }

            if (image.getImagePath() != null) {
                File file = new File(image.getImagePath());
                file.delete();
            }

            // The paths are cleared and written with mode 1 before any download starts, so the row
            // never points at a deleted file. A status other than 1 leaves the entry with no
            // files.
            image.setImagePath(null);
            image.setThumbnailPath(null);
            databaseHelper.updateLibraryImage(image, 1);

            if (image.getImageStatus() == 1) {
                // The thumbnail is saved as the image id plus ".jpg" in the library thumbnails
                // directory, for example id 42 becomes 42.jpg. The full image path stays null
                // here.
                final File file = new File(FileUtils.getLibraryThumbnailsDirectory(),
                        image.getImageId() + ".jpg");
                String imageUrl = ApiUrls.getLibraryImageUrl(image.getImageId(),
                        prefs.getRegId(), true);

                FileUtils.DownloadTask downloadTask = new FileUtils.DownloadTask(HomeScreenActivity.this,
                        false, imageUrl, file, new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject jsonObject) {
                        try {
                            if (jsonObject.getBoolean("status")) {
                                Log.i("IMG_DOWNLOADED", "Existing Done: " + image.getImageId());
                                image.setThumbnailPath(file.getAbsolutePath());
                                databaseHelper.updateLibraryImage(image, 2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
                downloadTask.execute();
            }
        }

        for (int i = 0; i < unstoredItems.size(); i++) {
            final ImageEntry image = unstoredItems.get(i);
            // Inserted before its download starts. The callback then updates the same entry with
            // its thumbnail path using mode 2.
            databaseHelper.insertLibraryImage(image);

            final File file = new File(FileUtils.getLibraryThumbnailsDirectory(),
                    image.getImageId() + ".jpg");
            String imageUrl = ApiUrls.getLibraryImageUrl(image.getImageId(),
                    prefs.getRegId(), true);

            FileUtils.DownloadTask downloadTask = new FileUtils.DownloadTask(HomeScreenActivity.this,
                    false, imageUrl, file, new JsonFilter() {
                @Override
                public boolean matches(JSONObject jsonObject) {
                    try {
                        if (jsonObject.getBoolean("status")) {
                            Log.i("IMG_DOWNLOADED", "New Done: " + image.getImageId());
                            image.setThumbnailPath(file.getAbsolutePath());
                            databaseHelper.updateLibraryImage(image, 2);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            downloadTask.execute();
        }
    }

    /**
     * Assigns fragmentManager, which showFragment uses, so this must run before any showFragment
     * call. It then places the first home fragment in the frame.
     */
    private void setupHomeFragment() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        homeFragment = new HomeScreenFragment();
        fragmentTransaction.replace(R.id.home_screen_frame_layout, homeFragment).commit();
    }

    /**
     * Sets isHomeShown from the fragment's type and replaces the frame contents with a new
     * transaction. The title argument is not read.
     */
    public void showFragment(Fragment fragment, String title) {
        if(fragment instanceof HomeScreenFragment){
            isHomeShown = true;
        }
        else {
            isHomeShown = false;
        }
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.home_screen_frame_layout, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. If another fragment is shown it returns to a new home
        // fragment and marks the home item as checked. Only when home is already shown does it
        // fall through to the default back behaviour.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if (!isHomeShown) {
            showFragment(new HomeScreenFragment(), "Home");
            navigationView.setCheckedItem(R.id.nav_home);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_profile) {
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickNavMenuProfile,null);
            showFragment(new ProfileFragment(), "Profile");
        }
        else if (id == R.id.nav_recordings) {
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickNavMenuRecordings,null);
            Toast.makeText(HomeScreenActivity.this, "Feature will be available soon!!", Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.nav_contact_us) {
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickNavMenuHome,null);
            showFragment(new ContactUsFragment(), "Contact Us");
        } else if (id == R.id.nav_home) {
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickNavMenuHomeAgain,null);
            showFragment(new HomeScreenFragment(), "Home");
        } else if (id == R.id.nav_buy_credits) {
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickNavMenuFeedback,null);
            Intent intent = new Intent(HomeScreenActivity.this, BuyCreditsActivity.class);
            HomeScreenActivity.this.startActivity(intent);
        } else if (id == R.id.nav_feedback) {
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickNavMenuFeedback,null);
            Intent intent = new Intent(HomeScreenActivity.this, WebViewActivity.class);
            // WebViewActivity receives the page to show under the "URL" extra, and the FAQ branch
            // below uses the same key.
            intent.putExtra("URL", "https://app.example/feedBackForm.php");
            startActivity(intent);

        } else if (id == R.id.nav_faq) {
            VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickNavMenuFaq,null);
            Intent intent = new Intent(HomeScreenActivity.this, WebViewActivity.class);
            intent.putExtra("URL", "https://app.example/faq.html");
            startActivity(intent);
        }
        // The drawer closes after every selection, including ids that match no branch, and
        // returning true marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
