/*
 * Holds the view only weakly, so a runnable that is waiting to run does not keep its view from
 * being collected.
 */
package com.mivorio.dev137436.app382229;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/** Starts an animation on a weakly referenced view unless the view is gone. */
final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation templateAnimation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = templateAnimation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        Animation anim = animation;
        // Does nothing if the view was garbage-collected or no animation was supplied.
        if (view == null || anim == null) {
            return;
        }

        // INVISIBLE views still get the animation; only GONE views are skipped.
        if (view.getVisibility() != View.GONE) {
            view.startAnimation(anim);
        }
    }
}
