/*
 * Places an outgoing SIP call through pjsua2 and keeps it alive in a foreground service whose
 * onStartCommand handles the user's controls as intent actions: start, hangup, mute, speaker,
 * effect and stop. The start action builds the dial string, inserts a CallLog row, plays a looping
 * dial tone and stores the call in VoiceFunApplication.activeCall. Call progress then comes back
 * through CallStateReceiver as CallEventHandler callbacks. These update that same CallLog row,
 * swap or stop tones, and either send actionStop or, on a normal end, send actionHangup back to
 * this service. A bound activity that registers through attachActivity receives numeric codes
 * through CallStateListener. The established flag and callStartTime are set on establishment and
 * decide whether teardown opens EndCallActivity with the call duration.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.listeners.CallEventHandler;
import com.valnovio.voicefun.models.CallLog;
import com.valnovio.voicefun.receivers.CallStateReceiver;
import com.valnovio.voicefun.ui.activities.EndCallActivity;
import com.valnovio.voicefun.ui.activities.MakeCallActivity;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.Constants;
import com.valnovio.voicefun.utils.EventNames;
import com.valnovio.voicefun.utils.SipConfig;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.app.MyAccount;
import org.pjsip.pjsua2.app.MyCall;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class MakeCallService extends Service implements CallEventHandler {

    /**
     * Action strings are compared with equals in onStartCommand; the notification's Hangup button
     * and onCallEnded both send actionHangup, so that branch can run twice for one call.
     */
    public static String actionStart = "com.valnovio.voicefun.services.makecallservice.start";
    public static String actionStop = "com.valnovio.voicefun.services.makecallservice.stop";
    public static String actionHangup = "hangup";
    public static String actionSpeaker = "speaker";
    public static String actionEffect = "effect";
    public static String actionMute = "mute";
    public static String actionShowActivity = "show_activity";
    /**
     * Clients bind to obtain this instance through ServiceBinder and then call attachActivity to
     * receive state codes.
     */
    private final IBinder binder = new ServiceBinder();
    /**
     * Assigned only in onCallEstablished, so it is read only after established has become true.
     */
    public Date callStartTime;
    boolean callerRinging;
    String number;
    public boolean muted = false;
    public boolean speakerOn = false;
    /**
     * Filled from the start intent's extras, and only when both BG_EFFECT and VOICE_EFFECT are
     * present; startOutgoingCall appends them to the dial string.
     */
    String voiceEffect = null, bgEffect = null, recording = null;
    /**
     * Starts at 0; startOutgoingCall sets it to 1 when both effects are present, after which
     * actionEffect flips it between 1 and -1, while 0 times -1 stays 0.
     */
    public int effectToggle = 0; // -1 means the effects are switched off
    public boolean established;
    /**
     * One player is reused for the dial, ringing and engaged tones; playTone creates it lazily,
     * and the state callbacks stop and reset it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * One row per call: it is inserted once and then only its status and duration are updated as
     * callbacks arrive.
     */
    private CallLog callLog;
    private AudioManager audioManager;
    private CallStateReceiver callStateReceiver;
    private String otherPartyName;
    private long durationMs;
    /**
     * Null until an activity calls attachActivity, so each notification to it is null-checked.
     */
    private CallStateListener callStateListener;
    /**
     * Created on the first start command; the callbacks use it without a check, so they rely on a
     * start command having run first.
     */
    private ContactsDatabase callLogRepository;


    /**
     * A null intent, as on a sticky restart, or a missing action only ensures the repository
     * exists before returning START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (callLogRepository == null) {
            callLogRepository = new ContactsDatabase(this);
        }
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(actionStart)) {
                Log.i("VoiceFun2DotO", "Received Start Foreground Intent ");
                number = intent.getStringExtra("number");
                otherPartyName = intent.getStringExtra("name");
                // The notification reopens MakeCallActivity with actionShowActivity and the call's
                // number, name and effect choices, so that screen can be rebuilt from the intent
                // alone.
                Intent notificationIntent = new Intent(this, MakeCallActivity.class);
                notificationIntent.setAction(actionShowActivity);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                notificationIntent.putExtra("number", number);
                notificationIntent.putExtra("name", otherPartyName);
                if (intent.hasExtra("BG_EFFECT") && intent.hasExtra("VOICE_EFFECT")) {
                    voiceEffect = intent.getStringExtra("VOICE_EFFECT");
                    bgEffect = intent.getStringExtra("BG_EFFECT");
                    recording = intent.getStringExtra("IS_RECORDING");
                    notificationIntent.putExtra("selected_effect", intent.getStringExtra
                            ("selected_effect"));
                    notificationIntent.putExtra("selected_voice", intent.getStringExtra
                            ("selected_voice"));
                    notificationIntent.putExtra("BG_EFFECT", bgEffect);
                    notificationIntent.putExtra("VOICE_EFFECT", voiceEffect);
                }

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // the notification carries this call's extras rather than stale ones.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                // Targets this service, so tapping Hangup in the notification runs the
                // actionHangup branch below.
                Intent hangupIntent = new Intent(this, MakeCallService.class);
                hangupIntent.setAction(actionHangup);
                PendingIntent hangupPendingIntent = PendingIntent.getService(this, 0,
                        hangupIntent, 0);

                // Registered once per service instance and built with this service, which receives
                // the SipConfig.callStateAction broadcasts as CallEventHandler callbacks.
                if (callStateReceiver == null) {
                    callStateReceiver = new CallStateReceiver(this);
                    IntentFilter intentFilter = new IntentFilter(SipConfig.callStateAction);
                    registerReceiver(callStateReceiver, intentFilter);
                }
                // The speakerphone is forced off when a call starts.
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);

                // The call is placed before the notification is built, so a failing makeCall still
                // ends in startForeground.
                startOutgoingCall();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(MakeCallService.this)
                        .setContentTitle("Ongoing Call")
                        .setTicker("Ongoing Call")
                        .setContentText(number)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(MakeCallService.this.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .addAction(android.R.drawable.ic_menu_call, "Hangup", hangupPendingIntent);

                // Set the notification channel for oreo devices
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) MakeCallService
                            .this.getSystemService(Context.NOTIFICATION_SERVICE);
                    CharSequence mChannelName = "NOTIFICATION_CHANNEL_NAME";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    // The value 101 serves both as the channel id here and as the notification id
                    // passed to startForeground.
                    String mNotificationChannelId = String.valueOf(101);
                    NotificationChannel notificationChannel = new NotificationChannel
                            (mNotificationChannelId, mChannelName, importance);
                    notificationChannel.enableLights(true);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                    builder.setChannelId(mNotificationChannelId); // Channel ID
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                Notification notification = builder.build();
                startForeground(101, notification);
            } else if (intent.getAction().equals(actionHangup)) {
                // Teardown: tell the listener, silence any tone, record the decline, hang up the
                // active call, drop the notification, show the end screen if the call connected,
                // then stop the service.
                Log.i("VoiceFun2DotO", "Received hangup Stop Foreground Intent");
                if (callStateListener != null) {
                    callStateListener.onStateChanged(Constants.CallCodes.callMissed);
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // If no log row exists yet, one is inserted first, so the declined status update
                // always has a row to update.
                if (VoiceFunApplication.activeCall != null) {
                    if (callLog == null) {
                        callLog = new CallLog();
                        callLog.setCallDirection(Constants.CallDirections.directionOutgoing);
                        callLog.setOtherPartyNumber(number);
                        callLog.setStatus(Constants.CallIconNames.outgoingDataCallingIcon);
                        callLog.setOtherPartyName(otherPartyName);
                        callLogRepository.insertCallLog(callLog);
                    }
                    callLog.setStatus(Constants.CallIconNames.dataCallDeclinedIcon);
                    callLogRepository.updateCallStatus(callLog);

                    // 603 Decline is the SIP response sent with the hangup.
                    CallOpParam prm = new CallOpParam();
                    prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                    try {
                        VoiceFunApplication.activeCall.hangup(prm);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }

                // Hangup can arrive more than once, from the notification and again from onCallEnded,
                // so an already unregistered receiver is tolerated.
                try {
                    unregisterReceiver(callStateReceiver);
                } catch (IllegalArgumentException e) {
                }
                stopForeground(true);
                // callStartTime is set only in onCallEstablished, so the duration is computed only
                // when established is true. Example: start at 10:00:00.000 and end at 10:01:05.500
                // give 65500 ms.
                if (established) {
                    // A Service context has no task of its own, so the activity needs
                    // FLAG_ACTIVITY_NEW_TASK to start.
                    Intent endCall = new Intent(this, EndCallActivity.class);
                    Date endCallTime = Calendar.getInstance().getTime();
                    durationMs = endCallTime.getTime() - callStartTime.getTime();
                    endCall.putExtra("callee", number);
                    endCall.putExtra("name", otherPartyName);
                    endCall.putExtra("duration", durationMs);
                    endCall.putExtra("IS_RECORDING", recording);
                    endCall.putExtra("VOICE_EFFECT", voiceEffect);
                    Log.i("recDuration", String.valueOf(durationMs));
                    endCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(endCall);
                }
                stopSelf();
            } else if (intent.getAction().equals(actionMute)) {
                // Flips muted, then for each active audio media of the call connects or
                // disconnects the capture device; other media types and inactive media are
                // skipped.
                muted = !muted;
                try {
                    CallInfo ci = VoiceFunApplication.activeCall.getInfo();
                    for (int imed = 0; imed < ci.getMedia().size(); imed++) {
                        Media m = VoiceFunApplication.activeCall.getMedia(imed);
                        CallMediaInfo cmi = ci.getMedia().get(imed);
                        if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null) {
                            if (cmi.getStatus() != pjsua_call_media_status
                                    .PJSUA_CALL_MEDIA_ACTIVE) {
                                continue;
                            }
                            AudioMedia audioMedia = AudioMedia.typecastFromMedia(m);
                            try {
                                AudDevManager audDevManager = VoiceFunApplication.sipApp.ep
                                        .audDevManager();
                                // Stopping transmission from the capture device to the call's
                                // audio media silences the microphone and leaves playback
                                // untouched.
                                if (muted)
                                    audDevManager.getCaptureDevMedia().stopTransmit
                                            (audioMedia);
                                else
                                    audDevManager.getCaptureDevMedia().startTransmit
                                            (audioMedia);
                            } catch (Exception e) {
                                Log.e("PJSIP_FIX", "Exception caught while connecting audio" +
                                        " media to sound device." + e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("PJSIP_FIX", "Exception caught while getting call info." + e
                            .toString());
                }
                // After a mute toggle the listener receives callBusy; the speaker and effect
                // toggles send callEstablished and callOnHold in the same way.
                if (callStateListener != null) {
                    callStateListener.onStateChanged(Constants.CallCodes.callBusy);
                }
            } else if (intent.getAction().equals(actionSpeaker)) {
                speakerOn = !speakerOn;
                audioManager.setSpeakerphoneOn(speakerOn);
                if (callStateListener != null) {
                    callStateListener.onStateChanged(Constants.CallCodes.callEstablished);
                }
            } else if (intent.getAction().equals(actionEffect)) {
                // Example: 1 becomes -1 and sends "00" and "000"; -1 becomes 1 and resends
                // voiceEffect and bgEffect.
                effectToggle = effectToggle * -1;
                try {
                    if (effectToggle == -1) {
                        sendDtmfSequence("00", "000");
                    } else {
                        sendDtmfSequence(voiceEffect, bgEffect);
                    }
                    if (callStateListener != null) {
                        callStateListener.onStateChanged(Constants.CallCodes.callOnHold);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(actionStop)) {
                Log.i("VoiceFun2DotO", "Received Stop Foreground Intent");
                if (callStateListener != null) {
                    callStateListener.onStateChanged(Constants.CallCodes.callMissed);
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                unregisterReceiver(callStateReceiver);
                stopForeground(true);
                stopSelf();
            }
        }
        // START_STICKY makes the system recreate the service after it is killed, calling
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Dials only when no call is active, so repeated start intents do not place a second call.
     */
    private void startOutgoingCall() {
        VoiceFunApplication.analytics.logEvent(EventNames.Events.CallEvents.OUTGOING, null);
        if (VoiceFunApplication.activeCall == null) {
            Log.i("PJSIP_RETRY", "Current Call is not null");

            // Always uses the first registered account.
            MyAccount acc = VoiceFunApplication.sipApp.accList.get(0);
            MyCall call = new MyCall(acc, -1);
            CallOpParam prm = new CallOpParam(true);
            // The dial target is number + bgEffect + voiceEffect + recording + "@dynamic", with
            // any absent parts left out; for example number "123", bgEffect "4", voiceEffect "5"
            // and no recording give "sip:12345@dynamic".
            String numberFormat = "";
            if (recording != null) {
                if (voiceEffect != null && bgEffect != null) {
                    numberFormat = number + bgEffect + voiceEffect + recording + "@dynamic";
                    effectToggle = 1;
                } else {
                    numberFormat = number + recording + "@dynamic";
                }
            } else {
                if (voiceEffect != null && bgEffect != null) {
                    numberFormat = number + bgEffect + voiceEffect + "@dynamic";
                    effectToggle = 1;
                } else {
                    numberFormat = number + "@dynamic";
                }
            }
            String serverName = "sip:" + numberFormat;
            try {
                // If makeCall throws, the native call object is freed and the method returns
                // before logging, tone or activeCall, so activeCall stays null.
                call.makeCall(serverName, prm);
            } catch (Exception e) {
                call.delete();
                return;
            }

            if (callLog == null) {
                callLog = new CallLog();
            }
            callLog.setCallDirection(Constants.CallDirections.directionOutgoing);
            callLog.setOtherPartyNumber(number);
            callLog.setStatus(Constants.CallIconNames.outgoingDataCallingIcon);
            callLog.setOtherPartyName(otherPartyName);
            callLogRepository.insertCallLog(callLog);
            try {
                // The dial tone loops until a later callback stops the player.
                playTone(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set only after a successful makeCall; the hangup, mute and DTMF paths all read it.
            VoiceFunApplication.activeCall = call;
        }
    }

    @Override
    public void onCallIncoming() {
        Log.i(SipConfig.callStateAction, "ringing!!");
    }

    /**
     * Marks the log row as ringing back and sends callIncoming to the listener; the ringing tone
     * plays only when the caller of this callback asks for it.
     */
    @Override
    public void onRinging(boolean playTone) {
        Log.i(SipConfig.callStateAction, "ringing back!!");
        VoiceFunApplication.analytics.logEvent(EventNames.Events.CallEvents.RINGING, null);
        callLog.setStatus(Constants.CallIconNames.outgoingDataRingingBackIcon);
        callLogRepository.updateCallStatus(callLog);
        callLogRepository.updateVfunFlag(callLog.getOtherPartyNumber(), 1);
        if (callStateListener != null) {
            callStateListener.onStateChanged(Constants.CallCodes.callIncoming); // using this code
            // to set call status for ringing back
        }
        Log.d("VoiceFun2DotO", "caller ringing");
        callerRinging = true;
        if (playTone) {
            try {
                playTone(1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * established and callStartTime are set before the listener is notified, so the UI and later
     * teardown see the connected state.
     */
    @Override
    public void onCallEstablished() {
        VoiceFunApplication.analytics.logEvent(EventNames.Events.CallEvents.ESTABLISHED, null);
        established = true;
        callStartTime = Calendar.getInstance().getTime();
        if (callStateListener != null) {
            callStateListener.onStateChanged(Constants.CallCodes.callOutgoing);
        }
        Log.i(SipConfig.callStateAction, "established!!");
        callLog.setStatus(Constants.CallIconNames.outgoingDataEstablishedIcon);
        callLogRepository.updateCallStatus(callLog);
        // Ends the dial or ringing tone once audio is connected.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    /**
     * Saves the duration only for a connected call, then sends actionHangup to itself so that
     * teardown runs in one place.
     */
    @Override
    public void onCallEnded() {
        Log.i(SipConfig.callStateAction, "ended!!");
        if (callStateListener != null) {
            callStateListener.onStateChanged(Constants.CallCodes.callMissed);
        }
        if (established) {
            Date endCallTime = Calendar.getInstance().getTime();
            durationMs = endCallTime.getTime() - callStartTime.getTime();
            try {
                callLog.setDuration(durationMs);
                callLogRepository.updateCallDuration(callLog);
            } catch (java.lang.NullPointerException ne) {
            }
            AppUtils.playEndBeep();
            Log.d("DIALTONE", "stopping dialtonemediaplayer");
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        Intent hangupMakeCallService = new Intent(MakeCallService.this,
                MakeCallService.class);
        hangupMakeCallService.setAction(MakeCallService.actionHangup);
        startService(hangupMakeCallService);
    }

    @Override
    public void onMissedCall() {
        Log.i(SipConfig.callStateAction, "missed!!");
    }

    /**
     * Sends actionStop, records the decline, then plays the engaged tone.
     */
    @Override
    public void onForbidden() {
        Intent intent = new Intent(this, MakeCallService.class);
        intent.setAction(actionStop);
        startService(intent);
        callLog.setStatus(Constants.CallIconNames.outgoingDataDeclinedIcon);
        callLogRepository.updateCallStatus(callLog);
        try {
            playTone(2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        AsyncTask<Void, Void, Void> mAsyncTask;
        // doInBackground sleeps 3000 ms off the main thread, and onPostExecute then stops the
        // player on the main thread, so the engaged tone lasts about three seconds.
        mAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }
        };
        mAsyncTask.execute();
    }

    /**
     * Same sequence as onForbidden, but it records the busy status.
     */
    @Override
    public void onBusy() {
        Log.i(SipConfig.callStateAction, "Busy!!");
        Intent intent = new Intent(this, MakeCallService.class);
        intent.setAction(actionStop);
        startService(intent);
        callLog.setStatus(Constants.CallIconNames.outgoingDataBusyIcon);
        callLogRepository.updateCallStatus(callLog);
        try {
            playTone(2);
        } catch (IOException e) {
            e.printStackTrace();
        }
        AsyncTask<Void, Void, Void> mAsyncTask;
        mAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }
        };
        mAsyncTask.execute();
    }

    /**
     * The row is created here if none exists, so the non-member status can still be recorded.
     */
    @Override
    public void onNotFound() {
        Log.i(SipConfig.callStateAction, "UserNotFound!!");
        Intent intent = new Intent(this, MakeCallService.class);
        intent.setAction(actionStop);
        startService(intent);
        if (callLog == null) {
            callLog = new CallLog();
            callLog.setCallDirection(Constants.CallDirections.directionOutgoing);
            callLog.setOtherPartyNumber(number);
            callLog.setStatus(Constants.CallIconNames.outgoingDataCallingIcon);
            callLog.setOtherPartyName(otherPartyName);
            callLogRepository.insertCallLog(callLog);
        }
        callLog.setStatus(Constants.CallIconNames.outgoingDataNonVoiceFunIcon);
        callLogRepository.updateCallStatus(callLog);
    }

    /**
     * Sends actionStop and records the offline status; no tone is played.
     */
    @Override
    public void onUnavailable() {
        Log.i(SipConfig.callStateAction, "UserUnavailable!!");
        Intent intent = new Intent(this, MakeCallService.class);
        intent.setAction(actionStop);
        startService(intent);
        callLog.setStatus(Constants.CallIconNames.outgoingDataOfflineIcon);
        callLogRepository.updateCallStatus(callLog);
    }

    @Override
    public void onCallResume() {

    }


    @Override
    public void onCallHold() {

    }

    /**
     * Code 0 selects the dial tone, 1 the ringing tone and 2 the engaged tone; any other code
     * returns without touching the player.
     */
    public void playTone(final int code) throws IOException {
        Log.i("DIALTONE", "State Changed" + code);
        final String audioFile;
        switch (code) {
            case 0:
                audioFile = "dial_tone.wav";
                break;
            case 1:
                audioFile = "ringing.wav";
                break;
            case 2:
                audioFile = "engaged.wav";
                break;

            default:
                return;
        }
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            Log.i("DIALTONE", " resetting the mediaplayerDIAL");
            mediaPlayer.stop();
        }
        // Reset in every state, so a tone still preparing also makes way for the new one.
        mediaPlayer.reset();
        // Offset and length are passed because an asset's descriptor can point into the packaged
        // app file rather than a standalone file.
        final AssetFileDescriptor afd = getAssets().openFd(audioFile);
        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength
                ());
        // The voice-call stream routes the tone like call audio, so the earpiece or speakerphone
        // setting applies to it.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mediaPlayer.setLooping(true);
        // Preparation is asynchronous, so playback starts in onPrepared and not when this method
        // returns.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i("DIALTONE", "media prepared." + audioFile);
                mp.start();
            }
        });
    }

    /**
     * The activity must implement CallStateListener; otherwise the cast throws ClassCastException.
     */
    public void attachActivity(Activity activity) {
        callStateListener = (CallStateListener) activity;
    }

    /**
     * Receives Constants.CallCodes values from this service, on the thread that calls
     * onStartCommand or the call callbacks.
     */
    public interface CallStateListener {
        void onStateChanged(long state);
    }

    public class ServiceBinder extends Binder {
        public MakeCallService getServiceInstance() {
            return MakeCallService.this;
        }
    }

    /**
     * The tones go out as "#", then "*" before each character of backgroundMusic + voice, then
     * "#"; for example backgroundMusic "4" and voice "5" send #, *, 4, *, 5, #.
     */
    private void sendDtmfSequence(String voice, String backgroundMusic) {
        // Each dtmf character is sent separately.
        String concatDialTones = backgroundMusic + voice;
        String dialTone;
        VoiceFunApplication.activeCall.dialDtmf("#");
        Log.i("dtmfChar", "Start");
        Log.i("dtmfChar", "11");
        for (int i = 0; i < concatDialTones.length(); i++) {
            dialTone = Character.toString(concatDialTones.charAt(i));
            Log.i("dtmfChar", "10");
            Log.i("dtmfChar", dialTone);
            VoiceFunApplication.activeCall.dialDtmf("*");
            VoiceFunApplication.activeCall.dialDtmf(dialTone);
        }
        Log.i("dtmfChar", "11");
        VoiceFunApplication.activeCall.dialDtmf("#");
        Log.i("dtmfChar", "End");
    }
}
