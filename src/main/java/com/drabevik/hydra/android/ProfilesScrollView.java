/*
 * A ScrollView that swallows every touch without scrolling while disabled, and otherwise behaves
 * as usual.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

class ProfilesScrollView extends ScrollView {
	
	public ProfilesScrollView(Context c) {
		super(c);
	}
	
	public boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled())
			return true;
		return super.onTouchEvent(e);
	}
}
