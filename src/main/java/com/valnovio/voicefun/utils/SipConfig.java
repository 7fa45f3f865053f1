/*
 * Holds the SIP server host and port strings and the broadcast action name that SipAccountManager
 * puts on its call-state intents.
 */
package com.valnovio.voicefun.utils;

public class SipConfig {

    public static String sipServerHost = "203.0.113.10";
    public static String sipProxyHost = "203.0.113.20";
    public static String sipServerPort = "25060";
    public static String sipPort = "5060";
    public static String callStateAction = "PJSIP_CheckState";
}
