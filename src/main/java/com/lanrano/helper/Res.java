package com.lanrano.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Sizes and drawables at an effective density, which may be higher than the device's (0 keeps the
 * device density).
 */
public class Res {

    private final Context context;
    private final int dpi;
    private final float density;

    public Res(Context context, int overrideDpi) {
        this.context = context;
        // For example, 480 dpi gives a density of 480 / 160 = 3.0, so s(56) is 168 px.
        dpi = overrideDpi > 0 ? overrideDpi : context.getResources().getDisplayMetrics().densityDpi;
        density = dpi / (float)DisplayMetrics.DENSITY_DEFAULT;
    }

    public int s(int dp) {
        return Math.round(dp * density);
    }

    public void ts(TextView tv, int size) {
        // The size is set in pixels from the same density, so the system font scale does not
        // change it.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * density);
    }

    /**
     * Loaded as for a screen of the effective density, so its intrinsic size matches s().
     */
    public Drawable getDrawable(int id) {
        return context.getResources().getDrawableForDensity(id, dpi, null);
    }

    /**
     * A drawable with its own state, so a color filter set on it touches no other.
     */
    public BitmapDrawable createBitmapDrawable(Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static void setBG(View v, Drawable d) {
        v.setBackground(d);
    }

    public static void cacheView(View v) {
        // A hardware layer caches the view's drawing until uncacheView clears it.
        v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static void uncacheView(View v) {
        v.setLayerType(View.LAYER_TYPE_NONE, null);
    }
}
