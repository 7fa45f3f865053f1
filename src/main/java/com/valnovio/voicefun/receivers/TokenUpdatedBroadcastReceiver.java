/*
 * Re-sends the Firebase messaging token to the server each time this receiver fires, but only for
 * a logged-in user. The token is posted as the JSON body {"token": ...} to a URL built from the
 * stored registration id. The response filter records in AppPrefs that the token was synced when
 * the server answers with status 1.
 */
package com.valnovio.voicefun.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.utils.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenUpdatedBroadcastReceiver  extends BroadcastReceiver {
    AppPrefs prefs;
    @Override
    public void onReceive(Context context, Intent intent) {//Receive refreshed token
        prefs = AppPrefs.getInstance(context);
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // the token itself is not written to the log
        Log.i("Token","TokenUpdatedBroadcastReceiver : "+(refreshedToken != null ? "received" : "null"));
        if(prefs.isLoggedIn()){
            try {

                //send token to server
                new RequestTask(context, new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject jsonObject) {
                        Log.i("SYNC_LOG_FCM",jsonObject.toString());
                        try{
                            if(jsonObject.getInt("status") == 1){
                                Log.i("Token","TokenUpdatedBroadcastReceiver synced");
                                prefs.setKeyTokenSynced(true);
                            }
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                        // Returns false whatever the response is; setting the synced flag above is
                        // the only state this filter changes.
                        return false;
                    }
                }).setRequestMode(NetworkConstants.RequestModes.POST).setBodyText(new JSONObject().put("token",refreshedToken).toString()).setUrl(ApiUrls.getSetFcmTokenUrl(prefs.getRegId())).start();

            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        Log.i("Received_token",refreshedToken != null ? "received" : "null");

    }
}
