package com.lanrano.markets;

/**
 * An app as a store knows it; the store page is found by pkg.
 */
public class MarketInfo {

    public final String appName;
    public final String releaseName;
    public final String pkg;

    /**
     * Nothing is checked here; a null pkg becomes the text "id=null" in both store links.
     */
    public MarketInfo(String appName, String releaseName, String pkg) {
        this.appName = appName;
        this.releaseName = releaseName;
        this.pkg = pkg;
    }
}
