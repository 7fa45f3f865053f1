/*
 * Runs an incoming SIP call as a foreground service driven by intents sent to onStartCommand. The
 * start action opens IncomingCallActivity and reads the caller from
 * VoiceFunApplication.activeCall. It then stores a ringing call-log row, starts a contact name
 * lookup and registers a CallStateReceiver in fixMode with this service as its handler. It also
 * plays the ringtone and posts a notification whose Accept, Decline and Hangup buttons send the
 * other actions back to this same service. Call-state callbacks update the notification and call
 * log, and an ended or missed call sends the stop action, which unregisters the receiver and stops
 * the service. A bound activity receives numeric CallCodes through CallEventListener.
 */
package com.valnovio.voicefun.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.listeners.CallEventHandler;
import com.valnovio.voicefun.listeners.StringCallback;
import com.valnovio.voicefun.models.CallLog;
import com.valnovio.voicefun.receivers.CallStateReceiver;
import com.valnovio.voicefun.ui.activities.IncomingCallActivity;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.ContactNameLookupTask;
import com.valnovio.voicefun.utils.Constants;
import com.valnovio.voicefun.utils.SipConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Date;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.app.MyApp;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class IncomingCallService extends Service implements StringCallback, CallEventHandler {

    public static String ACTION_START = "com.valnovio.voicefun.services.incomingcallservice.start";
    public static String ACTION_STOP = "com.valnovio.voicefun.services.incomingcallservice.stop";

    public static String ACTION_HANGUP = "hangup";
    public static String ACTION_SPEAKER = "speaker";

    public static String ACTION_MUTE = "mute";
    public static String ACTION_ANSWER = "answer";
    public static String ACTION_DECLINE = "decline";

    public static String ACTION_SHOW_ACTIVITY = "show_activity";

    private int flags = 32;

    private PendingIntent hangupIntent;
    private PendingIntent declineIntent;
    private PendingIntent answerIntent;
    private PendingIntent showActivityIntent;

    private boolean hasHashSuffix = false;

    public boolean muted = false;

    public String callerNumber;
    public String callerDetail;
    private String rawNumber;
    public boolean speakerOn = false;
    /**
     * Registered in the start action and unregistered in the stop action. Its callbacks are this
     * service's CallEventHandler methods.
     */
    private CallStateReceiver callStateReceiver;

    private AudioManager audioManager;
    private Ringtone ringtone;

    /**
     * Set only by bindActivity. Every send to it is guarded by a null check, so events raised
     * before binding are dropped.
     */
    private CallEventListener listener;

    private final IBinder binder = new LocalBinder();

    public boolean callEstablished;
    public Date callStartTime;

    /**
     * Created on the first onStartCommand, including a restart with a null intent.
     */
    private ContactsDatabase callLogStore;
    /**
     * Created in the start action. The hangup, decline and established paths update it and assume
     * start has already run.
     */
    private CallLog callRecord;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(callLogStore == null) callLogStore = new ContactsDatabase(this);
        // A null intent comes from the system restarting a sticky service, so there is no action
        // to run.
        if(intent == null) return START_STICKY;
        if(intent.getAction().equals(ACTION_START)){
            try{
                // launch the activity
                Intent open = new Intent(this, IncomingCallActivity.class);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(open);

                Log.i("PJSIP_FIX","Trying to fetch name!!");
                // Any failure from here on (no active call, or a URI extractNumber cannot split)
                // jumps to the catch and skips the call-log row and name lookup. The receiver,
                // ringtone and notification below are still set up.
                String inCallUri = VoiceFunApplication.activeCall.getInfo().getRemoteUri();
                callerNumber = extractNumber(inCallUri);
                Log.i("PJSIP_FIX",callerNumber);

                //Log the call
                callRecord = new CallLog();
                AppPrefs.getInstance(this);
                callRecord.setCallDirection(Constants.CallDirections.directionIncoming);
                callRecord.setStatus(Constants.CallIconNames.dataCallRingingIcon);
                // Example: the caller "12#3#1" becomes "12#3" for display and lookup, and "12"
                // (the text before the first '#') is stored as the other party. Note that replace
                // removes every "#1", not only the suffix.
                if(callerNumber.endsWith("#1")) {
                    rawNumber = callerNumber.replace("#1","");
                    callerNumber = callerNumber.replace("#1","");
                    callRecord.setOtherPartyNumber(callerNumber.split("#")[0]);
                    hasHashSuffix = true;
                }else{
                    Log.i("callerPhoneNumber","open");
                    callRecord.setOtherPartyNumber(callerNumber);
                }
                // The row is inserted with the ringing status, and later actions update this same
                // callRecord.
                callLogStore.insertCallLog(callRecord);

                ContactNameLookupTask nameLookup = new ContactNameLookupTask(this, this);
                // The lookup uses callerNumber after any "#1" has been removed.
                nameLookup.execute(callerNumber);

            }catch (Exception e){
                e.printStackTrace();
                Log.e("PJSIP_FIX",e.getMessage());
            }

            // Passing true selects the reason table that reports only incoming, established, ended
            // and missed, plus hold and resume.
            callStateReceiver = new CallStateReceiver(this, true);
            IntentFilter filter = new IntentFilter(SipConfig.callStateAction);
            registerReceiver(callStateReceiver, filter);

            // Obtain a reference to the system-wide audio manager.
            audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // In silent or vibrate mode no ringtone is created and the field stays null, which the
            // ringtone checks in answer and onCallEnded allow for.
            audioManager.setSpeakerphoneOn(false);

            // Play the ringtone only in normal ringer mode.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                    ringtone.play();
                    Log.i("PJSIP_FIX","In call activity!!");
                    break;
                default:
                    break;
            }

            Intent show = new Intent(IncomingCallService.this, IncomingCallActivity.class);
            show.setAction(ACTION_SHOW_ACTIVITY);
            show.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_CANCEL_CURRENT replaces any earlier show-activity PendingIntent, so the
            // notification uses this one.
            showActivityIntent = PendingIntent.getActivity(IncomingCallService.this, 0, show, PendingIntent.FLAG_CANCEL_CURRENT);

            Intent hangup = new Intent(IncomingCallService.this, IncomingCallService.class);
            hangup.setAction(ACTION_HANGUP);
            // All three service PendingIntents use request code 0. They stay distinct because
            // their intents carry different actions.
            hangupIntent = PendingIntent.getService(IncomingCallService.this, 0, hangup, 0);

            Intent decline = new Intent(IncomingCallService.this, IncomingCallService.class);
            decline.setAction(ACTION_DECLINE);
            declineIntent = PendingIntent.getService(IncomingCallService.this, 0, decline, 0);

            Intent answer = new Intent(IncomingCallService.this, IncomingCallService.class);
            answer.setAction(ACTION_ANSWER);
            answerIntent = PendingIntent.getService(IncomingCallService.this, 0, answer, 0);

            // The incoming code gives Accept and Decline buttons; onCallEstablished later rebuilds
            // the notification with Hangup.
            Notification notification = buildNotification(Constants.CallCodes.callIncoming);

            // onCallEstablished reuses id 101 to replace this notification.
            startForeground(101, notification);


        }else if(intent.getAction().equals(ACTION_HANGUP)) {
            if (VoiceFunApplication.activeCall != null) {
                // Hangup and decline both mark the log row as ended and hang up with the Decline
                // status code.
                callRecord.setStatus(Constants.CallIconNames.dataCallEndedIcon);
                callLogStore.updateCallStatus(callRecord);
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                try {
                    VoiceFunApplication.activeCall.hangup(prm);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }else if(intent.getAction().equals(ACTION_DECLINE)){
            if (VoiceFunApplication.activeCall != null) {
                callRecord.setStatus(Constants.CallIconNames.dataCallEndedIcon);
                callLogStore.updateCallStatus(callRecord);
                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                try {
                    VoiceFunApplication.activeCall.hangup(prm);
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        }else if (intent.getAction().equals(ACTION_MUTE)) {//mute
            // The flag flips before the media loop, so it stays toggled even if the loop fails.
            muted = !muted;
            CallInfo info;
            try {
                info = VoiceFunApplication.activeCall.getInfo();
            } catch (Exception e) {
                Log.e("PJSIP_FIX","Exception caught while getting call info."+e.toString());
                info = null;
            }
            // Walks every media line of the call. Only active audio lines are connected to or
            // disconnected from the capture device, which starts or stops sending the microphone;
            // a failure on any line ends the loop.
            for (int i = 0; (info != null && i < info.getMedia().size()); i++) {
                try {
                    Media m = VoiceFunApplication.activeCall.getMedia(i);
                    CallMediaInfo cmi = info.getMedia().get(i);

                    if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null) {
                        if (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                            // stop or resume sending the microphone to the call audio
                            AudioMedia am = AudioMedia.typecastFromMedia(m);

                            try {
                                AudDevManager mgr = MyApp.ep.audDevManager();
                                if (muted) mgr.getCaptureDevMedia().stopTransmit(am);
                                else mgr.getCaptureDevMedia().startTransmit(am);
                            } catch (Exception e) {
                                Log.e("PJSIP_FIX","Exception caught while connecting audio media to sound device."+e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("PJSIP_FIX","Exception caught while getting call info."+e.toString());
                    break;
                }
            }
            // Sends CallCodes.callBusy to the bound activity after each mute toggle.
            if(listener != null) listener.onEvent(Constants.CallCodes.callBusy);
        }else if(intent.getAction().equals(ACTION_ANSWER)){//answer
            // The ringtone stops before the call is answered with status 200 OK.
            if(ringtone != null && ringtone.isPlaying()) ringtone.stop();

            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try {
                VoiceFunApplication.activeCall.answer(prm);
            } catch (Exception e) {
                Log.e("PJSIP_FIX",e.getMessage());
            }
        }else if (intent.getAction().equals(ACTION_SPEAKER)) {//speaker
            speakerOn = !speakerOn;
            if (speakerOn) {
                speakerOn = true;
            } else {
                speakerOn = false;
            }

            // audioManager is set only in the start action, so this branch needs that action to
            // have run first.
            audioManager.setSpeakerphoneOn(speakerOn);
            if(listener != null) listener.onEvent(Constants.CallCodes.callEstablished);
        }else if(intent.getAction().equals(ACTION_STOP)){
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // It is ignored so the stop still completes.
                unregisterReceiver(callStateReceiver);
            } catch (IllegalArgumentException e) {}
            // Sends callMissed to the activity on every stop, including after an answered call has
            // ended.
            if(listener != null) listener.onEvent(Constants.CallCodes.callMissed);
            stopForeground(true);
            stopSelf();
        }

        return START_STICKY;
    }

    /**
     * A callCode equal to CallCodes.callIncoming gives Accept and Decline buttons, and any other
     * value gives Hangup. On Android O and later, each build ties the builder to a high-importance
     * channel with id "101".
     */
    private Notification buildNotification(long callCode){
        Bitmap bmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(IncomingCallService.this)
                .setContentTitle("Ongoing Call").setTicker("Ongoing Call")
                .setContentText(callerNumber).setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(bmap)
                .setContentIntent(showActivityIntent).setOngoing(true);

        if(callCode == Constants.CallCodes.callIncoming) {
            builder.addAction(android.R.drawable.ic_menu_call, "Accept", answerIntent)
                    .addAction(android.R.drawable.ic_menu_call, "Decline", declineIntent);
        }else {
            builder.addAction(android.R.drawable.ic_menu_call, "Hangup", hangupIntent);
        }

        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String id = String.valueOf(101);
            NotificationChannel mChannel = new NotificationChannel(id, "NOTIFICATION_CHANNEL_NAME", importance);
            mChannel.enableLights(true);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setChannelId(id);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        return  builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Left empty; the start action does the incoming-call setup.
     */
    @Override
    public void onCallIncoming() {

    }

    /**
     * The fixMode receiver registered in the start action never calls onRinging, onForbidden,
     * onBusy, onNotFound or onUnavailable. They only satisfy the interface.
     */
    @Override
    public void onRinging(boolean ringBack) {

    }

    @Override
    public void onCallEstablished() {

        Log.i(SipConfig.callStateAction, "onCallEstablished!!");

        // These public fields can be read by any client that holds the service through
        // LocalBinder.
        callEstablished = true;
        callStartTime = Calendar.getInstance().getTime();

        if(listener != null) listener.onEvent(Constants.CallCodes.callOutgoing);

        Log.i(SipConfig.callStateAction,"established!!" );

        // A non-incoming code swaps the Accept and Decline buttons for Hangup. Notifying with id
        // 101 replaces the foreground notification.
        Notification notification = buildNotification(Constants.CallCodes.callOutgoing);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(101, notification);

        // Needs callRecord from the start action; the row's status moves from ringing to
        // established.
        callRecord.setStatus(Constants.CallIconNames.dataCallEstablishedIcon);
        callLogStore.updateCallStatus(callRecord);
    }

    @Override
    public void onCallEnded() {
        Log.i(SipConfig.callStateAction,"onCallEnded!!" );

        AppUtils.playEndBeep();

        if(ringtone != null && ringtone.isPlaying()) ringtone.stop();

        // The stop goes through an ACTION_STOP intent, so unregistering the receiver and
        // stopForeground happen in one place in onStartCommand.
        Intent stopService = new Intent(this, IncomingCallService.class);
        stopService.setAction(IncomingCallService.ACTION_STOP);
        startService(stopService);
    }

    @Override
    public void onMissedCall() {

        Log.i(SipConfig.callStateAction,"onMissedCall!!" );

        // The receiver sends this for a "Request Terminated" disconnect, and it ends the service
        // the same way onCallEnded does.
        onCallEnded();
    }

    @Override
    public void onForbidden() {

    }

    @Override
    public void onBusy() {

    }

    @Override
    public void onNotFound() {

    }

    @Override
    public void onUnavailable() {

    }

    /**
     * Hold and resume broadcasts reach these in both receiver modes but change nothing here.
     */
    @Override
    public void onCallHold() {

    }

    @Override
    public void onCallResume() {

    }

    /**
     * Example: "sip:555%231@host" keeps "sip:555%231" before '@', then "555%231" after ':', which
     * decodes to "555#1". A URI with no ':' before '@' throws ArrayIndexOutOfBoundsException,
     * which is not caught here. An encoding error returns null.
     */
    private String extractNumber(String rawString){
        String decodedString =  null;
        //try to decode
        try {
            decodedString = URLDecoder.decode(rawString.split("@")[0].split(":")[1], "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedString;
    }

    @Override
    public void onResult(String callerDetail) {
        this.callerDetail = callerDetail;
        if(listener != null) listener.onEvent(Constants.CallCodes.callDisconnected);
    }

    /**
     * Returned by onBind, so a bound client can reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public IncomingCallService getServiceInstance(){
            return IncomingCallService.this;
        }
    }

    /**
     * The activity must implement CallEventListener, or the cast throws ClassCastException.
     */
    public void bindActivity(Activity activity){
        this.listener = (CallEventListener)activity;
    }

    public interface CallEventListener {
        void onEvent( long callCode);
    }
}
