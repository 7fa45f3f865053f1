// Stand-in for pjsua2's sample-app MyAppObserver (native SIP stack's Java sample): the callbacks the app receives.
package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.pjsip_status_code;

public interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(MyCall call);

    void notifyCallState(MyCall call);

    void notifyCallMediaState(MyCall call);

    void notifyBuddyState(MyBuddy buddy);

    void notifyChangeNetwork();

    void notifyStreamCreated(MyCall call);

    void notifyStreamDestroyed(MyCall call);
}
