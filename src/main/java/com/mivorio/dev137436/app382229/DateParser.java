package com.mivorio.dev137436.app382229;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Reads the dates of feeds: RFC 822 as RSS writes them, or ISO 8601. */
public final class DateParser {
    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm zzz",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when it is in none of the formats. */
    public static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
