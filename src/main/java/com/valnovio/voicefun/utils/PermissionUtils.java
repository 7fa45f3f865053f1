/*
 * Combines Android's two permission checks into one three-way status for a single permission:
 * granted, should show rationale, or denied.
 */
package com.valnovio.voicefun.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionUtils {

    public static int getPermissionStatus(Activity activity, String androidPermissionName) {
        if (ActivityCompat.checkSelfPermission(activity, androidPermissionName)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after the user chose not to be asked again, so DENIED covers both cases.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, androidPermissionName)) {
                return PermissionStatus.DENIED;
            }
            return PermissionStatus.SHOULD_SHOW_RATIONALE;
        }
        return PermissionStatus.GRANTED;
    }

    public static class PermissionStatus {
        public static int SHOULD_SHOW_RATIONALE = 0;
        public static int DENIED = -1;
        public static int GRANTED = 1;
    }
}
