/*
 * Registers a connectivity callback so the SIP layer hears about network changes. On API 21 to 25
 * each event is sent as an app broadcast with a fixed action string. From API 26 an available
 * network calls handleNetworkChange on the shared SIP app directly. Each call to monitorNetwork
 * registers another callback.
 */
package com.valnovio.voicefun.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import com.valnovio.voicefun.VoiceFunApplication;

public class NetworkChangeMonitor {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void monitorNetwork(final Context context) {
        // NetworkCallback and NetworkRequest need API 21, so older devices get no monitoring at
        // all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        cm.registerNetworkCallback(
                builder.build(),
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Below API 26 a receiver registered for this action string handles the
                        // change. From 26 the shared SIP app is called directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Intent network_change = new Intent(
                                    "com.valnovio.voicefun.NETWORK_CHANGE_LOLLIPOP");
                            network_change.putExtra(
                                    ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                                    false);
                            context.sendBroadcast(network_change);
                        } else {
                            // sipApp stays null until SipAccountManager.initPjsip creates it, so
                            // on API 26 and up a network that appears before then is ignored.
                            if (VoiceFunApplication.sipApp != null)
                                VoiceFunApplication.sipApp
                                        .handleNetworkChange();
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        // On API 26 and up a lost network triggers nothing here. Below 26 it sends
                        // the same broadcast, extras included, as onAvailable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Intent network_change = new Intent(
                                    "com.valnovio.voicefun.NETWORK_CHANGE_LOLLIPOP");
                            network_change.putExtra(
                                    ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                                    false);
                            context.sendBroadcast(network_change);
                        }
                    }
                });

    }
}
