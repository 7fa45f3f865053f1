// Stand-in for the far end of this phone's calls (the SIP server and the other phone): what the start and the tests do in its place.
package org.pjsip.pjsua2;

import java.util.List;

/**
 * Each method acts at once on the calling thread and delivers the callbacks the SIP stack would:
 * MyCall.onCallState and the stream callbacks, which reach the app's MyAppObserver.
 */
public final class FarEnd {

    private FarEnd() {
    }

    /** The URI of the last call the app made, for example "sip:9876543210000@dynamic". */
    public static String lastDialedUri() {
        return Endpoint.instance().lastDialedUri;
    }

    /** The DTMF digits the app sent since it made its last call, for example "#*0*0*0*0*0#". */
    public static String dtmfDigits() {
        return Endpoint.instance().dtmfDigits.toString();
    }

    /** The called phone rings: the live call becomes EARLY with reason "Ringing". */
    public static void ring() {
        liveCall().changeState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, "Ringing");
    }

    /** The called party answers: the audio stream starts, then the call becomes CONFIRMED. */
    public static void answer() {
        liveCall().connect();
    }

    /** The called party or the server refuses: the call is DISCONNECTED with the given reason. */
    public static void reject(String reason) {
        liveCall().end(reason);
    }

    /** The other party hangs up: the call is DISCONNECTED with "Normal call clearing". */
    public static void hangup() {
        liveCall().end("Normal call clearing");
    }

    /** The caller gives up before this phone answers: DISCONNECTED with "Request Terminated". */
    public static void cancel() {
        liveCall().end("Request Terminated");
    }

    /**
     * The given number calls this phone: the first account announces a new incoming call from
     * "sip:<number>@<registrar host>".
     */
    public static void ringFrom(String number) {
        Endpoint ep = Endpoint.instance();
        Account account = ep.accounts.get(0);
        int callId = ep.nextCallId++;
        ep.incomingUris.put(callId, "sip:" + number + "@"
                + account.config.getRegConfig().getRegistrarUri().replace("sip:", ""));
        account.onIncomingCall(callId);
    }

    /** The most recent call that is not disconnected. */
    private static Call liveCall() {
        List<Call> calls = Endpoint.instance().calls;
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return calls.get(i);
            }
        }
        throw new IllegalStateException("No call in progress");
    }
}
