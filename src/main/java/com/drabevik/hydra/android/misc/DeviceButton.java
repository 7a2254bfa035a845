/*
 * Builds a custom push button: a horizontal row holding a container for an optional state icon,
 * with an optional label image to its right. onTouch handles touches directly. It swaps background
 * and icon between the normal and pressed looks, plays the down and up sounds and fires
 * performClick on release. The host context must be a MainActivity, because sizing, padding and
 * sounds cast to it.
 */
package com.drabevik.hydra.android.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.R;

@SuppressLint("ViewConstructor")
public class DeviceButton extends LinearLayout implements OnTouchListener {
	
	private static final int STATE_NORMAL = 1;
	private static final int STATE_PRESSED = 2;
	
	private RelativeLayout buttonContainer;
	private int iconNormal;
	private int iconPressed;
	private int soundDown;
	private int soundUp;
	private ImageView imageView;
	/**
	 * Event time of the last accepted press, 0 until the first one; it is used to drop rapid
	 * repeat presses.
	 */
	private long lastDownEvent = 0;
	private boolean hasDownEvent = false;
	
	public DeviceButton(Context context, float density, int labelIcon, int iconNormal, int iconPressed, int soundDown, int soundUp) {
		
		super(context);
		
		this.iconNormal = iconNormal;
		this.iconPressed = iconPressed;
		this.soundDown = soundDown;
		this.soundUp = soundUp;
		
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		this.buttonContainer = new RelativeLayout(context);
		addView(this.buttonContainer);
		
		// The image view exists only if some icon is given, and setState touches it only for a
		// positive icon id, so it is not used when null.
		if (iconNormal > 0 || iconPressed > 0) {
			this.imageView = new ImageView(context);
			RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageView.setLayoutParams(imageParams);
			
			this.buttonContainer.addView(imageView);
		}
		
		if (labelIcon > 0) {
			int imagePadding = (int) (5 * density);
			
			ImageView labelView = new ImageView(context);
			
			labelView.setImageResource(labelIcon);
			labelView.setPadding(imagePadding, 0, 0, 0);
			addView(labelView);
		}
		
		setState(STATE_NORMAL);
		setOnTouchListener(this);
		// System click sounds are turned off because the button plays its own sounds.
		setSoundEffectsEnabled(false);
		
	}
	
	public void addViewToButtonContainer(View v) {
		this.buttonContainer.addView(v);
	}
	
	public void setSize(int width, int height) {
		
		float density = ((MainActivity)getContext()).getDensity();
		
		// Only positive sizes are scaled from dp to pixels, so negative layout constants such as
		// WRAP_CONTENT and MATCH_PARENT pass through unchanged. The product is truncated to int:
		// 48 at density 1.5 gives 72.
		if (width > 0) width *= density;
		if (height > 0) height *= density;
		
		LayoutParams params = new LayoutParams(width, height);
		this.buttonContainer.setLayoutParams(params);
		
	}
	
	public void setImagePadding(int left, int top, int right, int bottom) {
		
		if (this.imageView == null) return;
		
		float density = ((MainActivity)getContext()).getDensity();
		
		left *= density;
		top *= density;
		right *= density;
		bottom *= density;
		
		this.imageView.setPadding(left, top, right, bottom);
		
	}
	
	private void setState(int state) {
		
		if (state == STATE_NORMAL) {
			this.buttonContainer.setBackgroundResource(R.drawable.button_normal);
			if (iconNormal > 0) this.imageView.setImageResource(iconNormal);
		
		} else if (state == STATE_PRESSED) {
			this.buttonContainer.setBackgroundResource(R.drawable.button_pressed);
			if (iconPressed > 0) this.imageView.setImageResource(iconPressed);
		}
		
	}
	
	private void playSound(int resource) {
		((MainActivity)getContext()).playSound(resource, true, false);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:				
				// Ignore presses that come within 800 ms of the previous one
				if (!(lastDownEvent == 0 || event.getEventTime() - lastDownEvent > 800)) break;
				
				setState(STATE_PRESSED);
				if (soundDown > 0) playSound(soundDown);
				hasDownEvent = true;
				lastDownEvent = event.getEventTime();
				
				break;
				
			case MotionEvent.ACTION_UP:
				// A release after an ignored press is dropped too, since hasDownEvent stays false.
				// For example, a press at 1000 ms is accepted and released, then a press at 1500
				// ms is ignored (500 is not over 800), and so is its release.
				if (!hasDownEvent) break;
				
				setState(STATE_NORMAL);
				if (soundUp > 0) playSound(soundUp);
				performClick();
				hasDownEvent = false;
				
				break;
				
			case MotionEvent.ACTION_CANCEL:
				setState(STATE_NORMAL);
				hasDownEvent = false;
				
				break;
				
		}	
		
		// Returning true consumes every event, so the release and cancel that follow a press keep
		// arriving here.
		return true;
		
	}
	
}
