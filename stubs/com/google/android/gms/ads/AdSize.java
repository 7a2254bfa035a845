// Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return anchored(context, width, 0);
    }

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return anchored(context, width, 1);
    }

    public static AdSize getLandscapeAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return anchored(context, width, 2);
    }

    // An anchored banner is 15% of the screen height in that orientation, kept within 50-90 dp.
    private static AdSize anchored(Context context, int width, int orientation) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int h = orientation == 0 ? dm.heightPixels :
                orientation == 1 ? Math.max(dm.widthPixels, dm.heightPixels) :
                Math.min(dm.widthPixels, dm.heightPixels);
        return new AdSize(width, Math.max(50, Math.min(90, (int)(h / dm.density * 0.15f))));
    }
}
