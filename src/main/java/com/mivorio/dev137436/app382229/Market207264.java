/*
 * Opens the store page named by a string resource, picking the link form from MarketLinks: an
 * Amazon app id, an alternate-market link, or else a Play store path. openLink receives both a
 * store-scheme URI and a web URL, the web URL presumably serving as fallback.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.widget.Toast;

public class Market207264 {
    public void runIntent(Context context) {
        String appAndSearchString = context.getApplicationContext().getResources().getString(R.string.Market207264_sublink);
        if (MarketLinks.isAmazonMarket()) {
            String appId = MarketLinks.getAmazonAppId(appAndSearchString);
            // An empty app id cannot form a link, so only a toast is shown.
            if (appId.length() > 0)
                MarketLinks.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        } else if (MarketLinks.isAlternateMarket()) {
            String link = MarketLinks.getAlternateMarketLink(context, appAndSearchString);
            // A null or empty alternate link opens nothing and shows no message.
            if (link != null && !link.equals(""))
                MarketLinks.openLink(context, link, link);
        } else {
            String marketSearchURL = "http://play.google.com/store/";
            if (appAndSearchString.startsWith("details?") || appAndSearchString.startsWith("developer?"))
                marketSearchURL += "apps/";
            else if (appAndSearchString.startsWith("dev?"))
                marketSearchURL = "https://play.google.com/store/apps/";
            marketSearchURL += appAndSearchString;
            MarketLinks.openLink(context, "market://" + appAndSearchString, marketSearchURL);
        }
    }
}
