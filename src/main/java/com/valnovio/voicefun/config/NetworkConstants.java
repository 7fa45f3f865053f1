/*
 * Holds the scheme names and the int codes that RequestTask compares with == to choose between GET
 * and POST handling.
 */
package com.valnovio.voicefun.config;

public class NetworkConstants {
    public static class Schemes {
        public static String HTTP = "http";
        public static String HTTPS = "https";
    }
    public static class RequestModes {
        public static int GET = 1;
        public static int POST = 2;
    }
}
