/*
 * Wraps an AdMob banner in the base ad container. load builds a fresh AdView, sizes it, reports
 * success or failure to the base class and sends the request. Pause, resume and release act only
 * on the current AdView, and release drops it so later lifecycle calls do nothing.
 */
package com.lanrano.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

/**
 * AdMob banner. The consent given through setNPA goes with every request as the "npa" extra.
 */
public class Admob extends BaseAd {

    private AdView adView;
    private boolean npa;

    public Admob(Context context, AdsInfo info, Handler handler) {
        super(context, info, handler);
    }

    public static void initialize(Activity activity, final Runnable callback) {
        // The callback runs once initialization reports completion; the status is ignored.
        MobileAds.initialize(activity, status -> callback.run());
    }

    @Override
    public void setNPA(boolean npa) {
        this.npa = npa;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean supportsSmartBanners() {
        return true;
    }

    @Override
    public int getSmartBannerHeight(Context context, int width, int orientation) {
        // An adaptive anchored size for the given width in the requested orientation, or in the
        // current one for any other value; the result is in pixels.
        AdSize size;
        if (orientation == AdsManager.SMART_BANNER_ORIENTATION_PORTRAIT) {
            size = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, width);
        } else if (orientation == AdsManager.SMART_BANNER_ORIENTATION_LANDSCAPE) {
            size = AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(context, width);
        } else {
            size = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, width);
        }
        return size.getHeightInPixels(context);
    }

    @Override
    public void load(AdsManager adsManager, boolean npa) {
        super.load(adsManager, npa);

        adView = new AdView(getContext());
        adView.setAdUnitId(info.adUnitId);
        // A fixed banner size is used when the base class does not pick a smart banner.
        adView.setAdSize(useSmartBanner() ?
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), getSmartBannerWidth()) :
                AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Both outcomes go to the base class, which keeps the load state.
                onLoadOk();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                onLoadFailed();
            }
        });
        // Wrap size, so the container takes the ad's own size.
        addView(adView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        AdRequest.Builder builder = new AdRequest.Builder();
        // Follows the value last set by setNPA, not the npa argument, which only goes to
        // super.load.
        if (this.npa) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adView.loadAd(builder.build());
    }

    @Override
    protected void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void release() {
        super.release();
        if (adView != null) {
            removeView(adView);
            adView.destroy();
            // Null makes onResume and onPause skip the destroyed view.
            adView = null;
        }
    }
}
