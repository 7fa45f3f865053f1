/*
 * Shows the in-call screen for an outgoing call and mirrors the state held in MakeCallService.
 * onCreate fills the views from the launch intent, binds to the service and starts a half-second
 * timer loop. The connection callback then copies the service's mute, speaker and effect flags
 * onto the buttons. Button taps never use the bound instance: each sends an action intent through
 * startService. Later changes arrive in onStateChanged, which reads the bound service. A wake lock
 * is taken in onResume and released in onPause, so those two must stay paired.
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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.services.MakeCallService;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.Constants;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class MakeCallActivity extends AppCompatActivity implements MakeCallService.CallStateListener {

    private Intent serviceIntent, launchIntent;
    ImageView profilePicView;
    ImageView muteButton, speakerButton, disconnectButton, effectsButton;
    TextView calleeIdText, timerText, backgroundEffectText, voiceEffectText;
    long callDurationSeconds;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected; onDestroy unbinds only
     * while it is true.
     */
    boolean serviceBound = false;
    /**
     * Null until the binding connects. The timer task checks for null, but onStateChanged reads it
     * directly and so relies on the binding being in place.
     */
    private MakeCallService callService;
    private final Handler timerHandler = new Handler();
    private Runnable timerTask;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iservice) {
            // The cast holds only for the binder MakeCallService returns; the service instance is
            // taken from it and handed this activity.
            MakeCallService.ServiceBinder serviceBinderObject = (MakeCallService.ServiceBinder) iservice;
            serviceBound = true;
            callService = serviceBinderObject.getServiceInstance();
            callService.attachActivity(MakeCallActivity.this);

            // Only the on states change an icon here; an off flag leaves whatever icon the layout
            // set.
            if (callService.muted) {
                muteButton.setImageResource(R.drawable.mute_selcted);
            }
            if (callService.speakerOn) {
                speakerButton.setImageResource(R.drawable.speaker_selected);
            }

            // An effectToggle of 0 hides the effects button, 1 and -1 pick the enabled or disabled
            // icon, and any other value leaves the button unchanged; onStateChanged repeats this
            // mapping.
            if (callService.effectToggle == 0) {
                effectsButton.setVisibility(View.INVISIBLE);
            } else if (callService.effectToggle == 1) {
                effectsButton.setImageResource(R.drawable.effects_enabled);
            } else if (callService.effectToggle == -1) {
                effectsButton.setImageResource(R.drawable.effects_disabled);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    // Defaults to the proximity screen-off wake lock level
    private int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    /**
     * Created anew on each onResume, tagged with this class's local name, and released in onPause.
     */
    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_make_call);

        // With no active call recorded on the application, the screen closes before any view,
        // binding or timer is set up. The lifecycle methods below still run afterwards.
        if (VoiceFunApplication.activeCall == null) {
            finish();
        } else {
            launchIntent = getIntent();
            String calleeNumber = launchIntent.getStringExtra("number");
            String calleeName = launchIntent.getStringExtra("name");

            backgroundEffectText = (TextView) findViewById(R.id.textViewCallScreenSelectedBG);
            voiceEffectText = (TextView) findViewById(R.id.textViewCallScreenSelectedVoice);
            effectsButton = (ImageView) findViewById(R.id.imageViewEffects);

            // Both marker extras must be present for the labels to show. The label texts come from
            // the separate selected_voice and selected_effect extras and are appended to the
            // resource strings. If either marker is missing, the labels leave the layout and the
            // effects button is hidden but keeps its space.
            if (launchIntent.hasExtra("BG_EFFECT") && launchIntent.hasExtra("VOICE_EFFECT")) {
                String selectedVoice = launchIntent.getStringExtra("selected_voice");
                String selectedEffect = launchIntent.getStringExtra("selected_effect");

                voiceEffectText.setText(getResources().getString(R.string.voice_label) + selectedVoice);
                backgroundEffectText.setText(getResources().getString(R.string.bg_sound_label) + selectedEffect);
            } else {
                backgroundEffectText.setVisibility(View.GONE);
                voiceEffectText.setVisibility(View.GONE);
                effectsButton.setVisibility(View.INVISIBLE);
            }

            profilePicView = (ImageView) findViewById(R.id.imageViewProfilePic);
            muteButton = (ImageView) findViewById(R.id.imageViewMute);
            speakerButton = (ImageView) findViewById(R.id.imageViewSpeaker);
            disconnectButton = (ImageView) findViewById(R.id.imageButtonDisconnect);
            calleeIdText = (TextView) findViewById(R.id.textViewCalleeId);
            timerText = (TextView) findViewById(R.id.textViewCallScreenTimer);

            // Set callee details
            if (calleeName == null || calleeName.length() == 0) {
                calleeIdText.setText(calleeNumber);
            } else {
                calleeIdText.setText(calleeName);
            }

            // Intent used to bind to the call service
            serviceIntent = new Intent(MakeCallActivity.this, MakeCallService.class);

            // This button and the other three send an action intent via startService instead of
            // calling callService, so a tap works even before the binding connects; none of them
            // changes an icon itself.
            disconnectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serviceIntent = new Intent(MakeCallActivity.this, MakeCallService.class);
                    serviceIntent.setAction(MakeCallService.actionHangup);
                    startService(serviceIntent);
                }
            });

            muteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent serviceIntent = new Intent(MakeCallActivity.this, MakeCallService.class);
                    serviceIntent.setAction(MakeCallService.actionMute);
                    startService(serviceIntent);
                }
            });

            speakerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serviceIntent = new Intent(MakeCallActivity.this, MakeCallService.class);
                    serviceIntent.setAction(MakeCallService.actionSpeaker);
                    startService(serviceIntent);
                }
            });

            effectsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent serviceIntent = new Intent(MakeCallActivity.this, MakeCallService.class);
                    serviceIntent.setAction(MakeCallService.actionEffect);
                    startService(serviceIntent);
                }
            });

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            // Lets the call screen appear over the lock screen, wake the display and keep it on
            // while the window is shown.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Any failure of the reflective lookup is swallowed, leaving wakeLockFlag at its field
            // default.
            try {
                Field field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                wakeLockFlag = field.getInt(null);
            } catch (Throwable ignored) {
            }

            // This task re-posts itself every 500 ms on the main thread until the screen is
            // destroyed. It shows nothing until the service is bound and the call is established.
            timerTask = new Runnable() {
                @Override
                public void run() {
                    if (callService != null) {
                        if (callService.established) {
                            Date now = Calendar.getInstance().getTime();
                            // Elapsed time is whole seconds since the service's callStartTime; for
                            // example, 75,400 ms elapsed divides down to 75 before formatting.
                            callDurationSeconds = (now.getTime() - callService.callStartTime.getTime()) / 1000;
                            timerText.setText(AppUtils.formatDuration(callDurationSeconds));
                        }
                    }
                    // The task re-posts itself even while nothing is shown, so the loop keeps
                    // running until onDestroy removes it.
                    timerHandler.postDelayed(this, 500);
                }
            };
            // Because onCreate is already on the UI thread, the first run happens immediately.
            runOnUiThread(timerTask);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerHandler.removeCallbacks(timerTask);
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
            }
        } catch (IllegalStateException e) {

        }
    }

    @Override
    protected void onResume() {
super.onResume();
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Each resume makes a fresh lock and acquires it without a timeout, so it stays held until
        // onPause releases it.
        wakeLock = powerManager.newWakeLock(wakeLockFlag, this.getLocalClassName());
        if (!wakeLock.isHeld())
            wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    public void onStateChanged(long callState) {
        // Each call code maps to one screen action. Missed and ringing close the screen, and
        // incoming and outgoing do nothing. Busy, established and on-hold refresh the mute,
        // speaker and effects icons in that order from the service's fields.
        if (callState == Constants.CallCodes.callMissed) {
            finish();
        } else if (callState == Constants.CallCodes.callIncoming
                || callState == Constants.CallCodes.callOutgoing) {

        } else if (callState == Constants.CallCodes.callRinging) {
            finish();
        } else if (callState == Constants.CallCodes.callBusy) {
            // Unlike onServiceConnected, both states are set here, so an icon that was turned on
            // can be turned back off.
            if (callService.muted) {
                muteButton.setImageResource(R.drawable.mute_selcted);
            } else {
                muteButton.setImageResource(R.drawable.mute_deactivated);
            }
        } else if (callState == Constants.CallCodes.callEstablished) {
            if (callService.speakerOn) {
                speakerButton.setImageResource(R.drawable.speaker_selected);
            } else {
                speakerButton.setImageResource(R.drawable.speaker_deactivated);
            }
        } else if (callState == Constants.CallCodes.callOnHold) {

            if (callService.effectToggle == 0) {
                effectsButton.setVisibility(View.INVISIBLE);
            } else if (callService.effectToggle == 1) {
                effectsButton.setImageResource(R.drawable.effects_enabled);
            } else if (callService.effectToggle == -1) {
                effectsButton.setImageResource(R.drawable.effects_disabled);
            }
        }
    }
}
