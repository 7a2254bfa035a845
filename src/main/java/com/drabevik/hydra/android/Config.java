/*
 * Supplies ad and market settings, with a single Admob entry in ADS_INFO. It starts Admob through
 * initialize, whose callback forwards to init.onInited.
 */
package com.drabevik.hydra.android;

import android.app.Activity;

import com.lanrano.ads.Admob;
import com.lanrano.ads.AdsInfo;

public class Config extends BaseConfig {

    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";

    public static final int MARKET = 1;
    public static final String MARKET_ID = null;
    public static final String MARKET_WEB_ID = null;

    public static final AdsInfo[] ADS_INFO = { new AdsInfo(Admob.class, ADMOB_ID) };

    public static void initialize(Activity activity, ConfigInit init){
        Admob.initialize(activity, () -> {
            init.onInited();
        });
    }
}
