/*
 * Groups fixed keys, numeric codes and name strings into nested classes for other code to read.
 * Every field is public, static and not final, so code anywhere can reassign it at runtime.
 */
package com.valnovio.voicefun.utils;

public class Constants {

    /**
     * String keys for country code entries: name, code and dial code.
     */
    public static class CountryCodeKeys {
        public static String name = "name";
        public static String code = "code";
        public static String dialCode = "dial_code";
    }

    /**
     * Numeric call states. callRinging and callRingingAlt share the value 6, so a code of 6 cannot
     * tell them apart. The values jump from 6 to 11.
     */
    public static class CallCodes {
        public static long callIncoming = 1;
        public static long callOutgoing = 2;
        public static long callMissed = 3;
        public static long callDeclined = 4;
        public static long callEnded = 5;
        public static long callRinging = 6;
        public static long callRingingAlt = 6;
        public static long callBusy = 11;
        public static long callEstablished = 12;
        public static long callOnHold = 13;
        public static long callDisconnected = 14;
    }

    /**
     * Call direction labels as lowercase strings.
     */
    public static class CallDirections {
        public static String directionIncoming = "incoming";
        public static String directionOutgoing = "outgoing";
    }

    /**
     * Icon name strings. The fields named outgoing use the og_ prefix, and the rest use ic_.
     */
    public static class CallIconNames {
        public static String dataCallRingingIcon = "ic_data_call_ringing";
        public static String dataCallEstablishedIcon = "ic_data_call_established";
        public static String dataCallDeclinedIcon = "ic_data_call_declined";
        public static String dataCallMissedIcon = "ic_data_call_missed";
        public static String dataCallEndedIcon = "ic_data_call_ended";
        public static String voiceCallRingingIcon = "ic_voice_call_ringing";
        public static String voiceCallMissedIcon = "ic_voice_call_missed";
        public static String voiceCallDeclinedIcon = "ic_voice_call_declined";
        public static String voiceCallEstablishedIcon = "ic_voice_call_established";
        public static String outgoingDataRingingBackIcon = "og_data_call_ringing_back";
        public static String outgoingDataEstablishedIcon = "og_data_call_established";
        public static String outgoingDataEndedIcon = "og_data_call_ended";
        public static String outgoingDataBusyIcon = "og_data_call_busy";
        public static String outgoingDataDeclinedIcon = "og_data_call_declined";
        public static String outgoingDataNotPickedUpIcon = "og_data_call_not_picked_up";
        public static String outgoingDataOfflineIcon = "og_data_call_offline";
        public static String outgoingDataCallingIcon = "og_data_call_calling";
        public static String outgoingDataNonVoiceFunIcon = "og_data_call_non_voicefun";
        public static String outgoingVoiceCallIcon = "og_voice_call";
    }
}
