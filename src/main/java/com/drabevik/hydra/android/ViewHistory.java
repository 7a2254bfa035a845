/*
 * Shows the current profile's history rows as a vertical stack of paper strips in a scroll view,
 * padded with blank strips so at least five are shown. resume builds the fixed screen parts once,
 * then rebuilds the strips from the database on every call. getPaperContainer builds each strip
 * and appends it to containerRegistry, whose order matches the top-to-bottom slots. onTouch and
 * finalizePaperRight let a strip's right paper be dragged aside and snapped open or closed,
 * closing any other open one. Clicking the revealed delete button removes the row, slides later
 * strips up one slot and fades the deleted one out.
 */
package com.drabevik.hydra.android;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewHistory extends ViewBase implements View.OnTouchListener, Animation.AnimationListener {
	
	/**
	 * In dp; times density it gives the pixel gap above each strip.
	 */
	private static final int PAPER_MARGIN = 5;
	private static final int MIN_PAPER_ENTRIES = 5;
	private static final int PAPER_LEFT_ID = 1;
	
	private PaperScrollView scrollView;
	private RelativeLayout scrollContainer;
	
	/**
	 * Screen width in pixels minus the scroll view's 31dp left margin, set once in resume and used
	 * to place every right paper.
	 */
	private int scrollContainerWidth = 0;
	/**
	 * Intrinsic pixel height of the left paper drawable; every slot is this tall, and a delete
	 * shifts strips up by it plus the margin.
	 */
	private int paperHeight;
	
	/**
	 * Right paper left snapped open by finalizePaperRight, or null.
	 */
	private PaperRight currentlyOpenPaperRight;
	
	/**
	 * Right-margin offsets shared by all strips: base is the closed position, mid is half a paper
	 * width less, the open position. They are recomputed, with the same values, for each non-empty
	 * strip.
	 */
	public static int basePaperRightMargin = 0;
	public static int midPaperRightMargin = 0;
	
	/**
	 * Strip containers in slot order, blank ones included; a deleted strip stays here until its
	 * animation ends.
	 */
	private ArrayList<RelativeLayout> containerRegistry;
	
	
	public ViewHistory(Context context) {
		super(context);
	}
	
	@Override
	public void resume() {
		super.resume();
		
		// On later resumes the old strips are discarded, so setupScrollContainer rebuilds them
		// from the current database contents.
		if(scrollContainer != null) {
			scrollView.removeView(scrollContainer);
			scrollContainer.removeAllViews();
			scrollContainer = null;
			containerRegistry.clear();
		}
		
		if(scrollView == null) {
			//first time we setup
			
			Context ctx = getContext();
			
			setBackgroundResource(R.drawable.history_background);
			
			containerRegistry = new ArrayList<RelativeLayout>();
			
			TextView infoLabel = new TextView(ctx);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.setMargins(0, (int)(98 * density), 0, 0);
			
			infoLabel.setLayoutParams(params);
			infoLabel.setTextColor(0xB2FFFFFF);
			infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			infoLabel.setText(R.string.history_delete_info);
			
			addView(infoLabel);
			
			ImageView backButton = new ImageView(ctx);
			params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, (int)(20 * density), 0, 0);
			backButton.setLayoutParams(params);
			backButton.setImageResource(R.drawable.history_back);
			// Any click that isn't on a DeleteButton takes onClick's back branch.
			backButton.setOnClickListener(this);
			addView(backButton);
			
			// The guide, scroll view and shadow share the same 31dp/129dp offset; the shadow is
			// added last, so it is drawn over the scrolling strips.
			Drawable guide = ctx.getResources().getDrawable(R.drawable.history_guide);
			View guideView = new View(ctx);
			params = new RelativeLayout.LayoutParams(guide.getIntrinsicWidth(), LayoutParams.MATCH_PARENT);
			int marginLeft = (int)(31 * density);
			int marginTop = (int)(129 * density);
			
			params.setMargins(marginLeft, marginTop, 0, 0);
			guideView.setLayoutParams(params);
			guideView.setBackgroundDrawable(guide);
			addView(guideView);
			
			scrollView = new PaperScrollView(ctx);
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params.setMargins(marginLeft, marginTop, 0, 0);
			scrollView.setLayoutParams(params);
			scrollView.setSmoothScrollingEnabled(true);
			scrollView.setVerticalFadingEdgeEnabled(false);
			scrollView.setVerticalScrollBarEnabled(false);
			addView(scrollView);
			
			Drawable shadow = ctx.getResources().getDrawable(R.drawable.history_shadow);
			View scrollOverlay = new View(ctx);
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, shadow.getIntrinsicHeight());
			params.setMargins(marginLeft, marginTop, 0, 0);
			
			scrollOverlay.setLayoutParams(params);
			scrollOverlay.setBackgroundDrawable(shadow);
			addView(scrollOverlay);
			
			scrollContainerWidth = ctx.getResources().getDisplayMetrics().widthPixels - marginLeft;
		}
		
		setupScrollContainer();
	}
	
	@Override
	public void pause() {
		super.pause();
	}
	
	@Override
	public void release() {
		pause();
		super.release();
	}
	
	@Override
	public void onClick(View view) {
		if(view instanceof DeleteButton) {
			// Pixel distance between slot tops, e.g. paperHeight 100 at density 1.5 gives 107.5.
			float diff = paperHeight + (PAPER_MARGIN * density);
			DeleteButton deleteButton = (DeleteButton)view;
			
			// The button's view id holds history_id, set in getPaperContainer only when the id is
			// positive.
			getDB().execSQL("DELETE FROM history WHERE history_id = " + deleteButton.getId());
			
			int index = containerRegistry.indexOf(deleteButton.container);
			int currentIndex = index;
			int currentSize = containerRegistry.size();
			
			currentlyOpenPaperRight = null;
			
			// Walks from the deleted strip to the end; currentSize grows by one on the first pass,
			// so the blank strip appended then is moved too, sliding up into the freed last slot.
			for(; currentIndex < currentSize; currentIndex++) {
				int additionalDiff = 0;
				
				if(currentIndex == index) {
					//we need to add another empty paper, so we have consistency
					
					RelativeLayout lastContainer = containerRegistry.get(currentSize - 1);
					// The new empty paper sits one paper height below the last container's top;
					// addEmptyPaperContainer then adds the margin, which gives the same spacing
					// as setupScrollContainer.
					int offset = ((RelativeLayout.LayoutParams)lastContainer.getLayoutParams()).topMargin + paperHeight;
					
					addEmptyPaperContainer(offset);
					
					currentSize++;
					
					// The deleted strip itself moves 2dp less than a full slot while it fades.
					additionalDiff = (int) (2 * density);
				}
				
				RelativeLayout container = containerRegistry.get(currentIndex);
				
				Animation anim = getMoveAnimation(diff - additionalDiff, container);
				
				// Only the deleted strip's move gets the listener and map entry; the fade runs
				// alongside it with the same 500 ms duration in a set that doesn't share
				// interpolators.
				if(currentIndex == index) {
					//reference to the animation we'll see onAnimationEnd
					anim.setAnimationListener(this);
					deletedPaperContainers.put(anim, container);
					
					//add a fade away animation
					AlphaAnimation aAnim = new AlphaAnimation(1, 0);
					aAnim.setDuration(anim.getDuration());
					
					AnimationSet set = new AnimationSet(false);
					set.addAnimation(anim);
					set.addAnimation(aAnim);
					
					anim = set;
				}
				
				container.startAnimation(anim);
			}
		}
		else  {
			//back to main view
			handleBackButton();
		}
	}
	
	@Override
	public boolean handleBackButton() {
		loadView(ViewMain.class, true, true, true);
		return true;
	}
	
	
	/**
	 * Moves the container's layout to its final place at once, then returns a 500 ms translation
	 * that starts diff pixels lower and ends at zero, so the strip appears to slide up from where
	 * it was. The caller must start it, or the strip just jumps.
	 */
	private TranslateAnimation getMoveAnimation(float diff, RelativeLayout container) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)container.getLayoutParams();
		params.topMargin = (int) (params.topMargin - diff);
		
		//I don't know why the value can get to -1.
		if(params.topMargin == -1 || params.topMargin == -2)
			params.topMargin = 0;
		
		container.setLayoutParams(params);
		
		TranslateAnimation anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, diff, TranslateAnimation.ABSOLUTE, 0);
		anim.setDuration(500);
		
		return anim;
	}
	
	// Each delete's move animation is mapped to its paper, so onAnimationEnd removes the paper of
	// the animation that ended even when deletes overlap.
	private HashMap<Animation, RelativeLayout> deletedPaperContainers = new HashMap<Animation, RelativeLayout>();
	
	
	/**
	 * Builds one strip per history row of the current profile, newest first, then blank strips up
	 * to MIN_PAPER_ENTRIES. It needs containerRegistry and scrollContainerWidth set in resume
	 * first.
	 */
	private void setupScrollContainer() {
		Context ctx = getContext();
		
		scrollContainer = new RelativeLayout(ctx);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		scrollContainer.setLayoutParams(params);
		
		scrollView.addView(scrollContainer);
		
		// Set before any strip is built, since getPaperContainer and addEmptyPaperContainer read
		// it.
		paperHeight = ctx.getResources().getDrawable(R.drawable.history_paper_left).getIntrinsicHeight();
		
		Cursor c = getDB().rawQuery("SELECT history_id, history_date, history_bpm FROM history WHERE profile_id = " + getActivity().getProfileId() + " ORDER BY history_id DESC", null);
		
		int i = 0;
		int paperMargin = (int) (PAPER_MARGIN * density);
		
		// Slot i's top is paperHeight*i + (i+1)*paperMargin; with height 100 and margin 7, rows
		// sit at 7, 114 and 221. Columns 1 and 2 go to the strip's Painter.
		while(c.moveToNext()) {
			long[] drawData = new long[]{ c.getLong(1), c.getLong(2) };
			
			//paperheight is the base. the paper margin is added afterwards.
			scrollContainer.addView(getPaperContainer(c.getInt(0), scrollContainerWidth, paperHeight * i + (i + 1) * paperMargin, paperHeight, false, drawData));
			
			i++;
		}
		
		c.close();
		
		// With two rows, more is 3 and blanks fill slots 2 to 4; addEmptyPaperContainer adds the
		// extra margin, so the formula matches the rows above. With five or more rows no blanks
		// are added.
		int more = MIN_PAPER_ENTRIES - i;
		
		if(more > 0) {
			for(int x = 0; x < more; x++) {
				int j = i + x;
				
				addEmptyPaperContainer(j * paperMargin + paperHeight * j);
			}
		}
		
		//make sure everything is in the correct z order
		for(i = containerRegistry.size() - 1; i >= 0; i--) {
			// bringToFront puts a view at the top of the z order, so going from last to first
			// leaves each strip drawn over the ones below it, with the first on top.
			containerRegistry.get(i).bringToFront();
		}
	}
	
	/**
	 * Adds a blank strip whose top is offset plus one margin, appended to the scroll container and
	 * the registry.
	 */
	private void addEmptyPaperContainer(int offset) {
		int paperMargin = (int) (PAPER_MARGIN * density);
		
		scrollContainer.addView(getPaperContainer(0, scrollContainerWidth, offset + paperMargin, paperHeight, true, null));
	}
	
	/**
	 * Builds one strip of the given height at marginOffset from the top and appends it to
	 * containerRegistry; blank strips get only the rings, others also get the left paper, a
	 * draggable PaperRight holding the Painter and a DeleteButton behind it.
	 */
	private RelativeLayout getPaperContainer(int id, int scrollContainerWidth, int marginOffset, int height, boolean isEmpty, long[] drawData) {
		Context ctx = getContext();
		
		RelativeLayout container = new RelativeLayout(ctx);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		params.setMargins(0, marginOffset, 0, 0);
		container.setLayoutParams(params);
		
		ImageView paperLeft;
		
		int paperLeftMargin = 0;
		int paperLeftWidth = 0;
		
		if(!isEmpty) {
			paperLeft = new ImageView(ctx);
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paperLeftMargin = (int) (7 * density);
			params.setMargins(paperLeftMargin, (int) (-1 * density), 0, 0);
			
			paperLeft.setLayoutParams(params);
			paperLeft.setImageResource(R.drawable.history_paper_left);
			
			paperLeftWidth = paperLeft.getDrawable().getIntrinsicWidth();
			paperLeft.setId(PAPER_LEFT_ID);
			
			container.addView(paperLeft);
		}
		
		ImageView rings = new ImageView(ctx);
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.setMargins((int)(3 * density), 0, 0, 0);
		rings.setLayoutParams(params);
		rings.setImageResource(R.drawable.history_guide_rings);
		
		container.addView(rings);
		
		if(!isEmpty) {
			PaperRight paperRight = new PaperRight(ctx);
			ImageView paperImage = new ImageView(ctx);
			paperImage.setImageResource(R.drawable.history_paper_right);
			
			params = new RelativeLayout.LayoutParams(paperImage.getDrawable().getIntrinsicWidth(), height);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			// Where the right paper's left edge goes, overlapping the left paper by 5dp.
			int leftEndPoint = paperLeftMargin + paperLeftWidth - (int)(5 * density);
			int paperRightWidth = paperImage.getDrawable().getIntrinsicWidth();
			
			// Aligned right with this margin, the paper's left edge lands at leftEndPoint; e.g.
			// width 400, paper 200 and leftEndPoint 60 give base 140 and mid 40.
			basePaperRightMargin = scrollContainerWidth - paperRightWidth - leftEndPoint;
			midPaperRightMargin = basePaperRightMargin - (paperRightWidth/2);
			
			params.setMargins(0, (int) (-1 * density), basePaperRightMargin, 0);
			
			paperRight.setLayoutParams(params);
			
			DeleteButton deleteButton = new DeleteButton(ctx);
			deleteButton.setImageResource(R.drawable.delete);
			
			Drawable d = deleteButton.getDrawable(); 
			params = new RelativeLayout.LayoutParams(d.getIntrinsicWidth(), d.getIntrinsicHeight());
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			
			// Half the gap opened at mid, a quarter of the paper width, so the button centers in
			// that gap: with a 200 px paper it centers 50 px right of leftEndPoint.
			int availSpace = (basePaperRightMargin - midPaperRightMargin)/2;
			int buttonMargin = leftEndPoint + availSpace - (d.getIntrinsicWidth()/2);
				
			params.setMargins(buttonMargin, 0, 0, 0);
			
			deleteButton.setLayoutParams(params);
			
			deleteButton.setOnClickListener(this);
			// Rows without a positive id keep the default view id.
			if(id > 0)
				deleteButton.setId(id);
			
			deleteButton.container = container;
			
			// Added before paperRight, so the paper covers the button until dragged aside.
			container.addView(deleteButton);
			paperRight.deleteButton = deleteButton;
			
			paperRight.addView(paperImage);
			paperRight.setSoundEffectsEnabled(false);
			paperRight.setOnTouchListener(this);
			
			Painter painter = new Painter(ctx, drawData, density, paperRightWidth, height);
			paperRight.addView(painter);
			
			container.addView(paperRight);
		}
		
		
		
		
		containerRegistry.add(container);
		
		return container;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean res = false;
		PaperRight paperRight = (PaperRight)v;
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Start point of the drag; offsets during the move are measured from it.
			paperRight.firstX = event.getRawX();
			paperRight.lastMargin = paperRight.getXOffset();
			
			// Touching a different paper closes the open one by force, even if it sits exactly at
			// mid.
			if(currentlyOpenPaperRight != null && currentlyOpenPaperRight != paperRight) {
				finalizePaperRight(currentlyOpenPaperRight, true);
				currentlyOpenPaperRight = null;
			}
			
			res = true;
			break;
		case MotionEvent.ACTION_MOVE:
			float moved = paperRight.firstX - event.getRawX();
			
			// Caps the offset at base, the closed position, so the paper can't be dragged past it.
			if(paperRight.lastMargin + moved > basePaperRightMargin)
				moved = basePaperRightMargin - paperRight.lastMargin;
			
			paperRight.setXOffset(paperRight.lastMargin + moved);
			
			int margin = paperRight.getXOffset();
			// The sound plays once after 5dp of opening; the flag resets only when the paper snaps
			// closed.
			if(margin <= basePaperRightMargin - (5 * density) && paperRight.playedCutSound == false) {
				paperRight.playedCutSound = true;
				
				playSound(R.raw.paper_rip, false, false);
			}
			
			float deltaMargin = basePaperRightMargin - margin;
			float midDiff = basePaperRightMargin - midPaperRightMargin;
			
			// The button fades in with the opening: halfway to mid gives 0.5, alpha 127, capped at
			// full from mid on.
			float alpha = deltaMargin/midDiff;
			if(alpha > 1) alpha = 1;
			paperRight.deleteButton.setAlpha((int)(alpha * 255));
			
			res = true;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Release or cancel snaps the paper open or closed.
			finalizePaperRight(paperRight, false);
			res = true;
			break;
		}
		
		return res;
	}
	
	/**
	 * Offsets past mid snap open at mid and record the paper as open; those short of mid, or any
	 * with force, snap closed to base. An offset exactly at mid without force is left as is. The
	 * offset is set first and the 250 ms animation starts from the old spot, so the paper slides
	 * into place.
	 */
	private void finalizePaperRight(PaperRight paperRight, boolean force) {
		TranslateAnimation anim = null;
		int margin = paperRight.getXOffset();
		
		if(margin < midPaperRightMargin) {
			anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, midPaperRightMargin - margin, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
			paperRight.setXOffset(midPaperRightMargin);
			
			currentlyOpenPaperRight = paperRight;
		}
		else if(margin > midPaperRightMargin || force) {
			anim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, basePaperRightMargin - margin, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
			paperRight.setXOffset(basePaperRightMargin);
			paperRight.playedCutSound = false;
		}
		
		if(anim != null) {
			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(250);
			paperRight.startAnimation(anim);
		}
	}
	
	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Hides the strip tied to this animation and drops it from the registry, so registry
		// indices match the moved strips again.
		RelativeLayout deletedPaperContainer = deletedPaperContainers.remove(animation);
		deletedPaperContainer.setVisibility(View.GONE);
		containerRegistry.remove(deletedPaperContainer);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

}
