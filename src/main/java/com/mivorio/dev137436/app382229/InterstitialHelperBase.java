/*
 * Base for interstitial ad helpers. show() either shows a ready ad or starts loading one, and runs
 * the caller's completion action at a point chosen by the subclass's getAdState(): before showing,
 * right after, when the ad closes, or when it closes or is dismissed. The action is held in
 * pendingAction and cleared after it runs, so one show call runs it at most once, and each of
 * those points also calls InterstitialActivity.dismiss(). Static members shared by all helpers
 * follow the audio service: registerReceiver installs one AudioServiceReceiver for state
 * broadcasts, and while awaitingItem is set, a Paused state stores the broadcast's current item in
 * currentItem and clears the flag.
 */
package com.mivorio.dev137436.app382229;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static AudioItem currentItem;
    static boolean awaitingItem = false;
    static boolean loaded;
    boolean enabled = true;
    static Context appContext;
    private Runnable pendingAction;

    private static AudioServiceReceiver audioReceiver;

    /**
     * The null check registers the receiver only once; unregisterReceiver resets the field so it
     * can be registered again.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    protected abstract int getAdState();

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    public final boolean show(Activity activity, Runnable completionCallback) {
        pendingAction = completionCallback;
        // In BEFORE_SHOW mode the action runs before any show or load attempt, and the later check
        // finds it already cleared.
        if (getAdState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            InterstitialActivity.dismiss();
        }

        boolean result = isReady() ? tryShow(activity) : tryLoad(activity);
        // A failed show or load, or AFTER_SHOW mode, runs the action now; otherwise it waits for
        // onClosed or onDismissed.
        if (!result || getAdState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            InterstitialActivity.dismiss();
        }
        return result;
    }

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isReady();

    protected abstract boolean tryLoad(Activity activity);

    protected void onPause() {
    }

    protected abstract void reset();

    protected final void onClosed() {
        // A close runs the action in both close modes, but a dismissal runs it only in
        // ON_CLOSED_OR_DISMISSED mode.
        if (getAdState() == InterstitialState.ON_CLOSED || getAdState() == InterstitialState.ON_CLOSED_OR_DISMISSED) {
            runPendingAction();
        }
        InterstitialActivity.dismiss();
    }

    protected final void onDismissed() {
        if (getAdState() == InterstitialState.ON_CLOSED_OR_DISMISSED) {
            runPendingAction();
        }
        InterstitialActivity.dismiss();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev137436.app382229.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app382229.extra.STATE");
                    // Enum.valueOf throws if the state extra is missing or names no PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app382229.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
