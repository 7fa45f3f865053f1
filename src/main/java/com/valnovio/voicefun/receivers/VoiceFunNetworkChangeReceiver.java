package com.valnovio.voicefun.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.valnovio.voicefun.VoiceFunApplication;

/**
 * Restarts the SIP network handling when connectivity returns. It handles the app's own Lollipop
 * broadcast as well as the older connectivity and Wi-Fi broadcasts.
 */
public class VoiceFunNetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PJSIP_RECEIVER","broadcast");
        String action = intent.getAction();
        if(action.equals("com.valnovio.voicefun.NETWORK_CHANGE_LOLLIPOP")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Bundle extras = intent.getExtras();
                // A missing extra counts as connected, because the default of false lets the
                // restart go ahead.
                boolean noConn = extras.getBoolean(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                        Boolean.FALSE);
                Log.i("PJSIP_RECEIVER","internet connection: "+ !noConn);

                //only restart if there is connection and application is initialised
                if (noConn == false && VoiceFunApplication.sipApp != null) {//network connected
                    VoiceFunApplication.sipApp.handleNetworkChange();
                }
            }

        }
        else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)||action .equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // True here means connected to a network that differs from the last one seen. A
            // repeated broadcast for the same network yields false.
            boolean noConn = isNetworkAvailable(context);
            Log.i("PJSIP_RECEIVER","internet connection <lollipop: "+noConn);
            if (noConn) {//network connected
                //only restart if there is connection and application is initialised
                if (VoiceFunApplication.sipApp != null) {
                    VoiceFunApplication.sipApp.handleNetworkChange();
                }
            }
            else {
                // isNetworkAvailable clears lastNetworkExtraInfo when there is no network, so this
                // branch runs after a real loss. A repeated broadcast for an unchanged network
                // leaves lastNetworkExtraInfo set and skips it.
                if(VoiceFunApplication.lastNetworkExtraInfo.equals("")){
                    VoiceFunApplication.registrationSucceeded = false;
                    VoiceFunApplication.registrationStatus = "Network not available!";
                }
            }
        }
    }

    // True only when connected and the network's extra info differs from the last one seen
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Gson gson = new Gson();
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isNetworkAvailable = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        if (!isNetworkAvailable) {
            // Clearing lastNetworkExtraInfo makes the next connected broadcast count as a change.
            VoiceFunApplication.lastNetworkExtraInfo = "";
        } else {
            if (activeNetworkInfo != null) Log.i("PJSIP_RECEIVER", gson.toJson(activeNetworkInfo));

            String currentNetworkString = activeNetworkInfo.getExtraInfo();
            // With no extra info there is nothing to compare, so every such broadcast counts as a
            // change.
            if(currentNetworkString == null){
                isNetworkAvailable = true;
            } else {
                Log.i("PJSIP_RECEIVER", "Old:- \"" + VoiceFunApplication.lastNetworkExtraInfo + "\"   New:- \"" + currentNetworkString + "\"");
                // isNetworkAvailable is always true in this branch, so only the string comparison
                // decides.
                if (isNetworkAvailable && !currentNetworkString.equals(VoiceFunApplication.lastNetworkExtraInfo)) VoiceFunApplication.lastNetworkExtraInfo = currentNetworkString;
                else if (currentNetworkString.equals(VoiceFunApplication.lastNetworkExtraInfo)) isNetworkAvailable = false;
            }
        }

        return isNetworkAvailable;
    }
}
