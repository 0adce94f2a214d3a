package com.mivorio.dev137436.app382229;

/** When an interstitial's action runs: before or after the ad shows, or once it is closed or dismissed. */
final class InterstitialState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSED = 2;
    static final int ON_CLOSED_OR_DISMISSED = 3;

    private InterstitialState() {
    }
}
