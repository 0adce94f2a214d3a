/*
 * Opens the store page named by the Market41426_sublink string resource, choosing the link form
 * from what MarketLinks reports: an Amazon app link, a link resolved for an alternate store, or a
 * Google Play market URI paired with a web URL built from the same id.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.widget.Toast;

public class Market41426
{
    public void runIntent(Context context)
    {
        String itemId = context.getApplicationContext().getResources().getString(R.string.Market41426_sublink);

        if (MarketLinks.isAmazonMarket())
        {
            String realId = MarketLinks.getAmazonAppId(itemId);
            // An empty Amazon id opens nothing and shows a short toast instead.
            if (realId.length() > 0)
                MarketLinks.openLink(context, "amzn://apps/" + realId, "http://www.amazon.com/gp/mas/dl/" + realId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (MarketLinks.isAlternateMarket())
            {
                itemId = MarketLinks.getAlternateMarketLink(context, itemId);
                // A null or empty resolved link ends here silently, with no toast.
                if (itemId == null || itemId.equals(""))
                {
                    return;
                }

                MarketLinks.openLink(context, itemId, itemId);
            }
            else
            {
                MarketLinks.openLink(context, "market://" + itemId, itemId.startsWith("details?") || itemId.startsWith("developer?") ? "http://play.google.com/store/apps/" + itemId : (itemId.startsWith("dev?") ? "https://play.google.com/store/apps/" + itemId : "http://play.google.com/store/" + itemId));
            }
        }
    }
}
