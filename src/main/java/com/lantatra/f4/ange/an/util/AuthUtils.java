/*
 * Holds one auth token in a process-wide static field; reads return it trimmed, or null when none
 * is set.
 */
package com.lantatra.f4.ange.an.util;

public class AuthUtils {
    private static String authToken;

    public static String getAuthToken() {
        return null == authToken ? authToken : authToken.trim();
    }

    public static void setAuthToken(String authToken) {
        AuthUtils.authToken = authToken;
    }
}
