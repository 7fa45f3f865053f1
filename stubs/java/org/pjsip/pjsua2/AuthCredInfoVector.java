// Stand-in for pjsua2's AuthCredInfoVector (native SIP stack): a list of credentials.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
