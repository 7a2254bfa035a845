package com.drabevik.hydra.android;

import android.content.Context;
import android.widget.RelativeLayout;

class PaperRight extends RelativeLayout {
	public DeleteButton deleteButton;
	
	/**
	 * Written by callers that track horizontal drags on the paper.
	 */
	public float firstX = 0;				// touch point x move
	public int lastMargin = 0;			// last margin offset on paper
	public boolean playedCutSound = false;	// if we've done delete cut noise

	
	public PaperRight(Context c) {
		super(c);
	}
	
	/**
	 * The offset is the right margin, so it needs RelativeLayout.LayoutParams set first.
	 */
	public int getXOffset() {
		return ((RelativeLayout.LayoutParams)getLayoutParams()).rightMargin;
	}
	
	public void setXOffset(float x) {
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)getLayoutParams();
		rllp.rightMargin = (int)x;
		// Reapplying the params is needed for the new margin to trigger a layout.
		setLayoutParams(rllp);
	}
}
