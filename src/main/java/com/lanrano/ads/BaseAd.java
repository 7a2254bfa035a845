/*
 * Base view for one ad provider. AdsManager constructs subclasses reflectively with (Context,
 * AdsInfo, Handler) and calls load to place the view. The subclass then reports once through
 * onLoadOk or onLoadFailed, which post MSG_START_OK or MSG_LOAD_FAILED to the handler. Margins
 * keep a smart banner clear of navigation bars and display cutouts, and from API 31 they are
 * recomputed when the insets change. resume and pause keep a live flag that AdsManager checks
 * before showing or hiding.
 */
package com.lanrano.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

abstract class BaseAd extends FrameLayout implements AdsInfo.AdsInfoInterface {

    protected final AdsInfo info;
    private final Handler handler;

    private boolean isLive;
    /**
     * Ensures at most one result message per load; cleared by release so that a reload can report
     * again.
     */
    private boolean loadMSGSent;
    /**
     * Smart banner width in dp from AdsManager; while it is 0, no margins are computed.
     */
    private int smartBannerWidth;
    private boolean useSmartBanner;
    private boolean displayInsetsListenerSet;

    public BaseAd(Context context, AdsInfo info, Handler handler) {
        super(context);
        this.info = info;
        this.handler = handler;
    }

    public abstract void setNPA(boolean npa);

    public abstract boolean isAvailable();

    public void setUseSmartBanner(int width) {
        this.useSmartBanner = true;
        this.smartBannerWidth = width;
    }

    /**
     * Subclasses that size smart banners override this and getSmartBannerHeight.
     */
    public boolean supportsSmartBanners() {
        return false;
    }

    public int getSmartBannerHeight(Context context, int width, int orientation) {
        return 0;
    }

    protected boolean useSmartBanner() {
        return useSmartBanner;
    }

    protected int getSmartBannerWidth() {
        return smartBannerWidth;
    }

    @SuppressLint("NewApi")
    private void updateLayoutParams(AdsManager adsManager, WindowInsets displayInsets) {
        LayoutParams fllp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        if (getOSVersion() >= 28 && smartBannerWidth > 0) {
            // Insets given to the listener are used first; otherwise the manager's current root
            // insets are used.
            WindowInsets rootInsets = displayInsets != null ? displayInsets : adsManager.getRootWindowInsets();

            if (rootInsets != null) {
                NavigationInsets navInsets = new NavigationInsets(rootInsets, false);
                DisplayCutout cutout = rootInsets.getDisplayCutout();

                if (cutout != null) {
                    if (getOSVersion() >= 29) {
                        int bannerHeight = getSmartBannerHeight(adsManager.getContext(), smartBannerWidth, AdsManager.SMART_BANNER_ORIENTATION_AUTO);
                        int bannerTop = adsManager.getRootViewHeight() - (Math.max(navInsets.bottomInset, cutout.getSafeInsetBottom()) + bannerHeight);

                        if (cutout.getSafeInsetLeft() >= navInsets.leftInset &&
                                cutout.getBoundingRectLeft().bottom >= bannerTop) {
                            fllp.leftMargin = cutout.getSafeInsetLeft();
                        } else {
                            fllp.leftMargin = navInsets.leftInset;
                        }
                        if (cutout.getSafeInsetRight() >= navInsets.rightInset &&
                            cutout.getBoundingRectRight().bottom >= bannerTop) {
                            fllp.rightMargin = cutout.getSafeInsetRight();
                        } else {
                            fllp.rightMargin = navInsets.rightInset;
                        }
                    } else {
                        fllp.leftMargin = Math.max(navInsets.leftInset, cutout.getSafeInsetLeft());
                        fllp.rightMargin = Math.max(navInsets.rightInset, cutout.getSafeInsetRight());
                    }
                    fllp.bottomMargin = Math.max(navInsets.bottomInset, cutout.getSafeInsetBottom());

                } else {
                    fllp.leftMargin = navInsets.leftInset;
                    fllp.rightMargin = navInsets.rightInset;
                    fllp.bottomMargin = navInsets.bottomInset;
                }
            }
        }
        setLayoutParams(fllp);
    }

    /**
     * The insets listener is registered only once per instance, even across reloads.
     */
    public void load(final AdsManager adsManager, boolean npa) {
        updateLayoutParams(adsManager, null);

        if (getOSVersion() >= 31 && !displayInsetsListenerSet) {
            displayInsetsListenerSet = true;
            setOnApplyWindowInsetsListener(new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    updateLayoutParams(adsManager, insets);
                    // The insets are returned unconsumed, so other views still receive them.
                    return insets;
                }
            });
        }
    }

    /**
     * The live flag is updated before the subclass hook runs.
     */
    public final void resume() {
        isLive = true;
        onResume();
    }

    public final boolean isLive() {
        return isLive;
    }

    public final void pause () {
        isLive = false;
        onPause();
    }

    protected void onResume() {}

    protected void onPause() {}

    public void release() {
        loadMSGSent = false;
    }

    /**
     * Whichever of failure or success is reported first is the only message sent until release.
     */
    protected void onLoadFailed() {
        if (loadMSGSent) {
            return;
        }
        loadMSGSent = true;
        handler.sendEmptyMessage(AdsManager.MSG_LOAD_FAILED);
    }

    protected void onLoadOk() {
        if (loadMSGSent) {
            return;
        }
        loadMSGSent = true;
        handler.sendEmptyMessage(AdsManager.MSG_START_OK);
    }

    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }
}
