/*
 * Holds screen figures in static fields, filled by init from the context's display metrics and
 * configuration; until then they keep the defaults below.
 */
package com.lanrano.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Figures of the real screen, read again by init() when each activity is created.
 */
public class ScreenInfo {

    /**
     * Until init runs, these match a baseline-density screen.
     */
    private static float density = 1f;
    private static int dpi = DisplayMetrics.DENSITY_DEFAULT;
    private static float width, height;
    private static int size;

    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        dpi = dm.densityDpi;
        // in dp
        width = dm.widthPixels / density;
        height = dm.heightPixels / density;
        // Only the size bits of screenLayout are kept.
        size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isTablet() {
        // Large and xlarge count as tablets.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getDpi() {
        return dpi;
    }

    public static float getWidth() {
        return width;
    }

    public static float getHeight() {
        return height;
    }

    /**
     * The screen-layout size class: 1 small, 2 normal, 3 large, 4 xlarge.
     */
    public static int getSize() {
        return size;
    }

    /**
     * Uses the real density, unlike Res.s, which can use an overridden one.
     */
    public static int s(int dp) {
        return Math.round(dp * density);
    }
}
