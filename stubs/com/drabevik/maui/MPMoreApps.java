package com.drabevik.maui;

import android.content.Context;

/**
 * The "more apps" list. Its entries come from the maker's server, which is not here, so no entry
 * is ever fetched and nothing is shown.
 */
public class MPMoreApps {

    /**
     * What the list needs from the app hosting it.
     */
    public interface IMoreAppsInfoProvider {
        int getDpi();

        String getContactUrl();

        void onMAHasNewEntry();

        void onMANewEntrySeenByUser();

        void openMarketPage(String appName, String releaseName, String pkg);

        boolean initializeAds();

        int getMarketId();
    }

    private final Context context;
    private IMoreAppsInfoProvider provider;
    private boolean showAdsOnFirstOpen;

    public MPMoreApps(Context context) {
        this.context = context;
    }

    public void setShowAdsOnFirstOpen(boolean show) {
        showAdsOnFirstOpen = show;
    }

    public void initMoreApps(IMoreAppsInfoProvider provider) {
        this.provider = provider;
    }

    public void release() {
        provider = null;
    }
}
