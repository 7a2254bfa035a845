/*
 * Hosts a stack of BaseView screens inside one activity, one screen per slot of viewsContainer.
 * The subclass's getViewsHierarchy maps each view type id to a slot, and getMaxBranchViewCount
 * sets how many slots there are. loadView swaps a view in at once, while animateViews starts an
 * animated switch that onAnimationFinished completes. isChangingViews marks the span between those
 * two calls and blocks new switches. A view displaced within one slot is parked in auxView until
 * it is purged. Activity lifecycle, configuration and back events are passed on to the views, and
 * back finishes the activity when no view consumes it.
 */
package com.drabevik.anchor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.ScreenInfo;

@SuppressLint("NewApi")
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Type id of the main view, also used as slot index 0; loadView creates a main view in slot 0
	 * whenever another view is loaded without one.
	 */
	public static final int ID_VIEW_MAIN	= 0;

	
	/**
	 * Parent layout for every view; it must be non-null before loadView or animateViews runs,
	 * since views are added to it and removed from it as slots fill and are purged.
	 */
	protected RelativeLayout container;
	
	/**
	 * Indexed by slot, with higher slots lying above lower ones; the highest non-null entry is the
	 * current view.
	 */
	protected BaseView[]	viewsContainer;
	/**
	 * Holds the outgoing view when a switch stays within one slot, so both views exist during the
	 * animation.
	 */
	private BaseView		auxView;
	/**
	 * isLive mirrors the activity between onResume and onPause; isChangingViews stays true while
	 * an animated switch runs.
	 */
	protected boolean		isLive				=false,
							isChangingViews		=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the back event arrives through this callback, and onBackPressed and
			// onKeyDown then skip their own handling so it is not acted on twice.
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
				new OnBackInvokedCallback() {
					public void onBackInvoked() {
						if(!handleBackKey())
							finish();
					}
				}
			);
		}

		ScreenInfo.init(this);

		initCoolGradients();

		// Must run before any loadView or animateViews call, because both index into this array.
		viewsContainer = new BaseView[getMaxBranchViewCount()];
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initCoolGradients() {
		// Chooses a 32-bit window format when getOSVersion returns 5 or more, and turns on
		// dithering otherwise.
		if(EnvInfo.getOSVersion()>=5) {
			getWindow().setFormat(PixelFormat.RGBA_8888);
		}else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		isLive = true;
		
		// Only the topmost view is resumed; the lower views stay paused beneath it.
		BaseView currentView = getCurrentView();
		if(currentView!=null && !currentView.isLive()) {
			if(onResumeAllowResumeCurrentView())
				currentView.onResume();
		}
	}


	@Override
	protected void onPause() {
		// Cleared before the views are paused, so later loadView or onAnimationFinished calls
		// leave new views paused until onResume.
		isLive = false;

		for(BaseView iv		: viewsContainer)
			if(iv!=null && iv.isLive())
				iv.onPause();

		purgeAuxView();
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		// Purging from slot 0 pauses, destroys and removes the view in every slot.
		purgeViews(ID_VIEW_MAIN);
		super.onDestroy();
	}


	public boolean isLive() {
		return isLive;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		// Each view ignores changes that keep its orientation.
		for(BaseView view : viewsContainer)
			if(view!=null) view.onChangeOrientation(configuration);
	}
	
	
	@TargetApi(5)
	@Override
	public void onBackPressed() {
		// Below API 33 only; newer versions use the callback registered in onCreate.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
			if(!handleBackKey()) finish();
		}
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU) {
			// Acts only when getOSVersion is below 5, and only on the first event of a held back
			// key, so a repeat does not step back twice; any key left unhandled goes to super.
			if(EnvInfo.getOSVersion()<5) {
				if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
					if(handleBackKey())
						return true;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Returns true only when no view is live and exactly two slots are filled, one of them slot 0.
	 * Example: slots {main, detail, null} with both views paused gives true, while a third filled
	 * slot or any live view gives false.
	 */
	private boolean isChangingToFirstScreen() {
		int visibleCount = 0;

		for(BaseView view : viewsContainer) {
			if(view!=null) {
				if(view.isLive())
					return false;
				visibleCount++;
			}
		}

		return(visibleCount==2 && viewsContainer[0]!=null);
	}


	/**
	 * Returns true when back is consumed and false when the caller should finish the activity.
	 * During a switch, back is swallowed, except in the two-view case, where the switch is dropped
	 * and the main view is shown again.
	 */
	public boolean handleBackKey() {
		if(isChangingViews) {
			if(isChangingToFirstScreen()) {
				// stay on main screen
				purgeViews(1); // don't destroy old view container 0 - it is recycled
				// Tells the main view the switch is over, then resumes it only while the activity
				// is in the foreground.
				viewsContainer[0].onAfterAnimation(false);
				if(isLive) viewsContainer[0].onResume();
				isChangingViews = false;
			}else{
				return true;
			}

		}else{

			return handleCurrentViewBackPressed();
		}

		return true;
	}


	/**
	 * Lets the topmost view consume back; with no view present, back counts as unhandled.
	 */
	protected boolean handleCurrentViewBackPressed() {
		BaseView currentView = getCurrentView();
		if(currentView!=null) return currentView.onBackPressed();
		return false;
	}


	/**
	 * Puts the view for viewId into its slot without animation. Example: with hierarchy {0,1,1,2}
	 * and view 1 in slot 1, loading view 2 maps to slot 1, so slots 1 and up are destroyed, slot 0
	 * is paused and a new view 2 fills slot 1.
	 */
	protected void loadView(int viewId, Bundle bundle) {
		BaseView currentView;

		if(viewsContainer[ID_VIEW_MAIN]==null && viewId!=ID_VIEW_MAIN) {
			currentView = getBaseView(ID_VIEW_MAIN);
			viewsContainer[ID_VIEW_MAIN] = currentView;
			
			if(!currentView.hasInterface())
				currentView.onBuildInterface();
			
			container.addView(currentView);
			viewsContainer[ID_VIEW_MAIN].enableBackgroundState();
		}


		int[] viewsHierarchy = getViewsHierarchy();
		int slotId = viewsHierarchy[viewId];

		currentView = viewsContainer[slotId];
		// A fresh view is built when the slot is empty, holds another type, the main view is
		// requested, or the subclass asks for one; otherwise the existing view is reused.
		if(currentView==null || currentView.getViewTypeId()!=viewId || viewId==ID_VIEW_MAIN || identicalViewNeedsChange(viewId, currentView, bundle)) {
			// Destroying this slot and every slot above it, then pausing the ones below, leaves
			// the new view as the only one that can be live.
			purgeViews(slotId);
			pauseViews(slotId);

			currentView = getBaseView(viewId);
			viewsContainer[slotId] = currentView;

			if(bundle!=null)
				currentView.onSetBundle(bundle);

			container.addView(currentView);
			
			if(!currentView.hasInterface())
				currentView.onBuildInterface();
			
			if(isLive) currentView.onResume();
			
			isChangingViews = false;
			purgeAuxView();
			
		}else{
			// just keep this view alive; the views below it are paused and a parked aux view is purged
			pauseViews(slotId);
			// Views above the kept one are destroyed, which leaves it on top.
			slotId++;
			purgeViews(slotId);
			purgeAuxView();

			if(bundle!=null)
				currentView.onSetBundle(bundle);

			// Brings the kept view's live state in line with the activity's.
			if(isLive && !currentView.isLive())
				currentView.onResume();
			else if(!isLive && currentView.isLive())
				currentView.onPause();
		}
	}


	/**
	 * Hook that forces a same-type view to be rebuilt; the default reuses it.
	 */
	protected boolean identicalViewNeedsChange(int viewId, BaseView currentView, Bundle bundle) {
		return false;
	}


	/**
	 * Ignored during a running switch, when the ids are equal, or while the current view runs its
	 * own animation. Moving to a lower or equal slot counts as going back, in which case the
	 * outgoing view animates; otherwise the incoming view animates.
	 */
	protected void animateViews(int fromViewId, int toViewId, Bundle bundle) {
		if(isChangingViews) return;
		if(fromViewId==toViewId) return;
		
		
		BaseView currentView = getCurrentView();
		if(currentView!=null && currentView.isInInnerAnimation()) return;

		int[] viewsHierarchy = getViewsHierarchy();

		// An id past the end of the hierarchy maps to -1 and yields no existing view.
		int slotFrom = (fromViewId<viewsHierarchy.length) ? viewsHierarchy[fromViewId] : -1;
		int slotTo = (toViewId<viewsHierarchy.length) ? viewsHierarchy[toViewId] : -1;

		BaseView fromView = (slotFrom>-1) ? viewsContainer[slotFrom] : null;
		BaseView toView = (slotTo>-1) ? viewsContainer[slotTo] : null;

		if(slotFrom==slotTo) {
			// same slot: park the old view as aux view so the new one can take its slot
			purgeAuxView();

			auxView = fromView;
			viewsContainer[slotFrom] = null;
			toView = null;
		}

		// When the from view is not the one shown in its slot, the switch falls back to loadView.
		if(fromView!=null && fromView.getViewTypeId()==fromViewId) {
			boolean goBack = slotFrom>=slotTo;

			// A slot that holds another view type is cleared so a fresh target gets built.
			if(toView!=null && toView.getViewTypeId()!=toViewId) {
				purgeView(slotTo);
				toView = null;
			}

			if(toView==null) {
				toView = getBaseView(toViewId);
				viewsContainer[slotTo] = toView;
				if(bundle!=null)
					toView.onSetBundle(bundle);
				container.addView(toView);
				
				if(!toView.hasInterface())
					toView.onBuildInterface();
				
				// Keeps the outgoing view drawn above the new one so it can animate away over it.
				if(goBack) container.bringChildToFront(fromView);

			}else if(bundle!=null) {
				toView.onSetBundle(bundle);
			}

			// When the view that would animate has no animation, the switch happens at once
			// through loadView.
			if((goBack && !fromView.hasAnimation()) || (!goBack && !toView.hasAnimation())) {
				loadView(toViewId, bundle);

			}else{
				// Both views stay paused during the animation; onAnimationFinished resumes the
				// target.
				isChangingViews = true;

				if(fromView.isLive())
					fromView.onPause();
				if(toView.isLive())
					toView.onPause();

				fromView.onBeforeAnimation();
				toView.onBeforeAnimation();

				if(goBack)
					fromView.onStartAnimation(slotFrom, slotTo);
				else
					toView.onStartAnimation(slotFrom, slotTo);
			}

		}else{
			loadView(toViewId, bundle);
		}
	}


	/**
	 * Receives the slots given to onStartAnimation. Going back destroys every slot above the
	 * target, while going forward tells the view in slotFrom, if there is one, that it was
	 * covered. The target is then resumed if the activity is live.
	 */
	public void onAnimationFinished(int slotFrom, int slotTo) {
		if(!isChangingViews) return;

		boolean reversed = slotFrom>=slotTo;

		BaseView currentView = viewsContainer[slotTo];

		if(reversed)
			purgeViews(slotTo+1);
		else
			if(viewsContainer[slotFrom]!=null)
				viewsContainer[slotFrom].onAfterAnimation(true);

		purgeAuxView();

		if(currentView!=null) {
			currentView.onAfterAnimation(false);
			if(isLive) currentView.onResume();
		}

		isChangingViews = false;
	}


	/**
	 * Pauses live views in slots below stopIndex and leaves that slot and the higher ones
	 * untouched.
	 */
	private void pauseViews(int stopIndex) {
		for(int i=0; i<stopIndex; i++) {
			BaseView iv = viewsContainer[i];
			if(iv!=null && iv.isLive())
				iv.onPause();
		}
	}



	/**
	 * Destroys the slots from beginIndex to the last one; an index at or past the end does
	 * nothing.
	 */
	private void purgeViews(int beginIndex) {
		int maxViewsCount = getMaxBranchViewCount();
		
		if(beginIndex<maxViewsCount) {
			for(int i=beginIndex; i<maxViewsCount; i++)
				purgeView(i);
		}
	}


	/**
	 * Pauses the view if needed before destroying it, so each view gets onPause before onDestroy,
	 * then frees the slot.
	 */
	private void purgeView(int index) {
		BaseView iv = viewsContainer[index];
		
		if(iv!=null) {
			if(iv.isLive()) iv.onPause();
			iv.onDestroy();
			container.removeView(iv);
			viewsContainer[index] = null;
		}
	}


	private void purgeAuxView() {
		if(auxView!=null) {
			if(auxView.isLive()) auxView.onPause();
			auxView.onDestroy();
			container.removeView(auxView);
			auxView = null;		
		}	
	}



	/**
	 * Returns the view in the highest non-null slot; the aux view is not considered.
	 */
	protected BaseView getCurrentView() {
		for(int i=getMaxBranchViewCount()-1; i>=0; i--) {
			BaseView iv = viewsContainer[i];
			if(iv!=null) return iv;
		}

		return null;
	}


	/**
	 * Returns the view in the lowest slot holding the given type, or null.
	 */
	protected BaseView getViewById(int id) {
		for(int i=0; i<viewsContainer.length; i++) {
			BaseView iv = viewsContainer[i];
			if(iv!=null && iv.getViewTypeId()==id)
				return iv;
		}

		return null;
	}


	/**
	 * CustomContainer asks for these two values from the intent extras, which may be null, and
	 * later passes them to onFirstInit.
	 */
	public abstract int getInitialView(Bundle intentExtras);
	public abstract Bundle getInitialBundle(Bundle intentExtras);
	protected abstract void onFirstInit(int initialViewTypeId, Bundle initialBundle);
	
	/**
	 * Maps each view type id, used as an index, to a slot index that must be below
	 * getMaxBranchViewCount.
	 */
	protected abstract int[] getViewsHierarchy();
	protected abstract int getMaxBranchViewCount();
	
	/**
	 * Must return a new view; it is called each time a slot needs a fresh one.
	 */
	protected abstract BaseView getBaseView(int viewTypeId);
	/**
	 * Lets a subclass keep the current view paused when the activity resumes.
	 */
	protected boolean onResumeAllowResumeCurrentView() {
		return true;
	}



	/**
	 * Root layout that starts the first view once it is attached to a window.
	 */
	public static class CustomContainer extends RelativeLayout {
		public CustomContainer(BaseActivity activity) {
			super(activity);

			// Full-size first child with a no-op click listener, so any tap that reaches no view
			// above it is consumed here.
			View clickBlocker = new View(activity);
			clickBlocker.setLayoutParams(new RelativeLayout.LayoutParams(BaseView.MATCH_PARENT, BaseView.MATCH_PARENT));
			clickBlocker.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {}
			});
			addView(clickBlocker);
		}
		
		
		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			
			if(getWindowAttachCount()==1) { // 1 = first initialization
				BaseActivity activity = (BaseActivity)getContext();

				Bundle intentExtras = (activity.getIntent()!=null) ? activity.getIntent().getExtras() : null;
				final int initialViewId = activity.getInitialView(intentExtras);
				final Bundle initialBundle = activity.getInitialBundle(intentExtras);

				// Posted so onFirstInit runs after the current attach pass rather than during it.
				post(new Runnable() {
					public void run() {
						((BaseActivity)getContext()).onFirstInit(initialViewId, initialBundle);
					}
				});
			}
		}
	}


}
