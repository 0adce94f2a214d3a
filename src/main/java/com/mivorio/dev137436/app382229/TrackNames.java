package com.mivorio.dev137436.app382229;

import android.content.Context;

import java.util.Arrays;

/** Names of the entries of activity 000, the launcher. */
public final class TrackNames {

    private TrackNames() {
    }

    /** The title of entry index, or the app's name for no entry. */
    public static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }

    /** The entry of the given screen, -1 when it has none. */
    public static int getDefaultIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(context.getClass().getSimpleName());
    }
}
