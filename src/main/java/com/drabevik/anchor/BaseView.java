/*
 * Base class for the screens that BaseActivity stacks in its slots. It tracks whether the
 * interface is built, whether the view is live, and its last known orientation. The activity
 * drives the build, lifecycle and animation hooks; the defaults only update these flags or do
 * nothing.
 */
package com.drabevik.anchor;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public abstract class BaseView extends RelativeLayout {

	/**
	 * Same values as the platform's ViewGroup.LayoutParams constants.
	 */
	public static final int MATCH_PARENT	= -1;
	public static final int WRAP_CONTENT	= -2;

	private boolean hasInterface	=false,
					isLive			=false,
					isLandscape		=false;
	
	
	public BaseView(Context context) {
		super(context);
		// Orientation is captured at creation so onChangeOrientation reports only real flips.
		isLandscape = context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
		// Runs inside the constructor, before any subclass fields are initialized.
		initLayoutParams();
	}

	
	protected abstract void initLayoutParams();

	public abstract int getViewTypeId();
	public abstract boolean onHNMessage(Message msg, int what);
	
	public boolean hasInterface() {
		return hasInterface;
	}
	
	public boolean isLive() {
		return isLive;
	}

	public boolean hasAnimation() {
		return true;
	}
	
	public boolean canShowAdsNow() {
		return false;
	}

	
	/**
	 * Returns false on the first call, after setting the flag, and true on every later call.
	 */
	public boolean onBuildInterface() {
		if(hasInterface) return true; // already built
		hasInterface = true;
		return false;
	}

	public void onSetBundle(Bundle bundle) {		
	}
	
	public void enableBackgroundState() {
	}


	/**
	 * The isLive flag lets the activity avoid resuming or pausing a view twice.
	 */
	public void onResume() {
		isLive = true;
	}
	
	public void onPause() {
		isLive = false;
	}
	
	public void onDestroy() {
	}
	


	public void onChangeOrientation(Configuration configuration) {
		boolean isNowLandscape = configuration.orientation==Configuration.ORIENTATION_LANDSCAPE;
		if(isNowLandscape!=isLandscape) {
			isLandscape = isNowLandscape;
			onChangeOrientation(isNowLandscape);
		}
	}
	
	protected abstract void onChangeOrientation(boolean isLandscape);


	public boolean isLandscape() {
		return isLandscape;
	}
	
	protected abstract Animation getCustomAnimation(int fromSlot, int toSlot);
	
	public boolean isInInnerAnimation() {
		return false;
	}
	
	/**
	 * setAnimation attaches the animation now, while the post starts it on a later pass of the
	 * message loop.
	 */
	public void onStartAnimation(int fromSlot, int toSlot) {
		final Animation animation = getCustomAnimation(fromSlot, toSlot);
		setAnimation(animation);
		
		post(new Runnable() {	
			public void run() {
				startAnimation(animation);
			}
		});
	}
	
	public void onBeforeAnimation() {
	}

	public void onAfterAnimation(boolean reversed) {
	}
	
	public boolean onBackPressed() {
		return false;
	}


}
