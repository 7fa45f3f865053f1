// Stand-in for pjsua2's CallOpParam (native SIP stack): the status code sent with answer or hangup.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode;

    public CallOpParam() {
    }

    /**
     * The argument is ignored here, while pjsua2 fills in default call settings when it is true.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }
}
