// Stand-in for pjsua2's pjmedia_type (native SIP stack): the media type of a call stream.
package org.pjsip.pjsua2;

public enum pjmedia_type {
    /**
     * Only audio here, while pjsua2 also defines none, video, application and unknown.
     */
    PJMEDIA_TYPE_AUDIO(1);

    private final int value;

    pjmedia_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
