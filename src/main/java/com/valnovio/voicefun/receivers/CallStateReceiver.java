/*
 * Turns call-state broadcasts into CallEventHandler callbacks. Each broadcast carries an int
 * "msg_type" extra. For type 2 the receiver reads the live state of
 * VoiceFunApplication.activeCall, and for type 7 it reads the SIP reason text kept in
 * VoiceFunApplication.callInfo. Types 8 and 9 map to hold and resume. A constructor flag picks
 * between two reason tables: with fixMode set, only incoming, established, ended and missed are
 * reported, while the other mode also tells ringing, busy, forbidden, not-found and unavailable
 * apart. Both modes clear VoiceFunApplication.activeCall once they see a disconnect, so later
 * type-2 broadcasts return early.
 */
package com.valnovio.voicefun.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.listeners.CallEventHandler;
import com.valnovio.voicefun.utils.SipConfig;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;

public class CallStateReceiver extends BroadcastReceiver {

    CallEventHandler listener;
    /**
     * Becomes true in the non-fixMode path when a "Ringing" or "Session Progress" reason arrives.
     * A later "Declined" is reported as unavailable only while this is still false.
     */
    private boolean ringing = false;
    /**
     * Fixed at construction and selects which reason table onReceive applies; the one-argument
     * constructor leaves it false.
     */
    private boolean fixMode = false;

    public CallStateReceiver(CallEventHandler listener){
        this.listener = listener;
    }

    public CallStateReceiver(CallEventHandler listener, boolean fixMode){
        this.listener = listener;
        this.fixMode = fixMode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(SipConfig.callStateAction,"received!!" );
        // The default -1 applies when the extra is absent; it matches none of the handled types,
        // so nothing is reported.
        int msgType = intent.getIntExtra("msg_type", -1);

        if (fixMode) {
            if (msgType == 2) {
                // Without an active call (for example after a disconnect cleared it) there is no
                // state to read.
                if (VoiceFunApplication.activeCall == null) return;

                try {
                    CallInfo info = VoiceFunApplication.activeCall.getInfo();
                    Log.i("PJSIP_FIX", String.valueOf(info.getState()));

                    Log.i("PJSIP_FIX", info.getLastReason());
                    Log.i("PJSIP_FIX", String.valueOf(info.getId()));
                    Log.i("PJSIP_FIX", info.getStateText());
                    // This compares SWIG ordinals, so it relies on pjsip's invite states being
                    // ordered with every setup state before CONFIRMED. Only the callee side (UAS
                    // role) counts as an incoming call.
                    if(info.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) { // < CONFIRMED
                        if(info.getRole() == pjsip_role_e.PJSIP_ROLE_UAS){
                            listener.onCallIncoming();
                        }

                    } else if (info.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) { // >= CONFIRMED
                        if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                            listener.onCallEstablished();
                        } else if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {//disconnected
                            // In this mode the type-2 path clears the shared call reference; the
                            // type-7 path below only reports.
                            VoiceFunApplication.activeCall = null;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else if(msgType == 7){
                // Reads the shared callInfo snapshot, not activeCall, so it does not depend on
                // activeCall still being set.
                if(VoiceFunApplication.callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED){
                    // "Decline" or "Normal call clearing" end the call, and "Request Terminated"
                    // counts as missed. Any other reason reports nothing in this mode.
                    if(VoiceFunApplication.callInfo.getLastReason().equals("Decline") || VoiceFunApplication.callInfo.getLastReason().equals("Normal call clearing")){
                        listener.onCallEnded();
                    }else if(VoiceFunApplication.callInfo.getLastReason().equals("Request Terminated")){
                        listener.onMissedCall();
                    }
                }
            }
        } else {

            if (msgType == 2) {
                if (VoiceFunApplication.activeCall == null) return;

                try {
                    CallInfo info = VoiceFunApplication.activeCall.getInfo();
                    Log.i(SipConfig.callStateAction, String.valueOf(info.getState()));

                    Log.i(SipConfig.callStateAction, info.getLastReason());
                    Log.i(SipConfig.callStateAction, String.valueOf(info.getId()));
                    Log.i(SipConfig.callStateAction, info.getStateText());
                    if(info.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) { // < CONFIRMED
                        if(info.getRole() == pjsip_role_e.PJSIP_ROLE_UAS){
                            listener.onCallIncoming();
                        }
                        // "Ringing" gives onRinging(true) and "Session Progress" gives
                        // onRinging(false); both set the ringing flag.
                        if(info.getLastReason().equals("Ringing")){
                            ringing = true;
                            listener.onRinging(true);
                        }else if(info.getLastReason().equals("Session Progress")){
                            ringing = true;
                            listener.onRinging(false);
                        }

                    } else if (info.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()
                            && info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) { // CONFIRMED
                        listener.onCallEstablished();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msgType == 7) {
                if (VoiceFunApplication.callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    if (VoiceFunApplication.callInfo.getLastReason().equals("Decline") || VoiceFunApplication.callInfo.getLastReason().equals("Declined")
                        || VoiceFunApplication.callInfo.getLastReason().equals("Normal call clearing")) {
                        // Example: a "Declined" reason before any ringing reason gives
                        // onUnavailable, while the same reason after "Ringing" gives onCallEnded.
                        if (VoiceFunApplication.callInfo.getLastReason().equals("Declined") && !ringing) listener.onUnavailable();
                        else listener.onCallEnded();
                    } else if (VoiceFunApplication.callInfo.getLastReason().equals("Forbidden")) {
                        listener.onForbidden();
                    } else if (VoiceFunApplication.callInfo.getLastReason().equalsIgnoreCase("Busy here")) {
                        listener.onBusy();
                    } else if (VoiceFunApplication.callInfo.getLastReason().equals("Not Found")) {
                        listener.onNotFound();
                    } else if (VoiceFunApplication.callInfo.getLastReason().equalsIgnoreCase("Temporarily unavailable")) {
                        listener.onUnavailable();
                    } else if (VoiceFunApplication.callInfo.getLastReason().equals("Request Timeout")) {
                        listener.onCallEnded();
                    } else {
                        listener.onCallEnded();
                    }
                    // Cleared for every disconnect reason, after the listener has run.
                    VoiceFunApplication.activeCall = null;
                }
            }
        }

        // Checked outside the mode branches, so hold and resume are reported in both modes.
        if(msgType == 8){
            listener.onCallHold();
        } else if(msgType == 9){
            listener.onCallResume();
        }
    }
}
