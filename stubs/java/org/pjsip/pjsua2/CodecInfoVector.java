// Stand-in for pjsua2's CodecInfoVector (native SIP stack): a list of codecs.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CodecInfoVector extends ArrayList<CodecInfo> {
}
