package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Times and byte counts as the screens show them. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatSeconds(int seconds) {
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }

    public static String formatMillis(int millis) {
        return formatSeconds(Math.max(millis, 0) / 1000);
    }

    /** format with the bytes so far and the total, each as a short size such as "1.2 MB". */
    public static String formatByteProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progressBytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatByteSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kilobytes, small enough for a ProgressBar's int values. */
    public static int toProgressValue(long bytes) {
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
