// Stand-in for pjsua2's sample-app MyBuddy (native SIP stack's Java sample): a presence buddy; the app only names the type.
package org.pjsip.pjsua2.app;

public class MyBuddy {
}
