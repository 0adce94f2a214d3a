/*
 * Stand-in for the Flurry analytics agent, with just the members AnalyticsTracker calls. No
 * analytics service can be reached here, so no session is ever active and nothing is sent.
 */
package com.flurry.android;

import java.util.Map;

public final class a {

    private a() {
    }

    /** Whether a session is active. */
    public static boolean a() {
        return false;
    }

    /** Sets a session property. */
    public static void a(String key, String value) {
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> parameters) {
    }

    /** Ends the session. */
    public static void b() {
    }
}
