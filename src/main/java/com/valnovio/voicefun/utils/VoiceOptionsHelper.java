package com.valnovio.voicefun.utils;

import android.app.Activity;
import android.content.res.Resources;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.VoiceEffect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VoiceOptionsHelper {

    /**
     * Each effect's id equals its index in the returned list: 0, 1, 2, in that order.
     */
    public static ArrayList<VoiceEffect> buildVoiceOptions(Activity activity) {

        ArrayList<VoiceEffect> effectsList = new ArrayList<VoiceEffect>();
        String title;
        Resources resources = activity.getResources();

        title = resources.getString(R.string.original_text);
        effectsList.add(new VoiceEffect(0, R.drawable.icon_original, title, 0.0f));

        title = resources.getString(R.string.kid_text);
        effectsList.add(new VoiceEffect(1, R.drawable.icon_kid, title, 3.0f));

        title = resources.getString(R.string.male_text);
        effectsList.add(new VoiceEffect(2, R.drawable.icon_male, title, -3.0f));

        return effectsList;
    }

    // Returns the file at this position of the library images directory, in name order, or ""
    // when there is none
    public static String getLibraryImagePath(int position) {
        String image_path = "";
        File imagesDirectory = new File(FileUtils.getLibraryImagesDirectory());
        // listFiles gives no fixed order, so the files are sorted, and it returns null if the path
        // is not a readable directory.
        File[] imageFiles = imagesDirectory.listFiles();
        if (imageFiles != null && position < imageFiles.length) {
            Arrays.sort(imageFiles);
            image_path = imageFiles[position].getAbsolutePath();
        }
        return image_path;
    }
}
