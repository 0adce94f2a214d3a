package com.mivorio.dev137436.app382229;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Links into the app store this build is published in. */
public final class MarketLinks {
    /** Set for a build published in the Amazon store. */
    static boolean amazonMarket = false;
    /** Set for a build published in another store that handles market:// links. */
    static boolean alternateMarket = false;

    private MarketLinks() {
    }

    public static boolean isAmazonMarket() {
        return amazonMarket;
    }

    public static boolean isAlternateMarket() {
        return alternateMarket;
    }

    /**
     * The Amazon form of a store sublink: "details?id=pkg" gives "android?p=pkg", "search?q=text"
     * gives "android?s=text"; "" for any other sublink.
     */
    public static String getAmazonAppId(String sublink) {
        if (sublink.startsWith("details?id=")) {
            return "android?p=" + sublink.substring("details?id=".length());
        }
        if (sublink.startsWith("search?q=")) {
            return "android?s=" + sublink.substring("search?q=".length());
        }
        return "";
    }

    public static String getAlternateMarketLink(Context context, String sublink) {
        return "market://" + sublink;
    }

    /** Opens link in the store app, or webLink in a browser when no app takes it. */
    public static void openLink(Context context, String link, String webLink) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
