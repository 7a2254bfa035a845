/*
 * Lays out a footer strip with two images. A disclaimer image sits in a wrap-content inner
 * RelativeLayout at the top-left, and a logo is pinned to the right edge, centered vertically.
 */
package com.drabevik.hydra.android.layout;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drabevik.hydra.android.R;

public class DisclaimerContainer extends RelativeLayout {

    public DisclaimerContainer(Context context, float density) {
        super(context);
        
        // The inner layout takes the default top-left position of the outer RelativeLayout.
        RelativeLayout disclaimerLayout = new RelativeLayout(context);
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            disclaimerLayout.setLayoutParams(params);
            addView(disclaimerLayout);
        }
        
        ImageView disclaimer = new ImageView(context);
        {
            disclaimer.setImageResource(R.drawable.disclaimer);
            disclaimerLayout.addView(disclaimer);
        }

        ImageView logo = new ImageView(context);
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                // The right margin is 7dp scaled by density and truncated, for example (int) 14.0
                // = 14 px at density 2.
                params.setMargins(0, 0, (int) (7*density), 0);
            }
            logo.setLayoutParams(params);
            logo.setImageResource(R.drawable.logo);
            addView(logo);
        }
    }
}
