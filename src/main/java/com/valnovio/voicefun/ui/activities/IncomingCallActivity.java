/*
 * Drives the screen for a call arriving through IncomingCallService. Button taps send action
 * intents to that service, and a binding to the same service supplies the caller text, the mute
 * and speaker state and the call start time. The service's call codes arrive in onEvent, which
 * swaps the incoming panel for the ongoing one, refreshes icons or closes the screen. A
 * half-second repeating task fills in the call timer once the service marks the call established.
 * A proximity wake lock is taken in onResume and released in onPause.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.services.IncomingCallService;
import com.valnovio.voicefun.services.MakeCallService;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.Constants;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class IncomingCallActivity extends BaseActivity implements IncomingCallService.CallEventListener {

    /**
     * Built in onCreate and used only for bindService; each button tap builds its own intent to
     * the same service.
     */
    private Intent serviceIntent;
    ImageView muteButton;
    ImageView speakerButton;
    ImageView disconnectButton;
    private TextView callTimerText;
    ImageView effectsButton;
    ImageButton answerButton;
    ImageButton declineButton;
    TextView calleeIdText;
    RelativeLayout ongoingCallLayout;
    LinearLayout incomingCallLayout;
    /**
     * Whole seconds since the service's callStartTime, refreshed by the timer task.
     */
    long callDuration;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    /**
     * Set only in onServiceConnected and null until the binding arrives, so any code that reads it
     * depends on the connection having been made.
     */
    private IncomingCallService callService;

    /**
     * True from onServiceConnected until onServiceDisconnected; onDestroy unbinds only while it is
     * true.
     */
    boolean serviceBound = false;
    /**
     * Created on the UI thread, so the timer task it reposts runs there and may touch views.
     */
    private final Handler timerHandler = new Handler();
    private Runnable timerTask;

    /**
     * Lock level handed to newWakeLock in onResume; if the reflective lookup in onCreate fails,
     * this value stays in place.
     */
    private int wakeLockFlag =
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);

        // Without an active call in the application there is nothing to show, so the user goes to
        // the splash screen and no views or service binding are set up.
        if (VoiceFunApplication.activeCall == null){
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }else {
            answerButton = (ImageButton) findViewById(R.id.buttonAnswercall);
            declineButton = (ImageButton) findViewById(R.id.buttonDeclineCall);
            calleeIdText = (TextView) findViewById(R.id.textViewCalleeId);
            muteButton = (ImageView) findViewById(R.id.imageViewMute);
            speakerButton = (ImageView) findViewById(R.id.imageViewSpeaker);
            disconnectButton = (ImageView) findViewById(R.id.imageButtonDisconnect);
            effectsButton = (ImageView) findViewById(R.id.imageViewEffects);
            // The effects control is hidden on this screen.
            effectsButton.setVisibility(View.GONE);
            callTimerText = (TextView) findViewById(R.id.textViewCallScreenTimer);

            incomingCallLayout = (LinearLayout) findViewById(R.id.relativeLayoutIncomingCall);
            ongoingCallLayout = (RelativeLayout) findViewById(R.id.relativeLayoutOngoingCall);

            // Mute, speaker, answer and decline only send an action to the service; the icons
            // change later when the service reports its state back.
            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent muteIntent = new Intent(IncomingCallActivity.this, IncomingCallService.class);
                    muteIntent.setAction(MakeCallService.actionMute);
                    startService(muteIntent);
                }
            });

            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent speakerIntent = new Intent(IncomingCallActivity.this, IncomingCallService.class);
                    speakerIntent.setAction(MakeCallService.actionSpeaker);
                    startService(speakerIntent);
                }
            });

            answerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent answerIntent = new Intent(IncomingCallActivity.this, IncomingCallService.class);
                    answerIntent.setAction(IncomingCallService.ACTION_ANSWER);
                    startService(answerIntent);
                }
            });

            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent declineIntent = new Intent(IncomingCallActivity.this, IncomingCallService.class);
                    declineIntent.setAction(IncomingCallService.ACTION_DECLINE);
                    startService(declineIntent);
                }
            });

            serviceIntent = new Intent(this, IncomingCallService.class);

            // Hangs up through the service, which closes this screen once the call has ended.
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent hangupIntent = new Intent(IncomingCallActivity.this, IncomingCallService.class);
                    hangupIntent.setAction(IncomingCallService.ACTION_HANGUP);
                    startService(hangupIntent);
                }
            });

            // BIND_AUTO_CREATE starts the service if it is not running; the connection result
            // arrives later through serviceConnection.
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            if (serviceBound){
                calleeIdText.setText(callService.callerNumber);
            }

            // Lets the call screen appear over the lock screen, wake the display and keep it on
            // while the screen is open.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            );
            // Any failure of the lookup is swallowed, and the default proximity flag remains.
            try {
                Field field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                wakeLockFlag = field.getInt(null);
            }catch (Throwable t){
                // ignore
            }


            // Reposts itself every 500 ms until the screen is destroyed; the timer text changes only
            // once the service reports an established call. Example: 65,400 ms since callStartTime
            // gives callDuration 65 whole seconds.
            timerTask = new Runnable() {
                @Override
                public void run() {
                    if (callService != null && callService.callEstablished) {
                        Date now = Calendar.getInstance().getTime();
                        long time = now.getTime() - callService.callStartTime.getTime();
                        // Integer division drops the fraction of a second.
                        callDuration = (time / 1000);
                        callTimerText.setText(AppUtils.formatDuration(callDuration));
                    }
                    // Posted again whatever the call state, so the loop keeps running until
                    // onDestroy removes it.
                    timerHandler.postDelayed(this, 500);
                }
            };
            // onCreate runs on the UI thread, so the first tick runs at once and later ticks
            // follow every 500 ms.
            runOnUiThread(timerTask);
        }
    }

    /**
     * Receives the binder of IncomingCallService and copies the service's current state into the
     * views.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the LocalBinder that IncomingCallService hands out.
            IncomingCallService.LocalBinder binder = (IncomingCallService.LocalBinder) service;
            serviceBound = true;
            callService = binder.getServiceInstance();
            // Hands this screen, which implements the service's CallEventListener, to the service.
            callService.bindActivity(IncomingCallActivity.this);
            // The lookup may have ended before this screen bound, so its result is shown here too.
            calleeIdText.setText(callService.callerDetail != null ? callService.callerDetail : callService.callerNumber);

            // Restores the selected icons for any mute or speaker state the service already holds.
            if (callService.muted){
                muteButton.setImageResource(R.drawable.mute_selcted);
            }
            if (callService.speakerOn){
                speakerButton.setImageResource(R.drawable.speaker_selected);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag makes onDestroy skip unbinding; callService keeps its last
            // reference.
            serviceBound = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting timer so it no longer runs against a destroyed screen.
        timerHandler.removeCallbacks(timerTask);
        // Unbinding depends on the flag, and an IllegalStateException from it is ignored so that
        // destruction carries on.
        try{
            if (serviceBound) {
                unbindService(serviceConnection);
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new wake lock is made on each resume, tagged with this class's local name, and held
        // until onPause.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                wakeLockFlag,
                getLocalClassName());
        //wake_lock
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause follows an onResume, so wakeLock is set; the check avoids releasing a lock that
        // is not held, which would throw.
        if (wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    /**
     * Maps the service's call codes onto the screen. Missed and ringing close it, outgoing swaps
     * the incoming panel for the ongoing one, busy refreshes the mute icon, established refreshes
     * the speaker icon, and disconnected shows the caller detail. The busy, established and
     * disconnected branches read callService, so they expect the binding to be in place. The
     * incoming code changes nothing.
     */
    @Override
    public void onEvent(long eventCode) {
        if (eventCode == Constants.CallCodes.callMissed){
            finish();
        }else if (eventCode == Constants.CallCodes.callIncoming){

        }else if (eventCode == Constants.CallCodes.callOutgoing){
            incomingCallLayout.setVisibility(View.GONE);
            ongoingCallLayout.setVisibility(View.VISIBLE);
        }else if (eventCode == Constants.CallCodes.callRinging){

            finish();
        }else if (eventCode == Constants.CallCodes.callBusy){
            // The icon follows the service's muted flag both ways, selected or deactivated.
            if (callService.muted) {
                muteButton.setImageResource(R.drawable.mute_selcted);
            }else {
                muteButton.setImageResource(R.drawable.mute_deactivated);
            }

        }else if (eventCode == Constants.CallCodes.callEstablished){
            if (callService.speakerOn) {
                speakerButton.setImageResource(R.drawable.speaker_selected);
            }else {
                speakerButton.setImageResource(R.drawable.speaker_deactivated);
            }
        }else if (eventCode == Constants.CallCodes.callDisconnected){
            calleeIdText.setText(callService.callerDetail);
        }
    }
}
