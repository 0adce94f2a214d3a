/*
 * Sends analytics events tagged with this app's package name through the static methods of a. The
 * session listener sets package_name and logs an app_launch event. trackPageView and trackBannerAd
 * send their own events, and endSession calls a.b(). Those three act only when a.a() returns true,
 * which is also what isReady returns.
 */
package com.mivorio.dev137436.app382229;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsTracker {

    /** Told by the agent when a session starts. */
    static final com.flurry.android.b sessionListener = new com.flurry.android.b() {
        @Override
        public final void a() {
            a.a("package_name", "com.mivorio.dev137436.app382229");

            Map<String, String> update = new HashMap<String, String>();
            update.put("package_name", "com.mivorio.dev137436.app382229");
            a.a("app_launch", update);
        }
    };

    public static void trackPageView(String activityType) {
        if (a.a()) {
            Map<String, String> update = new HashMap<String, String>();

            update.put("package_name", "com.mivorio.dev137436.app382229");

            // A null or empty activityType leaves out the activity_type key, so the page_view
            // event still carries package_name.
            if (activityType != null && !activityType.equals("")) {
                update.put("activity_type", activityType);
            }

            a.a("page_view", update);
        }
    }

    public static void trackBannerAd() {
        if (a.a()) {
            Map<String, String> update = new HashMap<String, String>();
            update.put("package_name", "com.mivorio.dev137436.app382229");

            a.a("banner_ad", update);
        }
    }

    public static void endSession() {
        if (isReady()) {
            a.b();
        }
    }

    public static boolean isReady() {
        return a.a();
    }
}
