/*
 * Reads the navigation bar's left, right and bottom insets once, at construction. From API level
 * 30 it uses the typed Insets query, ignoring visibility when stable is asked for. On older levels
 * it falls back to the stable or the system-window inset getters.
 */
package com.lanrano.ads;

import android.annotation.SuppressLint;
import android.graphics.Insets;
import android.os.Build;
import android.view.WindowInsets;

/**
 * The navigation bar insets of a window. Stable insets count the bar even while it is hidden.
 */
class NavigationInsets {

    final int leftInset;
    final int rightInset;
    final int bottomInset;

    /**
     * Lint is suppressed because the API 30 calls sit behind the SDK_INT check.
     */
    @SuppressLint("NewApi")
    NavigationInsets(WindowInsets insets, boolean stable) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets i = stable ? insets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()) :
                                insets.getInsets(WindowInsets.Type.navigationBars());
            leftInset = i.left;
            rightInset = i.right;
            bottomInset = i.bottom;
        } else if (stable) {
            leftInset = insets.getStableInsetLeft();
            rightInset = insets.getStableInsetRight();
            bottomInset = insets.getStableInsetBottom();
        } else {
            leftInset = insets.getSystemWindowInsetLeft();
            rightInset = insets.getSystemWindowInsetRight();
            bottomInset = insets.getSystemWindowInsetBottom();
        }
    }
}
