package com.mivorio.dev137436.app382229;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AnalyticsTracker$1 implements com.flurry.android.b {

    @Override
    public final void a() {
        // Sets "package_name" through a.a before the "app_launch" event is sent with the same
        // value.
        a.a("package_name", "com.mivorio.dev137436.app382229");

        Map<String, String> update = new HashMap<String, String>();
        update.put("package_name", "com.mivorio.dev137436.app382229");
        a.a("app_launch", update);
    }
}
