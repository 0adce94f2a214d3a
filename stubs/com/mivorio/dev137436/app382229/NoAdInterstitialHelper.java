/*
 * Stand-in for an interstitial ad network: it never has an ad, so show() runs its action at once.
 */
package com.mivorio.dev137436.app382229;

import android.app.Activity;

final class NoAdInterstitialHelper extends InterstitialHelperBase {

    @Override
    protected int getAdState() {
        return InterstitialState.AFTER_SHOW;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryLoad(Activity activity) {
        return false;
    }

    @Override
    protected void reset() {
    }
}
