/*
 * Base for screens that fill their RelativeLayout parent and run inside a CommonActivity, which
 * must be the view's Context because every delegate casts it. Subclasses can add a solid
 * background child once. BaseView transitions between view indices use a 200 ms fade, and its end
 * is reported back to the activity. The background child is cached for the length of a transition
 * and released afterward. Resource lookup and handler messages are passed straight through to the
 * activity.
 */
package com.drabevik.hydra.android.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.lanrano.helper.Res;
import com.drabevik.anchor.BaseView;
import com.drabevik.hydra.android.CommonActivity;

public abstract class CommonView extends BaseView {
	public static final int COLOR_TEXT_DARK = 0xff191919;
	public static final int BACKGROUND_COLOR = 0xffffffff;
	
	protected static final int ANIMATION_TIME = 200;
	
	protected View backgroundView;
	
	public CommonView(Context context) {
		super(context);
	}
	
	@Override
	protected void initLayoutParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
	}
	
	protected void setDefaultBackground() {
		setDefaultBackground(BACKGROUND_COLOR);
	}
	
	protected void setDefaultBackground(int color) {
		// A later call with another color keeps the first background, because the view is only
		// built while the field is null.
		if (backgroundView == null) { //make it only once
			backgroundView = new View(getContext());
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			backgroundView.setLayoutParams(params);
			
			Res.setBG(backgroundView, new ColorDrawable(color));
			
			addView(backgroundView);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Animation getCustomAnimation(final int viewFromIdx, final int viewToIdx) {
		// Equal indices count as backward, so going from 2 to 1 or from 1 to 1 fades out (alpha 1
		// to 0), while going from 0 to 1 fades in (0 to 1).
		boolean isBackward = viewFromIdx >= viewToIdx;
		
		Animation a = new AlphaAnimation(isBackward ? 1f : 0f, isBackward ? 0f : 1f);
		a.setDuration(ANIMATION_TIME);
		
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting defers the activity callback until the animation-end dispatch has
				// returned, so it runs as a separate message on the view's queue.
				post(new Runnable() {
					@Override
					public void run() {
						getCommonActivity().onAnimationFinished(viewFromIdx, viewToIdx);
					}
				});
			}
		});
		
		return a;
	}
	
	public CommonActivity getCommonActivity() {
		// Throws ClassCastException when the view was created with any other Context.
		return (CommonActivity)getContext();
	}
	
	public Res getRes() {
		return getCommonActivity().getRes();
	}
	
	public void sendMessageToHandler(int what, Object obj, long delay) {
		getCommonActivity().sendMessagesToHandler(what, obj, delay);
	}
	
	public void removeMessagesFromHandler(int type) {
		getCommonActivity().removeMessagesFromHandler(type);
	}
	
	@Override
	protected void onChangeOrientation(boolean portrait) {
	}
	
	@Override
	public void onBeforeAnimation() {
		super.onBeforeAnimation();
		if (backgroundView != null)
			Res.cacheView(backgroundView);
	}
	
	@Override
	public void onAfterAnimation(boolean isWillSwitch) {
		// Uncaching happens before the superclass hook, mirroring onBeforeAnimation, where caching
		// follows it.
		if (backgroundView != null)
			Res.uncacheView(backgroundView);
		super.onAfterAnimation(isWillSwitch);
	}
}
