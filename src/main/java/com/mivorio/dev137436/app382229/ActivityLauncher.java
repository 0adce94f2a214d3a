package com.mivorio.dev137436.app382229;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity when run, e.g. once an interstitial is done. */
public class ActivityLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
