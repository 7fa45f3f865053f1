// Stand-in for pjsua2's AccountRegConfig (native SIP stack): where and for how long an account registers.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private int timeoutSec = 300;
    private int retryIntervalSec = 300;

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public int getTimeoutSec() {
        return timeoutSec;
    }

    public void setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
    }
}
