// Stand-in for pjsua2's CallInfo (native SIP stack): a snapshot of a call taken by Call.getInfo().
package org.pjsip.pjsua2;

public class CallInfo {
    int id;
    pjsip_inv_state state;
    String lastReason;
    pjsip_role_e role;
    String remoteUri;
    String localUri;
    String callIdString;
    final CallMediaInfoVector media = new CallMediaInfoVector();

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    /** The state's name as pjsip prints it, e.g. "CONFIRMED". */
    public String getStateText() {
        return state.name().substring("PJSIP_INV_STATE_".length());
    }

    public String getLastReason() {
        return lastReason;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public String getRemoteContact() {
        // Gives the remote URI, unlike pjsua2, where the remote Contact header is reported apart
        // from the remote URI.
        return remoteUri;
    }

    public String getLocalUri() {
        return localUri;
    }

    public String getLocalContact() {
        return localUri;
    }

    public String getCallIdString() {
        return callIdString;
    }

    public CallMediaInfoVector getMedia() {
        return media;
    }
}
