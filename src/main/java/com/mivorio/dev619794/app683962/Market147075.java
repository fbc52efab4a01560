/*
 * Opens this app's store listing, read as a sublink string from resources. It goes to the Amazon
 * store, an alternate store, or Google Play, depending on what MarketUtils reports. Each branch
 * hands openLink a store-scheme link plus a web link.
 */
package com.mivorio.dev619794.app683962;

import android.content.Context;
import android.widget.Toast;

public class Market147075 {
	
    @SuppressWarnings("deprecation")
	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market147075_sublink);
        if(MarketUtils.isAmazonMarket()) {
            final String appId = MarketUtils.getAmazonAppId(sublink);
            // An empty Amazon app id shows a toast instead of opening anything.
            if(appId.length() > 0) {
                MarketUtils.openLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateMarket()) {
            final String data = MarketUtils.getAlternateMarketLink(context, sublink);
            // A null or empty alternate link does nothing, with no toast.
            if(data != null && !data.equals("")) {
                MarketUtils.openLink(context, data, data);
            }
        } else {
            String marketLink, webLink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                marketLink = "market://" + sublink;
                webLink = "http://play.google.com/store/apps/" + sublink;
            } else if (sublink.startsWith("dev?")) {
                marketLink = "market://" + sublink;
                webLink = "https://play.google.com/store/apps/" + sublink;
            } else {
                marketLink = "market://" + sublink;
                webLink = "http://play.google.com/store/" + sublink;

            }

            MarketUtils.openLink(context, marketLink, webLink);
        }
	}
}
