/*
 * Small static helpers for activities: a check of the running API level and a title refresh taken
 * from the manifest label.
 */
package com.valnovio.voicefun.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Helpers shared by the activities.
 */
public class ActivityUtils {

    public static boolean isApiLevelAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    /**
     * Sets the activity title again from its manifest label, so it follows the chosen language.
     */
    public static void setup(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            // A labelRes of 0 means no label is set, so the activity's own label comes first and
            // the application's is the fallback.
            int label = info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes;
            if (label != 0)
                activity.setTitle(label);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing component only logs, and the title stays as it was.
            e.printStackTrace();
        }
    }
}
