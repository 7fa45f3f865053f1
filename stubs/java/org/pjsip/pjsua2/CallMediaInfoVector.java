// Stand-in for pjsua2's CallMediaInfoVector (native SIP stack): a list of call streams.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector extends ArrayList<CallMediaInfo> {
}
