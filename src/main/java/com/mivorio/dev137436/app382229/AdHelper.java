/*
 * Stand-in for the app's ad code: no ad network can be had here, so banners stay empty and an
 * interstitial goes through NoAdInterstitialHelper (stubs/), an ad network that never has an ad,
 * so its action runs at once.
 */
package com.mivorio.dev137436.app382229;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would fill the layout with a banner; there is none, so it stays empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Shows an interstitial, then runs action. */
    public static void showInterstitial(Activity activity, Runnable action) {
        new NoAdInterstitialHelper().show(activity, action);
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void onActivityRestart() {
    }
}
