/*
 * A touchable layout that stacks an image and a white delete label, both centred, and dims the
 * image while it is pressed. onTouchEvent consumes down, up and cancel, restores full opacity on
 * up or cancel, and calls performClick only on up, so click listeners set by callers run from
 * there. The image setters and getters forward to the inner image so callers can style it without
 * touching the label.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class DeleteButton extends RelativeLayout {

	public RelativeLayout container;
	
	private ImageView image;
	private TextView text;
	
	
	
	public DeleteButton(Context context) {
		super(context);
		
		// With sound effects off, the performClick call in onTouchEvent plays no system click
		// sound.
		setSoundEffectsEnabled(false);

		image = new ImageView(context);
		RelativeLayout.LayoutParams rlLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlLp.addRule(CENTER_IN_PARENT);
		image.setLayoutParams(rlLp);
		addView(image);

		text = new TextView(context);
		rlLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlLp.addRule(CENTER_IN_PARENT);
		text.setLayoutParams(rlLp);
		text.setText(R.string.history_delete);
		text.setTextColor(Color.WHITE);
		addView(text);
		
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true on down is what makes the view receive the later up or cancel for the
			// same gesture.
			image.setAlpha(0xA0);
			ret = true;
			break;
		
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			image.setAlpha(0xFF);
			if (event.getAction() == MotionEvent.ACTION_UP)
				performClick();
			ret = true;
			break;
		}

		return ret;
	}
	
	public void setImageResource(int res) {
		image.setImageResource(res);
	}
	
	public Drawable getDrawable() {
		return image.getDrawable();
	}
	
	/**
	 * Alpha here is the 0 to 255 image alpha and affects only the image, leaving the label opaque.
	 */
	public void setAlpha(int alpha) {
		image.setAlpha(alpha);
	}
}
