// Stand-in for pjsua2's pjsua_call_media_status (native SIP stack): the status of a call stream.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
    /**
     * Only active here, while pjsua2 also has none, local hold, remote hold and error.
     */
    PJSUA_CALL_MEDIA_ACTIVE(1);

    private final int value;

    pjsua_call_media_status(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
