/*
 * Text view whose setColorScheme gives the text and the top compound drawable one color, tinting
 * the drawable with SRC_IN so only its shape remains.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class AnimatedTextView extends TextView {

	public AnimatedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AnimatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedTextView(Context context) {
		super(context);
	}

	public void setColorScheme(int color) {

		final Drawable[] drawables = getCompoundDrawables();
		if (drawables != null && drawables.length > 2) {

			// Index 1 of getCompoundDrawables is the top drawable; the left, right and bottom ones
			// keep their own colors.
			Drawable d = drawables[1];
			if (d != null)
				d.setColorFilter(color, PorterDuff.Mode.SRC_IN);

		}

		setTextColor(color);

	}

}
