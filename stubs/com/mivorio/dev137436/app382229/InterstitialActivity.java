/*
 * Stand-in for the activity an interstitial ad network shows its ad in. No ad is ever shown here,
 * so there is never one to dismiss.
 */
package com.mivorio.dev137436.app382229;

final class InterstitialActivity {

    private InterstitialActivity() {
    }

    static void dismiss() {
    }
}
