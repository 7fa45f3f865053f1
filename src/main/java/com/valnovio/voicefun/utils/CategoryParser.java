/*
 * Turns bundled JSON into app data. parseCountryCodes builds CountryCode objects from an array of
 * name, code and dial-code entries. parseCategories builds Greeting categories with their image
 * and sound items, stores them through MainDatabaseHelper and records the JSON's version in
 * AppPrefs. Media paths are filled in only where FileUtils reports a saved icon or thumbnail, or
 * where the expected image or song file is already on disk. The two Resources helpers stand apart:
 * one fetches the application's Resources from the package manager, and the other gives a short
 * identity string for logs.
 */
package com.valnovio.voicefun.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.CountryCode;
import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.ImageItem;
import com.valnovio.voicefun.models.SoundEffect;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsers for the bundled JSON assets, and the Resources helpers used when logging locales.
 */
public class CategoryParser {

    /**
     * The application's own top-level Resources, as the package manager gives them.
     */
    public static Resources getTopLevelResources(Activity activity) {
        try {
            // The package manager is asked with the app's own ApplicationInfo; if it cannot find
            // the package, the Application's Resources are returned instead, so a caller always
            // gets a Resources object.
            return activity.getPackageManager().getResourcesForApplication(activity.getApplicationInfo());
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplication().getResources();
        }
    }

    public static String describeResources(Resources resources) {
        // Only the identity hash in hex, to tell Resources instances apart in logs; a hashCode of
        // 255 gives "@ff".
        return "@" + Integer.toHexString(resources.hashCode());
    }

    /**
     * Reads the country_codes.json array. Returns an empty list for null or broken text.
     */
    public static ArrayList<CountryCode> parseCountryCodes(String json) {
        ArrayList<CountryCode> countryCodes = new ArrayList<>();
        if (json == null)
            return countryCodes;
        // One try covers the whole loop, so a bad entry stops parsing there and the entries read
        // before it are still returned.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject country = array.getJSONObject(i);
                CountryCode countryCode = new CountryCode();
                countryCode.setName(country.getString(Constants.CountryCodeKeys.name));
                countryCode.setCode(country.getString(Constants.CountryCodeKeys.code));
                countryCode.setDialCode(country.getString(Constants.CountryCodeKeys.dialCode));
                countryCodes.add(countryCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return countryCodes;
    }

    /**
     * Stores the greeting categories of the bundled greetings.json, which has the shape of the
     * vfn_GetGreetings response. Images and songs point at the copies that copyAssetsToStorage
     * made, when they exist.
     */
    public static void parseCategories(JSONObject json) throws JSONException {
        // Every key is read with a throwing getter, so one missing or mistyped field aborts the
        // whole parse before anything is saved.
        JSONArray categories = json.getJSONArray("categories");
        ArrayList<Greeting> greetings = new ArrayList<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            int categoryId = category.getInt("id");
            Greeting greeting = new Greeting(categoryId, category.getString("name"),
                    category.getInt("rank"), category.getInt("enabled"));
            greeting.setEnabledUntilStrFromResponse(category.getString("enabled_until"));
            // FileUtils writes the icon first; the path is set only when that save reports
            // success, and is null otherwise.
            greeting.setIconPath(FileUtils.saveCategoryIcon(categoryId, category.getString("icon")) ?
                    FileUtils.getCategoryIconPath(categoryId) : null);

            ArrayList<ImageItem> imageItems = new ArrayList<>();
            JSONArray images = category.getJSONArray("images");
            for (int j = 0; j < images.length(); j++) {
                JSONObject image = images.getJSONObject(j);
                ImageItem imageItem = new ImageItem();
                imageItem.setCategoryId(categoryId);
                imageItem.setEnabled(image.getInt("enabled"));
                imageItem.setRank(image.getInt("rank"));
                imageItem.setId(image.getInt("id"));
                imageItem.setThumbnailPath(FileUtils.saveThumbnail(imageItem.getId(), categoryId,
                        image.getString("thumbnail")) ? FileUtils.getThumbnailPath(imageItem.getId(), categoryId) : null);
                // Full images are not in the JSON; an image path is set only when a file already
                // exists at the path FileUtils derives from the image and category ids.
                String imagePath = FileUtils.getImagePath(imageItem.getId(), categoryId);
                if (new File(imagePath).exists())
                    imageItem.setImagePath(imagePath);
                imageItems.add(imageItem);
            }

            ArrayList<SoundEffect> soundEffects = new ArrayList<>();
            JSONArray songs = category.getJSONArray("songs");
            for (int k = 0; k < songs.length(); k++) {
                JSONObject song = songs.getJSONObject(k);
                SoundEffect sound = new SoundEffect();
                sound.setCategoryId(categoryId);
                sound.setEnabled(song.getInt("enabled"));
                sound.setRank(song.getInt("rank"));
                sound.setId(song.getInt("id"));
                sound.setName(song.getString("name"));
                // Songs follow the same rule: the audio path is set only when a file is already
                // there.
                String songPath = FileUtils.getSongPath(sound.getId(), categoryId);
                if (new File(songPath).exists())
                    sound.setAudioPath(songPath);
                soundEffects.add(sound);
            }
            greeting.setImages(imageItems);
            greeting.setAudios(soundEffects);
            greetings.add(greeting);
        }
        // Saving happens once, after every category has parsed, so a failed parse leaves the
        // stored categories untouched; the version is recorded only after the save call returns.
        new MainDatabaseHelper(VoiceFunApplication.getContext()).saveCategories(greetings);
        AppPrefs.getInstance(VoiceFunApplication.getContext()).setCategoryVersion(json.getInt("version"));
    }
}
