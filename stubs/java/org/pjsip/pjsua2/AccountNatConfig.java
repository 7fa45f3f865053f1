// Stand-in for pjsua2's AccountNatConfig (native SIP stack): an account's NAT traversal setting.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }
}
