/*
 * A screen that fills itself with a help image and goes back to the main view on a tap or on back.
 * The image is built only on the first resume, guarded by hasInterface, so later resumes after a
 * pause add no second copy.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class ViewHelp extends ViewBase {
	public ViewHelp(Context c) {
		super(c);
	}
	
	private boolean hasInterface = false;
	
	@Override
	public void resume() {
		super.resume();
		
		if (!hasInterface) {
			hasInterface = true;
			
			Context c = getContext();
			
			View help = new View(c);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT
			);
			help.setLayoutParams(rllp);
			help.setBackgroundResource(R.drawable.help);
			addView(help);
			
			setOnClickListener(this);
		}
	}

	public boolean handleBackButton() {
		loadView(ViewMain.class, false, true, false);
		return true;
	}

	public void pause() {
		super.pause();
	}
	
	public void release() {
		pause();
		super.release();
	}

	
	public void onClick(View v) {
		handleBackButton();
	}
}
