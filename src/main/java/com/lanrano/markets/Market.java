package com.lanrano.markets;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * The store the app is published on (1, Google Play) and the app's own entry there.
 */
public class Market {

    public final int market;
    public final MarketInfo appInfo;

    public Market(int market, MarketInfo appInfo) {
        this.market = market;
        this.appInfo = appInfo;
    }

    /**
     * Opens the store app on the page of info.pkg; without a store app, the web page if webFallback.
     */
    public void openMarketPage(Activity activity, MarketInfo info, boolean webFallback) {
        // The market: link needs an installed store app; without one startActivity throws
        // ActivityNotFoundException.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + info.pkg)));
        } catch (ActivityNotFoundException e) {
            // With webFallback false, a missing store app opens nothing and the caller sees no
            // error.
            if (webFallback) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + info.pkg)));
            }
        }
    }
}
