/*
 * Maps left and right names onto start and end rules and margins, so layouts written with left and
 * right follow the layout direction. isRTL reads the direction of the default locale.
 */
package com.lanrano.helper;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Locale;

/**
 * Left and right as written for a left-to-right layout, mirrored for right-to-left locales.
 */
public class Dir {

    /**
     * Start and end rules, resolved by the layout's direction.
     */
    public static final int ALIGN_PARENT_LEFT = RelativeLayout.ALIGN_PARENT_START;
    public static final int ALIGN_PARENT_RIGHT = RelativeLayout.ALIGN_PARENT_END;
    public static final int RIGHT_OF = RelativeLayout.END_OF;

    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void setLeftMargin(ViewGroup.MarginLayoutParams lp, int margin) {
        lp.setMarginStart(margin);
    }

    public static void setRightMargin(ViewGroup.MarginLayoutParams lp, int margin) {
        lp.setMarginEnd(margin);
    }

    public static void setTextAlignment(View v, int alignment) {
        v.setTextAlignment(alignment);
    }
}
