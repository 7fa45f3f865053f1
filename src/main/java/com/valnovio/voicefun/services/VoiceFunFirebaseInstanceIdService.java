/*
 * Stores each refreshed Firebase registration token in AppPrefs, then broadcasts
 * tokenBroadcastAction so that receivers inside this app learn a new token is available.
 */
package com.valnovio.voicefun.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valnovio.voicefun.utils.AppPrefs;

public class VoiceFunFirebaseInstanceIdService extends FirebaseInstanceIdService {

    public static String tokenBroadcastAction = "tokenbroadcast";

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Token", "Refreshed token received");
        AppPrefs.getInstance(getApplicationContext()).setToken(refreshedToken);
        // setPackage limits delivery of the broadcast to this app's own package.
        getApplicationContext().sendBroadcast(new Intent(tokenBroadcastAction).setPackage(getPackageName()));
    }

    @Override
    public void onCreate() {
        Log.i("Token", "Service created.");
    }

}
