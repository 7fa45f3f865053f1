// Stand-in for pjsua2's CodecInfo (native SIP stack): a codec the endpoint offers and its priority.
package org.pjsip.pjsua2;

public class CodecInfo {
    private final String codecId;
    short priority;

    CodecInfo(String codecId, short priority) {
        this.codecId = codecId;
        this.priority = priority;
    }

    public String getCodecId() {
        return codecId;
    }

    public String getDesc() {
        return "";
    }

    public short getPriority() {
        return priority;
    }
}
