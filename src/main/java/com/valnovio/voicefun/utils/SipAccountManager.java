/*
 * Sets up the PJSIP stack, registers one SIP account and reacts to the stack's callbacks as its
 * MyAppObserver. initPjsip must run before registerAccount, since both use the shared
 * VoiceFunApplication.sipApp that initPjsip creates. Callbacks record registration and call state
 * in static fields of VoiceFunApplication. Call events go out as broadcasts with action
 * SipConfig.callStateAction and an int "msg_type" extra: 2 live state, 7 call ended, 8 stream
 * created, 9 stream destroyed. At most one incoming call is kept as activeCall.
 */
package com.valnovio.voicefun.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.listeners.Notifier;
import com.valnovio.voicefun.services.IncomingCallService;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.app.MyAccount;
import org.pjsip.pjsua2.app.MyApp;
import org.pjsip.pjsua2.app.MyAppObserver;
import org.pjsip.pjsua2.app.MyBuddy;
import org.pjsip.pjsua2.app.MyCall;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipAccountManager implements MyAppObserver {

    /**
     * Set by registerAccount, either to a newly added account or to the first one already in
     * sipApp.accList. notifyBuddyState reads its buddy list.
     */
    public MyAccount account;

    private AccountConfig accountConfig;
    Notifier listener = null;

    String sipUser;
    String sipPassword;
    Context context;

    public void setListener(Notifier listener) {
        this.listener = listener;
    }

    public SipAccountManager(String sipUser,String sipPassword, Context context) {
        this.sipUser = sipUser;
        this.sipPassword = sipPassword;
        this.context = context;
    }

    /**
     * Only the first call creates and initialises the shared MyApp, passing this object as
     * observer and the app's files directory. Later calls, even from other instances, do nothing,
     * so the first instance stays the observer.
     */
    public void initPjsip(){

        if(VoiceFunApplication.sipApp==null) {
            VoiceFunApplication.sipApp = new MyApp();
          VoiceFunApplication.sipApp.init(this, context.getFilesDir().getAbsolutePath());

            try {
                // Opus gets priority 133 in the endpoint's codec list. Each try block catches its
                // own failure, so a codec error does not stop initialisation. The enumeration
                // below only logs id, description and priority.
                MyApp.ep.codecSetPriority("opus",(short)133);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CodecInfoVector codecInfoVector = MyApp.ep.codecEnum();
                for (int i = 0; i < codecInfoVector.size(); i++) {
                    CodecInfo codecInfo = codecInfoVector.get(i);
                    Log.i("CODECINFO", "Id= " + codecInfo.getCodecId() + " desc:-" + codecInfo.getDesc() + " Priority" + codecInfo.getPriority());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Keeps the app to a single account: with none yet it builds and adds one, otherwise it
     * refreshes the timers on the first existing account.
     */
    public void registerAccount() {
        if (VoiceFunApplication.sipApp.accList.size() == 0) {

            // For user 1001 the identity is "sip:1001@dynamic". The registrar uses the configured
            // host, and the proxy adds sipServerPort; both values come from SipConfig.
            String userURI = "sip:" + sipUser + "@dynamic";
            String registrarURI = "sip:" + SipConfig.sipServerHost;

            String proxyURI = "sip:" + SipConfig.sipServerHost + ":" + SipConfig.sipServerPort;
            accountConfig = new AccountConfig();
            accountConfig.setIdUri(userURI);
            accountConfig.getRegConfig().setRegistrarUri(registrarURI);
            // Registration is retried every 15 seconds after a failure and requested for 60
            // seconds each time. The reuse path below sets the same two values, so both paths
            // agree.
            accountConfig.getRegConfig().setRetryIntervalSec(15);
            accountConfig.getRegConfig().setTimeoutSec(60);

            AuthCredInfoVector creds = accountConfig.getSipConfig()
                    .getAuthCreds();
            creds.clear();
            // Digest credentials with realm "*" answer a challenge from any realm, and data type 0
            // means the password is given as plain text.
            creds.add(new AuthCredInfo("Digest", "*", sipUser, 0,
                    sipPassword));
            StringVector proxies = accountConfig.getSipConfig().getProxies();
            proxies.clear();
            if (proxyURI.length() != 0)
                proxies.add(proxyURI);

            // ICE is enabled for NAT traversal, and the video flags make outgoing video start and
            // incoming video show without extra calls.
            accountConfig.getNatConfig().setIceEnabled(true);
            accountConfig.getVideoConfig().setAutoTransmitOutgoing(true);
            accountConfig.getVideoConfig().setAutoShowIncoming(true);

            account = VoiceFunApplication.sipApp.addAcc(accountConfig);
        }else{
            // Reusing index 0 assumes that entry is this app's account. Its stored config is
            // changed in place and then pushed with modify.
            account = VoiceFunApplication.sipApp.accList.get(0);
            accountConfig = account.cfg;
            accountConfig.getRegConfig().setTimeoutSec(60);
            accountConfig.getRegConfig().setRetryIntervalSec(15);
            try {
                account.modify(accountConfig);
            }catch (Exception ex){

            }
        }

    }

    @Override
    public void notifyRegState(final pjsip_status_code code, final String reason,
                               int expiration) {
        Log.i("voicefun2_testing", "reason: " + reason);
        Log.i("voicefun2_testing", "status code: " + code);

        String status_text = "";
        if (expiration == 0)
            status_text += "Unregistration";
        else
            status_text += "Registration";
        // Success requires status class 2 (for example 200 / 100 = 2) and a non-zero expiration,
        // and only then is the config file saved. Any other result, including a successful
        // unregistration, clears registrationSucceeded.
        if (expiration != 0 && (code.swigValue() / 100 == 2)) {
            VoiceFunApplication.registrationSucceeded = true;
            VoiceFunApplication.sipApp.saveConfigFile();
        } else {
            VoiceFunApplication.registrationSucceeded = false;
        }
        String state;

        // The text combines both checks: a 200 with expiration 0 gives "Unregistration
        // successful", and a 403 on registering gives "Registration failed: " followed by the
        // reason.
        if (code.swigValue() / 100 == 2)
            state = status_text + " successful";
        else
            state = status_text + " failed: " + reason;

        VoiceFunApplication.statusCode=code;
        VoiceFunApplication.registrationStatus = state;
        if (code==null){
            Log.i("PJSIPMSG","Code is null");
        }
    }


    @Override
    public void notifyIncomingCall(MyCall call) {
        CallOpParam prm = new CallOpParam();
        // A call is taken only if none is active and isRegistered is false. It is answered with
        // 180 Ringing rather than accepted, kept as activeCall and handed to IncomingCallService.
        if(VoiceFunApplication.activeCall==null && !VoiceFunApplication.isRegistered) {
            Log.i("PJSIP_FIX", "Call=null,no call is active");
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            try {
                Log.i("PJSIP_FIX", "Trying to send ringing");
                call.answer(prm);
            }catch (Exception ex){
                Log.e("PJSIP_FIX", ex.getMessage());
            }
            VoiceFunApplication.activeCall = call;

            Log.i("PJSIP_FIX", "Firing up callactivity!!");
            startIncomingCallService();
        }else{
            Log.i("PJSIP_FIX", "Call!=null,one call is active");
            // Otherwise the new call is refused with 486 Busy Here and its native object is
            // released with delete, leaving the current activeCall untouched.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
            try {
                Log.i("PJSIP_FIX", "Trying to hangup latest call!");
                call.hangup(prm);
            }catch(Exception ex){
                Log.e("PJSIP_FIX", ex.getMessage());
            }

            call.delete();
        }

    }

    private void startIncomingCallService() {
        Intent callServiceIntent = new Intent(context, IncomingCallService.class);
        callServiceIntent.setAction(IncomingCallService.ACTION_START);
        context.startService(callServiceIntent);
    }


    @Override
    public void notifyCallState(MyCall call) {

        if(VoiceFunApplication.activeCall==null) Log.i("PJSIP_FIX","Current call is null");
        if(VoiceFunApplication.activeCall!=null) Log.i("PJSIP_FIX","Current call: "+VoiceFunApplication.activeCall.getId()+" - -  call: "+call.getId());

        // Events for any call other than activeCall are dropped, so only the call kept by
        // notifyIncomingCall produces broadcasts.
        if (VoiceFunApplication.activeCall==null || call.getId() != VoiceFunApplication.activeCall.getId()) {
            return;
        }
        CallInfo ci = null;
        try
        {
            ci = call.getInfo();
            Log.i("PJSIP_STATE", "getting call state!!");
            Log.i("PJSIP_STATE", "State text: "+ci.getStateText());
            Log.i("PJSIP_STATE", "Id: "+ci.getId());
            Log.i("PJSIP_STATE", "Call ID string:  "+ci.getCallIdString());
            Log.i("PJSIP_STATE", "Call local contact: "+ci.getLocalContact());
            Log.i("PJSIP_STATE", "Call local uri: "+ci.getLocalUri());
            Log.i("PJSIP_STATE", "Call remote contact: "+ci.getRemoteContact());
            Log.i("PJSIP_STATE", "Call remote uri: "+ci.getRemoteUri());
            Log.i("PJSIP_STATE", "Call last reason: "+ci.getLastReason());
            Log.i("PJSIP_STATE", "----------------------------------------------------------------");
        }
        catch (Exception e)
        {
            Log.e("PJSIP_FIX", "Error getting callinfo!!");
            Log.e("PJSIP_FIX",e.getMessage());
            ci = null;
        }
        final CallInfo callInfo = ci;
        Intent intent = new Intent(SipConfig.callStateAction);
        // If the call info could not be read, the call is treated as still live. Every state short
        // of disconnected sends msg_type 2 and keeps the call in liveCall.
        if(callInfo==null || callInfo.getState()!=pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            intent.putExtra("msg_type", 2);
            VoiceFunApplication.liveCall = call;
            Log.i("PJSIP_FIX", "Sending call state2");
        }else{
            // Clearing activeCall on disconnect lets notifyIncomingCall take the next call. The
            // final CallInfo is kept for receivers of msg_type 7.
            VoiceFunApplication.activeCall=null;
            VoiceFunApplication.callInfo = callInfo;
            intent.putExtra("msg_type", 7);
            Log.i("PJSIP_FIX", "Sending event call ended!!");
        }
        Log.i("PJSIP_FIX", "Broadcasted the event!!");
        context.sendBroadcast(intent);

    }

    @Override
    public void notifyCallMediaState(MyCall call) {
    }

    @Override
    public void notifyBuddyState(MyBuddy buddy) {
        int index = account.buddyList.indexOf(buddy);
        if (index >= 0) {
        }
    }

    /**
     * Passes the stack's network-change notice back to sipApp.
     */
    @Override
    public void notifyChangeNetwork() {
        VoiceFunApplication.sipApp.handleNetworkChange();
    }

    @Override
    public void notifyStreamDestroyed(MyCall call) {
        // Stream events carry no call id, so receivers learn only that media stopped (9) or
        // started (8) for some call.
        Intent intent = new Intent(SipConfig.callStateAction);
        intent.putExtra("msg_type", 9);
        Log.i("PJSIP_FIX", "Sending event Stream Destroyed!!");
        context.sendBroadcast(intent);
    }

    @Override
    public void notifyStreamCreated(MyCall call) {
        Intent intent = new Intent(SipConfig.callStateAction);
        intent.putExtra("msg_type", 8);
        Log.i("PJSIP_FIX", "Sending event Stream Created!!");
        context.sendBroadcast(intent);
    }

}
