/*
 * Builds a four-button navigation bar as a RelativeLayout: either a horizontal portrait row of
 * tinted icons with a red position bar along the bottom, or a vertical landscape column of
 * MyLandscapeBtn rows between separators. initLayout must be called first, because it picks the
 * builder and fills in the fields that the click and animation code read. Clicks and forceState
 * turn a view id into a target and start an animated transition. In portrait the transition slides
 * the bar and cross-fades icon tints through setters that ObjectAnimator drives by name; in
 * landscape it animates color properties on the two buttons. isInAnimation blocks new transitions
 * until a posted end runnable copies the goto fields into the current ones.
 */
package com.drabevik.hydra.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;
import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.misc.MyLandscapeBtn;

/**
 * Handles its own child clicks and long clicks, and casts its context to MainActivity in both
 * handlers, so it must be created with a MainActivity context.
 */
public class NavigationView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
	public static final int COLOR_SEPARATOR		= 0xFFEFEFEF; // #efefef
	public static final int COLOR_INACTIVE		= 0xFF505050; // #505050
	public static final int COLOR_ACTIVE		= 0xFFE51C23; // #e51c23
	
	//IDs used for background cues and for fragment pull
	public static final int ID_HOME		= 314150;
	/**
	 * The ids run home, history, profile, more, so an activity index maps to a view id as index +
	 * ID_HOME (1 becomes ID_HISTORY), and onClick sends vid - ID_HOME back the other way.
	 */
	public static final int ID_HISTORY	= 314151;
	public static final int ID_PROFILE	= 314152;
	public static final int ID_MORE		= 314153; 
	
	public static final int COLOR_LAND_BGR			= 0xFF212121; // #212121
	public static final int COLOR_LAND_INACTIVE		= 0xFF7A7A7A; // #7a7a7a
	private static final int COLOR_TOUCH_BGR_PORT	= 0xFFF6F6F6; // #f6f6f6
	
	/**
	 * Applied above and below each portrait icon both here and in getPortraitHeight, so the
	 * reported bar height matches the built one.
	 */
	private static final int ICON_VERTICAL_PADDING	= 14;
	
	//Animation durations
	private static final int TIME_ANIMATION_PORT	= 180;
	private static final int TIME_ANIMATION_LAND	= 150;
	
	private View posView; //Position of the selected view - the red bead
	private int aposHome		= 0; //Selected view positions in PX
	private int aposProfile		= 0;
	private int aposHistory		= 0;
	/**
	 * Current translationX of posView; gotoPos is the target during an animation and is copied
	 * here only when the animation ends.
	 */
	private int currentPos;
	private int gotoPos;
	/**
	 * The portrait icon tinted COLOR_ACTIVE; gotoView is set only while a transition runs and is
	 * cleared to null afterwards.
	 */
	private ImageView currentView;
	private ImageView gotoView;
	
	/**
	 * Non-null only after buildLandscapeLayout, and onClick and startStateTransition use that to
	 * tell the landscape layout from the portrait one.
	 */
	private MyLandscapeBtn currentLandView;
	private MyLandscapeBtn gotoLandView;
	
	//IN animation lock
	private boolean isInAnimation				= false;
	
	public NavigationView(Context context) {
		super(context);
	}
	
	/**
	 * activeBtn is the zero-based index and is shifted by ID_HOME before building, so 0 selects
	 * home and 2 selects profile.
	 */
	public void initLayout(Res res, int activeBtn, boolean isLandLayout) {
		if (isLandLayout) { 
			Res.setBG(this, new ColorDrawable(COLOR_LAND_BGR));
			buildLandscapeLayout(res, activeBtn + NavigationView.ID_HOME);
		} else {
			Res.setBG(this, new ColorDrawable(0xFFFFFFFF));
			buildPortraitLayout(res, activeBtn + NavigationView.ID_HOME);
		}
	}
	
	/**
	 * Only the pressed state gets a drawable, so an unpressed button shows no background of its
	 * own and the bar's background shows through.
	 */
	private static Drawable getNavSelectorDrawable() {
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed},  new ColorDrawable(COLOR_TOUCH_BGR_PORT));
		return drawable;
	}
	
	public void buildPortraitLayout(Res res, int activeBtn) {
		final Context context					= getContext();
		final int yPadd							= res.s(ICON_VERTICAL_PADDING);
		final int xPadd							= res.s(24);
		final int tooltipOffset					= xPadd / 2; //Tooltip anchor offset from the start of each view
		
		//START
		final Drawable startIcon				= createDrawableIcon(res, COLOR_INACTIVE, R.drawable.start);
		final ImageView startView				= createIconView(context, ID_HOME, startIcon, xPadd, yPadd);
		// The view is the icon plus xPadd on each side, matching the padding set in
		// createIconView; with a 48 px icon and 24 px padding the view is 96 px wide.
		final int startViewWidth				= startIcon.getIntrinsicWidth() + (xPadd * 2);
		final int startViewHeight				= startIcon.getIntrinsicHeight() + (yPadd * 2);
		LayoutParams startLayout				= new LayoutParams(startViewWidth, startViewHeight);
		startLayout.addRule(ALIGN_PARENT_TOP);
		startLayout.addRule(Dir.ALIGN_PARENT_LEFT);
		startView.setLayoutParams(startLayout);
		Res.setBG(startView, getNavSelectorDrawable());
		addView(startView);
		
		final int startIconWidth				= startIcon.getIntrinsicWidth();
		// The position bar is as wide as the start icon, so this centers it under that icon: (96 -
		// 48) / 2 = 24.
		aposHome								= (startViewWidth - startIconWidth)/2;
		
		startView.setOnLongClickListener(this);
		// The tag stores the tooltip anchor x that onLongClick passes to the activity; views
		// without a tag show no tooltip.
		startView.setTag(Integer.valueOf(tooltipOffset));
		
		//HISTORY
		final Drawable historyIcon				= createDrawableIcon(res, COLOR_INACTIVE, R.drawable.history);
		final ImageView historyView				= createIconView(context, ID_HISTORY, historyIcon, xPadd, yPadd);
		final int historyViewWidth				= historyIcon.getIntrinsicWidth() + (xPadd * 2);
		final int historyViewHeight				= historyIcon.getIntrinsicHeight() + (yPadd * 2);
		LayoutParams historyLayout				= new LayoutParams(historyViewWidth, historyViewHeight);
		historyLayout.addRule(ALIGN_PARENT_TOP);
		historyLayout.addRule(Dir.RIGHT_OF, ID_HOME);
		historyView.setLayoutParams(historyLayout);
		Res.setBG(historyView, getNavSelectorDrawable());
		addView(historyView);
		
		// Uses the start icon width, not the history icon width, because that is the bar's width;
		// with a 100 px history view, (100 - 48) / 2 = 26, so aposHistory = 96 + 26 = 122.
		int histOffset				= (historyViewWidth - startIconWidth) / 2;
		aposHistory 				= startViewWidth + histOffset;
		
		historyView.setOnLongClickListener(this);
		historyView.setTag(Integer.valueOf(tooltipOffset + startViewWidth));
		
		//PROFILE
		final Drawable profileIcon				= createDrawableIcon(res, COLOR_INACTIVE, R.drawable.profile);
		final ImageView profileView				= createIconView(context, ID_PROFILE, profileIcon, xPadd, yPadd);
		final int profileViewWidth				= profileIcon.getIntrinsicWidth() + (xPadd * 2);
		final int profileViewHeight				= profileIcon.getIntrinsicHeight() + (yPadd * 2);
		LayoutParams profileLayout				= new LayoutParams(profileViewWidth, profileViewHeight);
		profileLayout.addRule(ALIGN_PARENT_TOP);
		profileLayout.addRule(Dir.RIGHT_OF, ID_HISTORY);
		profileView.setLayoutParams(profileLayout);
		Res.setBG(profileView, getNavSelectorDrawable());
		addView(profileView);
		
		int profOffset					= (profileViewWidth - startIconWidth) / 2;
		// Same centering as history, offset by the two views to the left of profile.
		aposProfile 					= startViewWidth + historyViewWidth + profOffset;
		
		profileView.setOnLongClickListener(this);
		profileView.setTag(Integer.valueOf(tooltipOffset + startViewWidth + historyViewWidth));
		
		//MORE
		final Drawable moreIcon					= createDrawableIcon(res, COLOR_INACTIVE, R.drawable.more);
		final ImageView moreView				= createIconView(context, ID_MORE, moreIcon, xPadd, yPadd);
		final int moreViewWidth					= moreIcon.getIntrinsicWidth() + (xPadd * 2);
		final int moreViewHeight				= moreIcon.getIntrinsicHeight() + (yPadd * 2);
		LayoutParams moreLayout					= new LayoutParams(moreViewWidth, moreViewHeight);
		moreLayout.addRule(ALIGN_PARENT_TOP);
		// More is pinned to the right edge instead of chained, so any spare width falls between
		// profile and more. It gets no tag and no bar position, so a portrait click on it only
		// reports index 3 to the activity.
		moreLayout.addRule(Dir.ALIGN_PARENT_RIGHT);
		moreView.setLayoutParams(moreLayout);
		Res.setBG(moreView, getNavSelectorDrawable());
		addView(moreView);
		
		final int separatorHeight				= res.s(1);
		LayoutParams separatorLay				= new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
		separatorLay.addRule(ALIGN_PARENT_BOTTOM);
		View separator							= new View(context);
		separator.setLayoutParams(separatorLay);
		Res.setBG(separator, new ColorDrawable(COLOR_SEPARATOR));
		addView(separator);
		
		
		final int posBarHeight					= res.s(1);
		// Both the bar and the separator sit at the bottom with the same height; the bar is added
		// later, so it draws over the separator.
		LayoutParams posLayout					= new LayoutParams(startIconWidth, posBarHeight);
		posLayout.addRule(ALIGN_PARENT_BOTTOM);
		posView									= new View(context);
		posView.setLayoutParams(posLayout);
		Res.setBG(posView, new ColorDrawable(COLOR_ACTIVE));
		addView(posView);
		
		//Render RTL
		if (Dir.isRTL()) {
			aposHistory *= -1;
			aposProfile *= -1;
			aposHome	*= -1;
		}
		
		//Animation init props
		if (activeBtn == ID_HISTORY) {
			currentPos = aposHistory;
			currentView = historyView;
		} else if (activeBtn == ID_PROFILE) {
			currentPos = aposProfile;
			currentView = profileView;
		} else {
			currentPos = aposHome;
			currentView = startView;
		}
		currentView.setColorFilter(COLOR_ACTIVE, PorterDuff.Mode.SRC_IN);
		// The left edge is pinned at 0 and the bar is placed by translationX alone, which is the
		// same property the transition animates.
		posView.setLeft(0);
		posView.setTranslationX(currentPos);
	}

	//Helpers for optimizing mem
	public static Drawable createDrawableIcon(Res res, int color, int icon) {
		Bitmap bmp					= ((BitmapDrawable)res.getDrawable(icon)).getBitmap();
		Drawable drawable			= res.createBitmapDrawable(bmp);
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}
	
	/**
	 * The padding set here is what the builder adds to the intrinsic size, so the layout size it
	 * computes matches this view.
	 */
	private ImageView createIconView(Context context, int id, Drawable drawable, int xPadding, int yPadding) {
		ImageView view						= new ImageView(context);
		view.setId(id);
		view.setImageDrawable(drawable);
		view.setPadding(xPadding, yPadding, xPadding, yPadding);
		view.setOnClickListener(this);
		return view;
	}
	
	//LANDSCAPE MODE
	private static final int getMaxIconWidth(Res res) {
		final int[] iconsPort		= {R.drawable.start, R.drawable.profile, R.drawable.history, R.drawable.more};
		int maxWidth				= 0;
		for (int x = 0; x < 4; x++) {
			int iconWidth			= res.getDrawable(iconsPort[x]).getIntrinsicWidth();
			if (maxWidth < iconWidth) { maxWidth = iconWidth; }
		}
		return maxWidth;
	}
	
	public void buildLandscapeLayout(Res res, int activeBtn) {
		final Context context				= getContext();
		final int separatorHeight			= res.s(1);
		final int separatorTop				= res.s(15);
		final int MAX_ICON_WIDTH			= getMaxIconWidth(res);
		
		//FIRST SEPARATOR - at the top on the layout
		LayoutParams separator1				= new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
		separator1.addRule(ALIGN_PARENT_TOP);
		separator1.topMargin				= separatorTop;
		
		// The separators get ids 314 to 318 so the rows can chain with BELOW rules: each button
		// sits below the separator before it, and each separator below the button before it.
		View separator						= createLandSeparator(context, 314);
		separator.setLayoutParams(separator1);
		addView(separator);
		
		//Start View first
		LayoutParams layStart				= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layStart.addRule(BELOW, 314);
		MyLandscapeBtn btnStart				= new MyLandscapeBtn(context);
		btnStart.setId(ID_HOME);
		btnStart.setLayoutParams(layStart);
		btnStart.addBtnContent(R.drawable.start, context.getString(R.string.measure), res, MAX_ICON_WIDTH);
		btnStart.setOnClickListener(this);
		addView(btnStart);
		
		//Second separator
		LayoutParams separator2				= new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
		separator2.addRule(BELOW, ID_HOME);
		View separator2View					= createLandSeparator(context, 315);
		separator2View.setLayoutParams(separator2);
		addView(separator2View);
		
		//History
		LayoutParams layHistory				= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layHistory.addRule(BELOW, 315);
		MyLandscapeBtn btnHistory			= new MyLandscapeBtn(context);
		btnHistory.setId(ID_HISTORY);
		btnHistory.setLayoutParams(layHistory);
		btnHistory.addBtnContent(R.drawable.history, context.getString(R.string.history), res, MAX_ICON_WIDTH);
		btnHistory.setOnClickListener(this);
		addView(btnHistory);
		
		//Third separator
		LayoutParams separator3				= new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
		separator3.addRule(BELOW, ID_HISTORY);
		View separator3View					= createLandSeparator(context, 316);
		separator3View.setLayoutParams(separator3);
		addView(separator3View);
		
		//Profile
		LayoutParams layProfile				= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layProfile.addRule(BELOW, 316);
		MyLandscapeBtn btnProfile			= new MyLandscapeBtn(context);
		btnProfile.setId(ID_PROFILE);
		btnProfile.setLayoutParams(layProfile);
		btnProfile.addBtnContent(R.drawable.profile, context.getString(R.string.profile), res, MAX_ICON_WIDTH);
		btnProfile.setOnClickListener(this);
		addView(btnProfile);
		
		//Separator 4
		LayoutParams separator4				= new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
		separator4.addRule(BELOW, ID_PROFILE);
		View separator4View					= createLandSeparator(context, 317);
		separator4View.setLayoutParams(separator4);
		addView(separator4View);
		
		//The more button
		LayoutParams layMore				= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layMore.addRule(BELOW, 317);
		MyLandscapeBtn btnMore				= new MyLandscapeBtn(context);
		btnMore.setId(ID_MORE);
		btnMore.setLayoutParams(layMore);
		btnMore.addBtnContent(R.drawable.more, context.getString(R.string.more), res, MAX_ICON_WIDTH);
		btnMore.setOnClickListener(this);
		addView(btnMore);
		
		//Last separator
		LayoutParams separator5				= new LayoutParams(LayoutParams.MATCH_PARENT, separatorHeight);
		separator5.addRule(BELOW, ID_MORE);
		View separator5View					= createLandSeparator(context, 318);
		separator5View.setLayoutParams(separator5);
		addView(separator5View);
		
		//Properties
		if (activeBtn == ID_HISTORY) {
			currentLandView = btnHistory;
		} else if (activeBtn == ID_PROFILE) {
			currentLandView = btnProfile;
		} else if (activeBtn == ID_MORE) {
			currentLandView = btnMore;
		} else {
			currentLandView = btnStart;
		}
		currentLandView.setActiveIcon(true);
	}
	
	private static View createLandSeparator(Context context, int id) {
		View separator						= new View(context);
		separator.setId(id);
		Res.setBG(separator, new ColorDrawable(0xFF333333));
		return separator;
	}
	
	//Click events
	public void onClick(View v) {
		final MainActivity activity		= (MainActivity)getContext();
		if (isInAnimation || !activity.canChangeLayout()) { return; }
		final int vid					= v.getId();
		
		activity.onNavigationClick(vid - ID_HOME);
		switch (vid) {
			case ID_HOME:		{ startStateTransition(v, aposHome);		break; }
			case ID_PROFILE:	{ startStateTransition(v, aposProfile);		break; }
			case ID_HISTORY:	{ startStateTransition(v, aposHistory);		break; }
			// The break sits inside the if, so a portrait click on more falls through to the empty
			// default and only the report above happens.
			case ID_MORE:		{ if (currentLandView != null) { startStateTransitionLand((MyLandscapeBtn)v); break; } }
			default: {}
		}
	}
	
	/**
	 * Returns true even without a tag, so every long click is consumed. Only the three portrait
	 * views with tags can show a tooltip.
	 */
	public boolean onLongClick(View v) {
		final Object tag	= v.getTag();
		if (tag != null) {
			final int pos	= ((Integer)tag).intValue();
			final int id	= v.getId();
			final MainActivity activity = (MainActivity) getContext();
			
			switch (id) {
				case ID_HOME:		{ activity.showTooltip(pos, R.string.measure);	break; }
				case ID_HISTORY:	{ activity.showTooltip(pos, R.string.history);		break; }
				case ID_PROFILE:	{ activity.showTooltip(pos, R.string.profile);		break; }
				default: {}
			}
		}
		return true;
	}
	
	//////////////////////////// Animation ////////////////////////////
	/* Setters driven by the property animator: the target view fades to the active color
	 * while the current view fades back to the inactive one. */
	public void setActiveColorValue(int color) { 
		if (gotoView != null) {
			gotoView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	public void setDeactivateColorValue(int color) { 
		if (currentView != null) {
			currentView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Decides the orientation from currentLandView; pos matters only in portrait.
	 */
	private void startStateTransition(View v, int pos) {
		if  (currentLandView != null) {
			startStateTransitionLand((MyLandscapeBtn)v);
		} else {
			startStateTransitionPort((ImageView)v, pos);
		}
	}
	
	private void startStateTransitionPort(ImageView gView, int pos) {
		// Tapping the button that is already selected does nothing, as does calling this before
		// buildPortraitLayout has created posView.
		if (isInAnimation || posView == null || currentView == null || currentView == gView) { return; }
		
		isInAnimation			= true;
		gotoPos					= pos;
		gotoView				= gView;
		
		ObjectAnimator colorChange = ObjectAnimator.ofPropertyValuesHolder(this,
			PropertyValuesHolder.ofObject("activeColorValue",		new ArgbEvaluator(), COLOR_INACTIVE,	COLOR_ACTIVE),
			PropertyValuesHolder.ofObject("deactivateColorValue",	new ArgbEvaluator(), COLOR_ACTIVE,		COLOR_INACTIVE));
		// The bar slides between the committed and target offsets while the tints cross-fade over
		// the same duration.
		ObjectAnimator animTrans = ObjectAnimator.ofFloat(posView, "translationX", currentPos, gotoPos);
		animTrans.setInterpolator(new AccelerateDecelerateInterpolator());
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(colorChange, animTrans);
		
		set.addListener(new AnimatorListenerAdapter() {
			// hasEnded keeps the commit from running twice if onAnimationEnd is delivered more
			// than once.
			boolean hasEnded = false;
			boolean isCanceled = false;
			
			public void onAnimationEnd(Animator animation) {
				if (!hasEnded) {
					hasEnded			= true;
					// The commit is posted rather than run inline. After a cancel the animated
					// values may have stopped midway, so the final tints and bar position are set
					// directly.
					NavigationView.this.post(new Runnable() {
						public void run() {
							if (isCanceled) {
								currentView.setColorFilter(COLOR_INACTIVE, PorterDuff.Mode.SRC_IN);
								gotoView.setColorFilter(COLOR_ACTIVE, PorterDuff.Mode.SRC_IN);
								posView.setTranslationX(gotoPos);
							}
							currentPos				= gotoPos;
							currentView				= gotoView;
							gotoView				= null;
							isInAnimation			= false;
						}
					});
				}
			}
			
			public void onAnimationCancel(Animator anim)	{ isCanceled = true; }
		});
		
		set.setDuration(TIME_ANIMATION_PORT); 
		// The set is started from a posted runnable, so the lock is already held when this method
		// returns but nothing moves until the view's queue runs it.
		post(new Runnable() { public void run() { set.start();	}});
	}
	
	//LANDSCAPE
	private void startStateTransitionLand(MyLandscapeBtn gotoLandV) {
		// Same lock and same-button guard as portrait; here the animation moves no bar and only
		// recolors two buttons.
		if (isInAnimation || currentLandView == null || currentLandView == gotoLandV) { return; }
		
		isInAnimation			= true;
		gotoLandView			= gotoLandV;
		
		// The outgoing button fades its stripe and background to transparent and its icon and text
		// to the inactive gray. This needs setters named after these properties on MyLandscapeBtn.
		ObjectAnimator coloring		= ObjectAnimator.ofPropertyValuesHolder(currentLandView, 
			PropertyValuesHolder.ofObject("stripeStateColor",	new ArgbEvaluator(),	COLOR_ACTIVE,		0x00000000),
			PropertyValuesHolder.ofObject("bgStateColor",		new ArgbEvaluator(),	0xFF000000,			0x00000000),
			PropertyValuesHolder.ofObject("iconTextStateColor",	new ArgbEvaluator(),	0xFFFFFFFF,			COLOR_LAND_INACTIVE));
		
		// The incoming button gets the mirror image: stripe to COLOR_ACTIVE, background to black,
		// icon and text to white.
		ObjectAnimator colorStop	= ObjectAnimator.ofPropertyValuesHolder(gotoLandView,
			PropertyValuesHolder.ofObject("stripeStateColor",	new ArgbEvaluator(),	0x00000000,			COLOR_ACTIVE),
			PropertyValuesHolder.ofObject("bgStateColor",		new ArgbEvaluator(),	0x00000000,			0xFF000000),
			PropertyValuesHolder.ofObject("iconTextStateColor",	new ArgbEvaluator(),	COLOR_LAND_INACTIVE,0xFFFFFFFF));
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(coloring, colorStop);
		
		set.addListener(new AnimatorListenerAdapter() {
			boolean hasEnded = false;
			boolean isCanceled = false;
			
			public void onAnimationEnd(Animator animation) {
				if (!hasEnded) {
					hasEnded			= true;
					NavigationView.this.post(new Runnable() {
						public void run() {
							// A cancelled animation uses setActiveIcon to set the final state; a
							// finished one only updates the touch colors.
							if (isCanceled) {
								currentLandView.setActiveIcon(false);
								gotoLandView.setActiveIcon(true);
							} else {
								currentLandView.setActivatedTouchColor(false);
								gotoLandView.setActivatedTouchColor(true);
							}
							currentLandView			= gotoLandView;
							gotoLandView			= null;
							isInAnimation				= false;
						}
					});
				}
			}
			
			public void onAnimationCancel(Animator anim)	{ isCanceled = true; }
		});
		
		set.setDuration(TIME_ANIMATION_LAND); 
		post(new Runnable() { public void run() { set.start();	}});
	}
	
	/**
	 * Returns true only if a transition actually started. It returns false while animating, when
	 * the target is already selected, and for index 3 or any unknown index. Unlike onClick, it
	 * does not call onNavigationClick.
	 */
	public boolean forceState(int state) { 
		if (isInAnimation) {
			return false;
		}
		
		final int vid					= state + ID_HOME;
		View v							= findViewById(vid);
		
		switch (vid) {
			case ID_HOME:		{ startStateTransition(v, aposHome);		break; }
			case ID_PROFILE:	{ startStateTransition(v, aposProfile);		break; }
			case ID_HISTORY:	{ startStateTransition(v, aposHistory);		break; }
			default: {}
		}
		
		return isInAnimation;
	}

	//Static helper for determining the navigation bar height in portrait
	public static int getPortraitHeight(Context context, Res res) {
		return  res.getDrawable(R.drawable.start).getIntrinsicHeight() + (res.s(ICON_VERTICAL_PADDING)*2);
	}
}
