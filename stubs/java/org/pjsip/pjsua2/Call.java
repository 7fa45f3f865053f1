// Stand-in for pjsua2's Call (native SIP stack): an in-memory call whose changes arrive through the same callbacks as pjsip's.
package org.pjsip.pjsua2;

import java.util.UUID;

public class Call {
    private final Account account;
    private int id;
    pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    pjsip_role_e role = pjsip_role_e.PJSIP_ROLE_UAC;
    private String remoteUri = "";
    private String lastReason = "";
    private final String callIdString = UUID.randomUUID().toString();
    /** The call's audio port, present while its stream runs. */
    private AudioMedia audioMedia;

    /**
     * A call id of -1 makes a new call for makeCall. Any other id takes the incoming call the
     * stack announced with that id through Account.onIncomingCall.
     */
    public Call(Account acc, int callId) {
        account = acc;
        id = callId;
        if (callId >= 0) {
            role = pjsip_role_e.PJSIP_ROLE_UAS;
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
            remoteUri = Endpoint.instance().incomingUris.remove(callId);
            Endpoint.instance().calls.add(this);
        }
    }

    /** Sends the INVITE. No callback runs before this returns; the far end answers later. */
    public void makeCall(String dstUri, CallOpParam prm) {
        Endpoint ep = Endpoint.instance();
        id = ep.nextCallId++;
        remoteUri = dstUri;
        state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
        ep.calls.add(this);
        ep.lastDialedUri = dstUri;
        ep.dtmfDigits.setLength(0);
    }

    public int getId() {
        return id;
    }

    public CallInfo getInfo() {
        CallInfo info = new CallInfo();
        info.id = id;
        info.state = state;
        info.lastReason = lastReason;
        info.role = role;
        info.remoteUri = remoteUri;
        info.localUri = account.config.getIdUri();
        info.callIdString = callIdString;
        if (audioMedia != null) {
            info.media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
        }
        return info;
    }

    /** A provisional code such as 180 makes the call EARLY with its reason; 2xx connects it. */
    public void answer(CallOpParam prm) {
        if (prm.getStatusCode().swigValue() < 200) {
            changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, prm.getStatusCode().reason);
        } else {
            // Connects on the calling thread, so onCallMediaState and onCallState run before
            // answer returns, where pjsua2 reports them later from its own thread.
            connect();
        }
    }

    /** Ends the call with the reason phrase of the code sent, so 603 gives "Decline". */
    public void hangup(CallOpParam prm) {
        end(prm.getStatusCode() != null ? prm.getStatusCode().reason : "Normal call clearing");
    }

    public void delete() {
        Endpoint.instance().calls.remove(this);
    }

    public Media getMedia(int medIdx) {
        return medIdx == 0 ? audioMedia : null;
    }

    /** The digits reach the far end in order, where FarEnd.dtmfDigits() reads them. */
    public void dialDtmf(String digits) {
        Endpoint.instance().dtmfDigits.append(digits);
    }

    public void onCallState() {
    }

    public void onCallMediaState() {
    }

    public void onStreamCreated() {
    }

    public void onStreamDestroyed() {
    }

    void changeState(pjsip_inv_state newState, String reason) {
        state = newState;
        lastReason = reason;
        onCallState();
    }

    /** Starts the audio stream, then confirms the call. */
    void connect() {
        audioMedia = new AudioMedia();
        onStreamCreated();
        onCallMediaState();
        changeState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK.reason);
    }

    /** Stops the audio stream if it runs, then disconnects the call with the given reason. */
    void end(String reason) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            throw new IllegalStateException("Call " + id + " is already disconnected");
        }
        if (audioMedia != null) {
            Endpoint.instance().audDevManager().getCaptureDevMedia().stopTransmit(audioMedia);
            audioMedia = null;
            onStreamDestroyed();
        }
        changeState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, reason);
    }
}
