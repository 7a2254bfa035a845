/*
 * An EditText that zeroes the vertical part of each trackball event, so only horizontal trackball
 * motion reaches the normal handling.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

class ProfileEditText extends EditText {
	
	public ProfileEditText(Context context) {
		super(context);
	}
	
	public boolean onTrackballEvent(MotionEvent e) {
		if (e.getY() != 0) {
			e.setLocation(e.getX(), 0);
		}
		return super.onTrackballEvent(e);
	}
}
