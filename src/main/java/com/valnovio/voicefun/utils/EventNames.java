/*
 * Holds the string names of registration and call events in nested static classes, so every caller
 * uses one spelling per event.
 */
package com.valnovio.voicefun.utils;

public class EventNames {

	public static class Events {

		public static class RegistrationEvents {
			/**
			 * These fields are static but not final, so any code can reassign a name at run time
			 * and every later reader sees the new value.
			 */
			public static String COMPLETED="registration_completed";
			public static String ATTEMPTED="registration_attempted";
			public static String SUBMITTED="registration_submitted";

			public static String OTP_SUBMITTED="registration_otp_submitted";
			public static String OTP_RESENT="registration_otp_resent";
			public static String OTP_CALL="registration_otp_call";
			public static String NUMBER_EDITED="registration_number_edited";
			public static String SMS_AUTO_READ="registration_sms_auto_read";
			public static String PROFILE_SET="registration_profile_set";
		}

		public static class CallEvents{
			public static String INCOMING="call_incoming";
			public static String OUTGOING="call_outgoing";
			public static String RINGING="call_ringing";
			public static String ESTABLISHED="call_established";
		}
	}
}
