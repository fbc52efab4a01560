package com.mivorio.dev619794.app683962;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Links to the app's page in the market this build is for.
 */
final class MarketUtils {

    static final String GOOGLE_PLAY = "google";
    static final String AMAZON = "amazon";

    /**
     * The market this build is for: GOOGLE_PLAY, AMAZON, or the web address that an alternate
     * market's app pages start with.
     */
    static String market = GOOGLE_PLAY;

    static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    static boolean isAlternateMarket() {
        return !GOOGLE_PLAY.equals(market) && !isAmazonMarket();
    }

    /**
     * Amazon's id for the app a Play sublink names: "details?id=pkg" gives "android?p=pkg". Empty
     * when the sublink names no app.
     */
    static String getAmazonAppId(String sublink) {
        String packageName = sublink.startsWith("details?") ? Uri.parse("market://" + sublink).getQueryParameter("id") : null;
        return packageName != null && packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** The alternate market's page for the sublink; empty when this build is for no such market. */
    static String getAlternateMarketLink(Context context, String sublink) {
        return isAlternateMarket() ? market + sublink : "";
    }

    /** Opens the market's own link when an app takes it, else the web link. */
    static void openLink(Context context, String marketLink, String webLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
