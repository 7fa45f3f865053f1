// Stand-in for pjsua2's Account (native SIP stack): registers with the configured registrar and announces incoming calls.
package org.pjsip.pjsua2;

public class Account {
    AccountConfig config;

    public void create(AccountConfig cfg) {
        config = cfg;
        Endpoint.instance().accounts.add(this);
        register();
    }

    public void modify(AccountConfig cfg) {
        config = cfg;
        register();
    }

    /** With a registrar set, the registration is answered 200 OK for the configured timeout. */
    void register() {
        if (config.getRegConfig().getRegistrarUri().length() > 0) {
            // Reports 200 at once, where pjsua2 reports the registrar's reply later.
            onRegState(pjsip_status_code.PJSIP_SC_OK, pjsip_status_code.PJSIP_SC_OK.reason,
                    config.getRegConfig().getTimeoutSec());
        }
    }

    public void onRegState(pjsip_status_code code, String reason, int expiration) {
    }

    public void onIncomingCall(int callId) {
    }
}
