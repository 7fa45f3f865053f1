// Stand-in for pjsua2's sample-app MyAccount (native SIP stack's Java sample): passes account events to the observer.
package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.pjsip_status_code;

import java.util.ArrayList;

public class MyAccount extends Account {
    public ArrayList<MyBuddy> buddyList = new ArrayList<MyBuddy>();
    public AccountConfig cfg;

    public MyAccount(AccountConfig config) {
        cfg = config;
    }

    @Override
    public void onRegState(pjsip_status_code code, String reason, int expiration) {
        MyApp.observer.notifyRegState(code, reason, expiration);
    }

    @Override
    public void onIncomingCall(int callId) {
        // The call id arrives as a plain int here, while pjsua2 passes it inside
        // OnIncomingCallParam.
        MyApp.observer.notifyIncomingCall(new MyCall(this, callId));
    }
}
