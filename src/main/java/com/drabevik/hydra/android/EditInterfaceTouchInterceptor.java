/*
 * A view laid over a profile row that turns taps into profile selection and long presses into edit
 * mode on the ViewProfiles owner. The profile is found by walking three parents up, so this view
 * must sit exactly three levels below the profile LinearLayout, with a RelativeLayout holding the
 * tick image as its direct parent.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class EditInterfaceTouchInterceptor extends View implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	
	ViewProfiles viewProfiles;
	
	public EditInterfaceTouchInterceptor(Context c, ViewProfiles v) {
		super(c);
		
		viewProfiles = v;
		
		setOnClickListener(this);
		setOnLongClickListener(this);
		setOnTouchListener(this);
		
		setSoundEffectsEnabled(false);
	}
	
	public void onClick(View v) {
		viewProfiles.profileSelected(getProfile());
	}
	
	public boolean onLongClick(View v) {
		viewProfiles.profileViewStartEditMode(getProfile());
		return true;
	}
	
	private boolean isActive() {
		return viewProfiles.profileViewIsActive(getProfile());
	}
	
	private LinearLayout getProfile() {
		return (LinearLayout)getParent().getParent().getParent();
	}
	
	public boolean onTouch(View v, MotionEvent e) {
		// During a back action every touch is consumed, which also keeps the click and long-click
		// listeners from firing.
		if (viewProfiles.isInBackAction())
			return true;
		
		ImageView tick = (ImageView)((RelativeLayout)getParent()).findViewById(ViewProfiles.PROFILE_TICK_ID);
		// While pressed the tick shows half transparent; on release or cancel it stays visible
		// only for the active profile.
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			tick.setVisibility(View.VISIBLE);
			tick.setAlpha(0x7F);
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tick.setAlpha(0xff);
			
			if (isActive())
				tick.setVisibility(View.VISIBLE);
			else
				tick.setVisibility(View.INVISIBLE);
			break;
		}
		
		// Returning false lets the view's own touch handling go on and detect clicks and long
		// clicks.
		return false;
	}
}
