// Stand-in for Google Mobile Ads' MobileAds (an ad service): there is no ad service, so starting it only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "Initialized for " + applicationCode);
    }
}
