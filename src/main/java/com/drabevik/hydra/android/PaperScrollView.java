/*
 * A plain ScrollView subclass that adds no behaviour of its own.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.widget.ScrollView;

class PaperScrollView extends ScrollView {
	
	
	public PaperScrollView(Context c) {
		super(c);
	}
}
