// Stand-in for pjsua2's pjsip_status_code (native SIP stack): the SIP response codes the app sends, with their reason phrases.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    /**
     * Only four codes here, while pjsua2 defines the full range of SIP response codes.
     */
    PJSIP_SC_RINGING(180, "Ringing"),
    PJSIP_SC_OK(200, "OK"),
    PJSIP_SC_BUSY_HERE(486, "Busy Here"),
    PJSIP_SC_DECLINE(603, "Decline");

    private final int value;
    final String reason;

    pjsip_status_code(int value, String reason) {
        this.value = value;
        this.reason = reason;
    }

    public int swigValue() {
        return value;
    }
}
