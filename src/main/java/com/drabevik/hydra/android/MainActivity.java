/*
 * Runs the app's main screen: on first init it builds a navigation bar and a content container
 * inside mainLayout, placed side by side on landscape tablets and stacked otherwise, then loads
 * the first view. A handler message pump (onHNMessage) sequences the intro animation, the timed
 * hiding of info messages and tooltips, and offers any other message to each non-null view in
 * viewsContainer. A settings panel is laid over the current view, which stays paused until the
 * panel's hide animation reports back. The ad banner is created after the first layout pass, and
 * consent is requested through the User Messaging Platform before the banner is shown. Once a
 * consent result arrives, the ad config is initialized and the non-personalized flag is handed to
 * the ads manager. Lifecycle callbacks acquire and release the database helper and forward resume,
 * pause and configuration changes to the ads, the settings panel and analytics.
 */
package com.drabevik.hydra.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.lanrano.ads.AdsManager;
import com.lanrano.analytics.Analytics;
import com.lanrano.helper.Dir;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.lanrano.markets.Market;
import com.lanrano.markets.MarketInfo;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.drabevik.anchor.BaseView;
import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.DBCloseable;
import com.drabevik.hydra.android.misc.MessageInfoView;
import com.drabevik.hydra.android.misc.TooltipView;
import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.views.HistoryView;
import com.drabevik.hydra.android.views.MainView;
import com.drabevik.hydra.android.views.NavigationView;
import com.drabevik.hydra.android.views.ProfilesView;
import com.drabevik.hydra.android.views.SettingsView;
import com.drabevik.maui.MPMoreApps;

/**
 * Implements the message-info callback and the more-apps info provider, so both helper components
 * call back into this activity.
 */
public class MainActivity extends CommonActivity implements
	MessageInfoView.IMsgInfoViewCB, MPMoreApps.IMoreAppsInfoProvider {
	public static final int ID_VIEW_HISTORY		= 1;
	public static final int ID_VIEW_PROFILE		= 2;
	private static final int ID_AUX_VIEW_MORE	= 3;
	/**
	 * Used as the navigation bar's view id, so RelativeLayout rules such as BELOW and RIGHT_OF can
	 * anchor the container, settings panel and tooltip to it.
	 */
	public static final int ID_NAVIGATION_BAR	= 31415;
	
	/**
	 * Codes that onHNMessage does not handle itself fall through to the loop that offers the
	 * message to the hosted views.
	 */
	public static final int HANDLER_MSG_START_INIT_ANIMATION	= 1;
	public static final int HANDLER_MSG_AFTER_INIT_ANIMATION	= 2;
	public static final int HANDLER_MSG_INITIAL_INFO			= 10;
	public static final int HANDLER_MSG_RELOAD_INFO				= 11;
	public static final int HANDLER_MSG_RELOAD_HISTORY			= 12;
	public static final int HANDLER_MSG_WEAR_FORCED_REFRESH		= 13;
	public static final int HANDLER_MSG_WEAR_FORCED_REFRESH_RESULT	= 14;
	public static final int HANDLER_MSG_HISTORY_LOADED			= 20;
	public static final int HANDLER_MSG_HISTORY_DELETED			= 21;
	public static final int HANDLER_MSG_HISTORY_DELETED_ALERT	= 22;
	public static final int HANDLER_MSG_PROFILES_FETCHED		= 30;
	public static final int HANDLER_MSG_AFTER_NEW_PROFILE		= 31;
	public static final int HANDLER_MSG_AFTER_DELETE_PROFILE	= 32;
	public static final int HANDLER_MSG_AFTER_EDIT_PROFILE		= 33;
	public static final int HANDLER_MSG_PROFILE_RESET			= 34;
	
	private static final String MORE_APPS_CONTACT_URL = "https://moreapps.example/index.php";
	
	private static final String ANALYTICS_ID = "ANALYTICS_APP_ID";
	
	/**
	 * Handled directly in onHNMessage to time the info-message and tooltip behaviour.
	 */
	private static final int HANDLER_MSG_HIDE_INFO			= 300;
	private static final int HANDLER_MSG_ALLOW_HIDE_INFO	= 301;
	private static final int HANDLER_MSG_TOOLTIP_HIDE		= 310;
	public static final int HANDLER_MSG_TOOLTIP_REMOVE		= 311;
	
	private static final int MAX_BRANCH_VIEWS	= 2;
	/**
	 * Handed unchanged to CommonActivity through getViewsHierarchy.
	 */
	private static final int[] VIEWS_HIERARCHY	= new int[] { 0, ID_VIEW_HISTORY, ID_VIEW_HISTORY};
	
	/**
	 * Holds one tooltip request that arrived while another tooltip was still on screen; it is
	 * replayed when HANDLER_MSG_TOOLTIP_REMOVE is handled.
	 */
	private static class TooltipHolder {
		int posX;
		int textId;

		public TooltipHolder(int posX, int textId) {
			this.textId = textId;
			this.posX = posX;
		}
	}

	private MessageInfoView msgView;
	/**
	 * Kept across the permission dialog so onLocationPermission knows whether to fetch a location
	 * after a grant; it is reset once the result arrives.
	 */
	private boolean haveToSaveLocation;
	
	private NavigationView navigation;
	private SettingsView vSettings;
	
	private TooltipView tooltip;
	/**
	 * Holds at most one queued tooltip: a newer request overwrites an older one that hasn't been
	 * shown yet.
	 */
	private TooltipHolder tooltipAux;

	/**
	 * showMsgInfo sets this false for 1250 ms. A non-immediate hide requested during that window
	 * only sets needToHideInfoMsg, and the hide is replayed when HANDLER_MSG_ALLOW_HIDE_INFO
	 * arrives.
	 */
	private boolean canHideInfoMsg = true;
	private boolean needToHideInfoMsg = false;
		
	private boolean isLandscape = false;
	/**
	 * Stays true until the intro animation ends or is skipped; while it is true, canChangeLayout
	 * refuses changes and the portrait navigation bar is parked off screen.
	 */
	private boolean freezeUntilLayout = true;
	private boolean isInInitialAnimation = false;
	/**
	 * Set by setCameraOn; cleared in onResume and on HANDLER_MSG_CAMERA_OFF.
	 */
	private boolean isCameraOn = false;
	/**
	 * Makes sure the rationale dialog is shown at most once before the next real permission
	 * request, which resets it.
	 */
	private boolean isExplained;
	
	private AnimatorSet initialAnimation;
	private Bundle savedInstanceState;
	private AdsManager ads;
	private MPMoreApps moreApps;
	/**
	 * The global layout listener fires on every layout pass; this flag makes it build the ads
	 * manager only once.
	 */
	private boolean initialLayoutComplete;
 	
	private Market market;
	
	@Override
	public Bundle getInitialBundle(Bundle intentExtras) {
		// The first view is loaded with no initial bundle.
		return null;
	}

	@Override
	public int getInitialView(Bundle intentExtras) {
		return ID_VIEW_MAIN;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;
		
		Analytics.init(this, ANALYTICS_ID, false, EnvInfo.getOSVersion());

		// Phones are locked to portrait, so only tablets ever reach the orientation rebuild in
		// onConfigurationChanged.
		if (!ScreenInfo.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Volume keys adjust the media stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AppSettings.initMeasuringInterfaces(this);
		
		// Ads are built only after mainLayout has completed a layout pass, so the banner is added
		// to a measured layout.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (!initialLayoutComplete) {
					initialLayoutComplete = true;
					buildAdsManager();
				}
			}
		});
		
		moreApps = new MPMoreApps(this);
		moreApps.setShowAdsOnFirstOpen(true);
		moreApps.initMoreApps(this);
	}
	
	/**
	 * If constructing AdsManager throws, the method calls itself again and schedules another
	 * attempt 69 ms later, repeating until construction succeeds. When the manager reports it has
	 * no ads, it is released and ads is reset to null, which every other use of ads checks for.
	 */
	private void buildAdsManager() {
		
		//The banner is added on a delayed post, after the main layout has been laid out
		mainLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					ads = new AdsManager(MainActivity.this, Config.ADS_INFO);
				} catch (Exception e) {
					//retry later
					buildAdsManager();
					return;
				}
				
				if (ads.hasAds()) {
					// The banner is pinned to the bottom centre of mainLayout.
					ads.setUseSmartBanners();
					RelativeLayout.LayoutParams rule = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					rule.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rule.addRule(RelativeLayout.CENTER_HORIZONTAL);
					ads.setLayoutParams(rule);
					
					mainLayout.addView(ads);
					
					// Before the disclaimer has been shown the banner is added but not shown;
					// showNavigationAndAds shows it later.
					if (AppSettings.hasShownDisclaimer(MainActivity.this)) {
						requestConsent();
						ads.show();
					}
					
					// Lets the main view recompute its sizes now that the banner is part of the
					// layout.
					mainViewRefreshSizes();
				} else {
					ads.release();
					ads = null;
				}
			}
		}, 69);
	}
	
	@Override
	protected int[] getViewsHierarchy() {
		return VIEWS_HIERARCHY;
	}
	
	@Override
	public void onFirstInit(int viewIdToOpen, Bundle initialBundle) {
		// The window background is made transparent here; buildMainInterface may switch it to
		// white while the portrait intro is pending.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		buildMainInterface(viewIdToOpen);
		loadView(viewIdToOpen, initialBundle);
		// Covers the case where the ads manager already exists when first init runs; if it is
		// created later, buildAdsManager makes the same disclaimer check itself.
		if (ads != null && AppSettings.hasShownDisclaimer(this)) {
			requestConsent();
			ads.show();
		}
	}
	
	@Override
	public boolean freezeUntilLayout() {
		return freezeUntilLayout;
	}
	
	public boolean isInInitialAnimation() {
		return isInInitialAnimation;
	}
	
	@Override
	public void setCameraOn() {
		isCameraOn = true;
	}
	
	public boolean canChangeLayout() {
		if (isCameraOn) {
			// While the camera is on, a layout change is refused and the measurement is stopped
			// instead; onResume and HANDLER_MSG_CAMERA_OFF clear the flag.
			MainView mainView = (MainView)viewsContainer[0];
			// Slot 0 of viewsContainer is cast to MainView; mainViewReloadProfile and
			// mainViewRefreshSizes read the same slot.
			if (mainView != null) {
				mainView.forceStopMeasure();
			}
			
			return false;
		}
	
		// Apart from the camera case, a layout change is allowed only after the intro has finished
		// and while no view transition is running.
		return !freezeUntilLayout && !isChangingViews;
	}
	
	public boolean hasLocationPermission() {
		// Below API 23 permissions are granted at install time, so no runtime check is needed.
		if (EnvInfo.getOSVersion() < 23)
			return true;
		
		return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	private void buildMainInterface(int viewIdToOpen) {
		// The interface is built only once; later orientation changes go through
		// onChangeLayoutOrientation instead.
		if (container == null) {
			Res res = getRes();
			
			// Only tablets in landscape get the side navigation bar; every other case stacks the
			// bar above the container.
			boolean isLandscapeTablet = isLandscape && ScreenInfo.isTablet();
			
			navigation = new NavigationView(this);
			navigation.initLayout(res, viewIdToOpen, isLandscapeTablet);
			navigation.setId(ID_NAVIGATION_BAR);
			
			// The navigation bar stays hidden until the disclaimer has been shown;
			// showNavigationAndAds makes it visible.
			if (!AppSettings.hasShownDisclaimer(this)) {
				navigation.setVisibility(View.GONE);
			}
			
			container = new RelativeLayout(this);
			
			if (isLandscapeTablet) {
				//On landscape we have to add the navbar on the left
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ScreenInfo.s(320), LayoutParams.MATCH_PARENT);
				lp.addRule(Dir.ALIGN_PARENT_LEFT);
				// The side bar takes the top and right insets, while the container to its right
				// takes the top inset but not the right one.
				setContainerMargins(lp, true , true);
				navigation.setLayoutParams(lp);
				
				//and the main layout on the right side
				lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				lp.addRule(Dir.RIGHT_OF, ID_NAVIGATION_BAR);
				setContainerMargins(lp, true, false);
				
				container.setLayoutParams(lp);
			} else {
				int navbarHeight = NavigationView.getPortraitHeight(this, res);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, navbarHeight);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// The bar takes the top and right insets; the container below it skips the top
				// inset because the bar already sits under the status bar.
				setContainerMargins(lp, true, true);
				navigation.setLayoutParams(lp);
				
				lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.BELOW, ID_NAVIGATION_BAR);
				setContainerMargins(lp, false, true);
				
				container.setLayoutParams(lp);
				
				// While the intro is pending, the window is white and the bar is shifted up by its
				// own height, fully off screen. startInitialAnimation slides it back, and the
				// after-animation message restores the transparent background.
				if (freezeUntilLayout) {
					getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
					
					navigation.setTranslationY(-navbarHeight);
				}
			}
			
			mainLayout.addView(navigation);
			mainLayout.addView(container);
		}
	}
	
	public void showNavigationAndAds() {
		if (navigation != null) {
			navigation.setVisibility(View.VISIBLE);
		}
		
		if (ads != null) {
			requestConsent();
			ads.show();
		}
	}
	
	/**
	 * Runs at most once, and only while freezeUntilLayout is still true. On landscape tablets the
	 * caller's animation is used on its own. In portrait the bar slides in over the last 250 ms of
	 * duration: with duration 1000 it starts at 750 ms and reaches 0 at 1000 ms.
	 */
	public void startInitialAnimation(AnimatorSet anim, int duration) {
		if (!freezeUntilLayout)
			return;
		
		if (!isInInitialAnimation) {
			isInInitialAnimation = true;
			
			// The bar is cached here and uncached in onHNMessage when the intro ends.
			if (navigation != null)
				Res.cacheView(navigation);
			
			if (isLandscape && ScreenInfo.isTablet())
				initialAnimation = anim;
			else {
				int navbarHeight = NavigationView.getPortraitHeight(this, getRes());
				navigation.setTranslationY(-navbarHeight);
				
				ObjectAnimator navbarAnim = ObjectAnimator.ofFloat(
					navigation, "translationY", -navbarHeight, 0);
				navbarAnim.setInterpolator(new DecelerateInterpolator());
				navbarAnim.setDuration(250);
				navbarAnim.setStartDelay(duration-250);
				
				initialAnimation = new AnimatorSet();
				initialAnimation.playTogether(anim, navbarAnim);
			}
			
			initialAnimation.addListener(new AnimatorListenerAdapter() {
					// The flag ensures HANDLER_MSG_AFTER_INIT_ANIMATION is sent once, even if the
					// end callback fires more than once.
					private boolean hasEnded = false;
	
					@Override
					public void onAnimationEnd(Animator animation) {
						if (!hasEnded) {
							hasEnded = true;
							sendMessagesToHandler(HANDLER_MSG_AFTER_INIT_ANIMATION, null, 0);
						}
					};
				});
		
			// The animation is not started here; onHNMessage starts it when this message is
			// handled, or runs the cleanup directly if the animation has been dismissed in the
			// meantime.
			sendMessagesToHandler(HANDLER_MSG_START_INIT_ANIMATION, null, 0);
		}
	}
	
	/**
	 * If the set is running, cancel ends it and its end listener posts the after-animation message
	 * that resets the intro flags.
	 */
	private void dismissInitialAnimation() {
		if (initialAnimation != null) {
			initialAnimation.cancel();
			initialAnimation = null;
		}
	}
	
	public AdsManager getAdsManager() {
		return ads;
	}
	
	public DBHelper acquireDBHelper() {
		// Called on every onResume and paired with releaseDB in onPause.
		return DBAccess.getInstance().getDBHelper(this);
	}
	
	public void releaseDB() {
		DBAccess.getInstance().releaseDB();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Analytics.startAnalytics(this);
	}

	@Override
	protected boolean onResumeAllowResumeCurrentView() {
		// While the settings panel is open, resuming the activity resumes the panel instead of the
		// view underneath.
		return vSettings == null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (vSettings != null)
			vSettings.onResume();
		
		acquireDBHelper();

		if (ads != null)
			ads.onResume();
		
		// Returning to the activity means the camera is no longer in use.
		isCameraOn = false;
		
		// Retries any consent request or consent form that could not finish earlier.
		checkConsentLoad();
	}

	@Override
	protected void onPause() {
		// The info message and the tooltip, including any queued tooltip, are dropped rather than
		// kept across a pause.
		removeMsgInfoView();
		removeTooltip(true);
		
		if (vSettings != null)
			vSettings.onPause();
		
		if (ads != null)
			ads.onPause();
		
		super.onPause();
		
		// The database is released only after the superclass has paused the views.
		releaseDB();
	}

	@Override
	protected void onStop() {
		Analytics.stopAnalytics(this);
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the more-apps helper, the settings panel and the ads manager before the
		// superclass tears down.
		if (moreApps != null) {
			moreApps.release();
			moreApps = null;
		}
		
		purgeSettings();
		
		if (ads != null) {
			ads.release();
			ads = null;
		}
		
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (vSettings != null)
			vSettings.onChangeOrientation(newConfig);
		
		// The layout is rebuilt only on tablets, and only when the orientation actually flips
		// compared with the stored isLandscape.
		if (ScreenInfo.isTablet() && mainLayout != null) {
			boolean isNowLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
			if (isNowLandscape != isLandscape) {
				isLandscape = isNowLandscape;
				onChangeLayoutOrientation(isNowLandscape);
			}
		}
		
		if (ads != null)
			ads.onConfigChanged(newConfig);
	}

	@Override
	protected boolean handleCurrentViewBackPressed() {
		// The settings panel consumes Back. If its own handler doesn't use the press, the panel
		// starts hiding. During a view transition the press is swallowed.
		if (vSettings != null) {
			if (isChangingViews)
				return true;
			
			if (!vSettings.onBackPressed())
				hideSettingsView();
			
			return true;
		}
		
		return super.handleCurrentViewBackPressed();
	}
	
	/**
	 * Cancels any running intro, then throws the navigation bar away and rebuilds it for the new
	 * orientation with the current view's id highlighted. In landscape, an open settings panel
	 * highlights ID_AUX_VIEW_MORE instead.
	 */
	private void onChangeLayoutOrientation(boolean isLandscape) {
		dismissInitialAnimation();
		
		mainLayout.removeView(navigation);
		navigation = null;
		
		int navViewType = 0;
		BaseView currentView = getCurrentView();
		
		if (currentView != null)
			navViewType = currentView.getViewTypeId();
		
		if (isLandscape && vSettings != null)
			navViewType = ID_AUX_VIEW_MORE;
		
		navigation = new NavigationView(this);
			
		navigation.initLayout(getRes(), navViewType, isLandscape);
		navigation.setId(ID_NAVIGATION_BAR);
		if (!AppSettings.hasShownDisclaimer(this)) {
			navigation.setVisibility(View.GONE);
		}
		
		if (isLandscape) {
			//We changed to landscape from portrait
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ScreenInfo.s(320),
					LayoutParams.MATCH_PARENT);
				lp.addRule(Dir.ALIGN_PARENT_LEFT);
				setContainerMargins(lp, true, true);
				navigation.setLayoutParams(lp);

				lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				lp.addRule(Dir.RIGHT_OF, ID_NAVIGATION_BAR);
				setContainerMargins(lp, true, false);

				if (container != null)
					container.setLayoutParams(lp);
				
				if (vSettings != null) {
					lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					lp.addRule(Dir.RIGHT_OF, ID_NAVIGATION_BAR);
					
					vSettings.setLayoutParams(lp);
				}
				
				// Tooltips are never shown in landscape, so the current one and any queued one are
				// dropped.
				removeTooltip(true);
		} else {
			//We changed to portrait from landscape
				
			int navbarHeight = NavigationView.getPortraitHeight(this, getRes());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, navbarHeight);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			setContainerMargins(lp, true, true);
			
			navigation.setLayoutParams(lp);
			
			lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.BELOW, ID_NAVIGATION_BAR);
			setContainerMargins(lp, false, true);
			
			if (container != null)
				container.setLayoutParams(lp);
			if (vSettings != null)
				vSettings.setLayoutParams(new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		
		// The new bar is inserted at child index 1 of mainLayout.
		mainLayout.addView(navigation, 1);
		
		if (ads != null) {
			// In landscape the banner is shown once the disclaimer has been accepted. In portrait
			// it is only ever hidden, when the settings panel (if open) or else the current view
			// reports that ads cannot be shown now.
			if (isLandscape) {
				if (AppSettings.hasShownDisclaimer(this))
					ads.show();
			} else {
				boolean canShow = false;
				
				if (vSettings != null)
					canShow = vSettings.canShowAdsNow();
				else if (currentView != null) {
					canShow = currentView.canShowAdsNow();
				}
				
				if (!canShow)
					ads.hide();
			}
		}
	}
	
	/**
	 * Applies system-bar and display-cutout margins only on API 31 and later; on older versions,
	 * or before the decor view has root insets, the margins are left untouched. Each side takes
	 * the larger of the status-bar inset and the cutout safe inset: a top inset of 72 px with a
	 * safe top of 96 px gives topMargin 96. Left and bottom are always set; top and right only
	 * when requested.
	 */
	@SuppressLint("NewApi")
	public void setContainerMargins(RelativeLayout.LayoutParams lp, 
		boolean top, boolean right) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Window window = getWindow();
			if (window != null) {
				WindowInsets insets = window.getDecorView().getRootWindowInsets();
				if (insets != null) {
					DisplayCutout cutout = insets.getDisplayCutout();
					Insets inset = insets.getInsetsIgnoringVisibility(
						WindowInsets.Type.statusBars());
					
					if (cutout != null) {
						if (top) {
							lp.topMargin = Math.max(inset.top, cutout.getSafeInsetTop());
						}
						lp.leftMargin = Math.max(inset.left, cutout.getSafeInsetLeft());
						if (right) {
							lp.rightMargin = Math.max(inset.right, cutout.getSafeInsetRight());
						}
						lp.bottomMargin = Math.max(inset.bottom, cutout.getSafeInsetBottom());
					} else {
						if (top) {
							lp.topMargin = inset.top;
						}
						lp.leftMargin = inset.left;
						if (right) {
							lp.rightMargin = inset.right;
						}
						lp.bottomMargin = inset.bottom;
					}
				}
			}
		}
	}
	
	/**
	 * When animateNavBar is set, a false result from navigation.forceState skips the view
	 * animation.
	 */
	public void animateToView(int oldViewId, int newViewId, Bundle bundle,
			boolean animateNavBar) {
		boolean doAnim = true;
		if (navigation != null && animateNavBar)
			doAnim = navigation.forceState(newViewId);
		
		if (doAnim)
			animateViews(oldViewId, newViewId, bundle);
	}
	
	@Override
	protected BaseView getBaseView(int viewId) {
		switch (viewId) {
			case ID_VIEW_MAIN:		return new MainView(this);
			case ID_VIEW_HISTORY:	return new HistoryView(this);
			// Any id other than ID_VIEW_MAIN and ID_VIEW_HISTORY builds a ProfilesView.
			default:	return new ProfilesView(this);
		}
	}
	
	/**
	 * Closes the settings panel at once, with no hide animation: it is paused if live, destroyed
	 * and detached.
	 */
	private void purgeSettings() {
		if (vSettings != null) {
			if (vSettings.isLive())
				vSettings.onPause();
			
			vSettings.onDestroy();
			mainLayout.removeView(vSettings);
			vSettings = null;
		}
	}
	
	/**
	 * ID_AUX_VIEW_MORE opens settings; any other id first closes settings without animation.
	 * Choosing the view that is already current only resumes it if it was paused; otherwise the
	 * current view animates to the chosen one, or the view is loaded directly when there is no
	 * current view.
	 */
	public void onNavigationClick(int id) {
		if (id == ID_AUX_VIEW_MORE) {
			showSettingsView();
		} else {
			purgeSettings();

			BaseView v = getCurrentView();
			if (v != null) {
				if (v.getViewTypeId() == id) {
					if (!v.isLive())
						v.onResume();
					return;
				}
				
				animateViews(v.getViewTypeId(), id, null);
			} else
				loadView(id, null);
		}
	}
	
	private void showSettingsView() {
		// Ignored while settings is already open or a view transition is running. The panel is
		// added last, so it is drawn on top, and the view underneath is paused and prepared with
		// onBeforeAnimation.
		if (vSettings == null && !isChangingViews) {
			vSettings = new SettingsView(this);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			
			if (isLandscape && ScreenInfo.isTablet())
				lp.addRule(Dir.RIGHT_OF, ID_NAVIGATION_BAR);
			
			vSettings.setLayoutParams(lp);
			mainLayout.addView(vSettings);
			
			if (!vSettings.hasInterface())
				vSettings.onBuildInterface();
			
			// The panel is resumed only if the activity itself is live.
			if (isLive)
				vSettings.onResume();
			
			BaseView v = getCurrentView();
			if (v != null) {
				if (v.isLive())
					v.onPause();
				
				v.onBeforeAnimation();
			}
		}
	}
	
	/**
	 * Sets isChangingViews, which blocks new transitions, settings openings and Back until
	 * onSettingsHideAnimationFinished clears it. The navigation bar is switched back to the
	 * underlying view before the panel's hide animation starts.
	 */
	public void hideSettingsView() {
		if (vSettings != null && !isChangingViews) {
			BaseView v = getCurrentView();
			
			isChangingViews = true;
			
			if (v != null && v.isLive())
				v.onPause();
			
			if (vSettings.isLive())
				vSettings.onPause();
			
			vSettings.onBeforeAnimation();
			
			if (navigation != null && v != null)
				navigation.forceState(v.getViewTypeId());
			
			vSettings.onStartHideAnimation();
		}
	}
	
	public void onSettingsHideAnimationFinished() {
		// Ignores a finish callback that hideSettingsView did not start, since only that method
		// sets isChangingViews for the panel.
		if (!isChangingViews) {
			//nothing to do here
			return;
		}

		purgeSettings();
		
		BaseView v = getCurrentView();
		if (v != null) {
			v.onAfterAnimation(false);
			
			if (isLive)
				v.onResume();
		}
		
		isChangingViews = false;
	}
	
	//Info messages
	private void initMsgInfoView(boolean extraTime) {
		// Cancels pending hide timers from a previous message and creates the view only once. A
		// touchable view ignores non-forced hides, so it stays until touched or until the activity
		// pauses.
		removeMessagesFromHandler(HANDLER_MSG_HIDE_INFO);
		removeMessagesFromHandler(HANDLER_MSG_ALLOW_HIDE_INFO);
		
		if (msgView == null) {
			msgView = new MessageInfoView(this);
			msgView.initLayoutParams(getRes());
			msgView.setCallback(this);
			mainLayout.addView(msgView);
		}
		
		msgView.setIsTouchable(extraTime);
	}
	
	/**
	 * Builds a title plus four paragraphs separated by blank lines. The title is scaled to 1.25
	 * and everything after it is scaled to 0.9 and coloured light grey. The message is touchable
	 * and no hide timer is scheduled, so it stays until the user touches it.
	 */
	public void showMsgInfoError() {
		initMsgInfoView(true);
		
		String title = getString(R.string.measure_problem_title);
		StringBuilder sb = new StringBuilder(title);
		sb.append("\n\n");
		sb.append(getString(R.string.measure_problem_1));
		sb.append("\n\n");
		sb.append(getString(R.string.measure_problem_2));
		sb.append("\n\n");
		sb.append(getString(R.string.measure_problem_3));
		sb.append("\n\n");
		sb.append(getString(R.string.measure_problem_4));
		int endPos = sb.length();
		
		SpannableString ss = new SpannableString(sb.toString());
		FontUtils.resizeText(ss, 1.25F, 0, title.length());
		FontUtils.resizeText(ss, 0.9F, title.length(), endPos);
		FontUtils.colorText(ss, 0xFFDADADA, title.length(), endPos);
		
		msgView.showInfoMsg(ss);
	}
	
	/**
	 * With timeToShow 3000, hiding is allowed at 1250 ms and the forced hide fires at 3000 ms. A
	 * value of 0 or less keeps the message until it is hidden explicitly. The timed hide is
	 * immediate, so it works even inside the 1250 ms window.
	 */
	@Override
	public void showMsgInfo(int msgId, int timeToShow) {
		initMsgInfoView(false);
		
		msgView.showInfoMsg(getString(msgId));
		
		canHideInfoMsg = false;
		needToHideInfoMsg = false;
		
		sendMessagesToHandler(HANDLER_MSG_ALLOW_HIDE_INFO, null, 1250);
		
		if (timeToShow > 0) {
			sendMessagesToHandler(HANDLER_MSG_HIDE_INFO, null, timeToShow);
		}
	}
	
	@Override
	public void hideMsgInfo(boolean immediate) {
		hideMsgInfo(immediate, false);
	}
	
	@Override
	public void hideMsgInfo(boolean immediate, boolean force) {
		// An immediate hide, or one arriving after the window has opened, hides a non-touchable
		// message; a touchable one needs force. A non-immediate hide inside the window is deferred
		// through needToHideInfoMsg.
		if (msgView != null) {
			if (immediate || canHideInfoMsg) {
				if (!msgView.isTouchable() || force)
					msgView.hideInfoMsg();
			} else {
				needToHideInfoMsg = true;
			}
		}
	}
	
	/**
	 * Also reached from onMsgInfoGone, which MessageInfoView calls back; the view is released and
	 * its pending timers are cancelled.
	 */
	private void removeMsgInfoView() {
		removeMessagesFromHandler(HANDLER_MSG_HIDE_INFO);
		removeMessagesFromHandler(HANDLER_MSG_ALLOW_HIDE_INFO);
		
		if (msgView != null) {
			mainLayout.removeView(msgView);
			msgView.release();
			msgView = null;
		}
	}
	
	//Methods to fetch the correct interface from viewsContainer array
	public void mainViewReloadProfile(long id) {
		MainView mv = (MainView)viewsContainer[0];
		if (mv != null)
			mv.loadNewProfile(id);
	}
	
	public void mainViewRefreshSizes() {
		if (viewsContainer != null && viewsContainer.length != 0) {
			MainView mv = (MainView)viewsContainer[0];
			if (mv != null)
				mv.refreshSizes();
		}
	}
	
	@Override
	public void onHNMessage(Message msg, int what) {
		boolean startedInitial = false;
		
		// If the animation was dismissed before this message ran, initialAnimation is null and the
		// cleanup below runs at once.
		if (msg.what == HANDLER_MSG_START_INIT_ANIMATION) {
			//We requested starting the initial animation
			if (initialAnimation == null) {
				startedInitial = true;
			} else {
				initialAnimation.start();
			}
		}
		
		// Puts the bar at its final position, restores the transparent window background and
		// clears the intro state, so canChangeLayout can allow layout changes.
		if (msg.what == HANDLER_MSG_AFTER_INIT_ANIMATION || startedInitial) {
			//The initial animation has stopped or canceled before running
			if (navigation != null) {
				if (navigation.getTranslationY() != 0)
					navigation.setTranslationY(0);
				
				Res.uncacheView(navigation);
			}
			
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			freezeUntilLayout = false;
			isInInitialAnimation = false;
			initialAnimation = null;
			
			return;
		}
		
		if (msg.what == HANDLER_MSG_CAMERA_OFF) {
			isCameraOn = false;
			return;
		}
		
		if (msg.what == HANDLER_MSG_HIDE_INFO) {
			hideMsgInfo(true);
			return;
		}
		
		if (msg.what == HANDLER_MSG_ALLOW_HIDE_INFO) {
			canHideInfoMsg = true;
			if (needToHideInfoMsg) {
				hideMsgInfo(true);
			}
		} else if (msg.what == HANDLER_MSG_TOOLTIP_HIDE) {
			if (tooltip != null)
				tooltip.startTooltipAnimation(false);
		} else if (msg.what == HANDLER_MSG_TOOLTIP_REMOVE) {
			removeTooltip(false);
			
			if (tooltipAux != null) {
				showTooltip(tooltipAux.posX, tooltipAux.textId);
				tooltipAux = null;
			}
		} else {
			// Every non-null view receives the message, even after another view has claimed it;
			// messageClaimed ends up true if any view returned true. An unclaimed DBCloseable
			// payload is closed here so it is not left open.
			boolean messageClaimed = false;
			
			if (viewsContainer != null) {
				for (BaseView v : viewsContainer) {
					if (v != null) {
						boolean claimed = v.onHNMessage(msg, what);
						
						if (!messageClaimed && !claimed)
							messageClaimed = false;
						else
							messageClaimed = true;
					}
				}
			}
			
			if (!messageClaimed && msg.obj != null && msg.obj instanceof DBCloseable)
				((DBCloseable)msg.obj).close();
		}
	}
	
	@Override
	public void onMsgInfoGone() {
		removeMsgInfoView();
	}
	
	@Override
	public void onMsgInfoTouch() {
		hideMsgInfo(true, true);
	}
	
	//MoreApps stuff
	public Market getMarket() {
		if (market == null) {
			String marketId;
			if (Config.MARKET_ID != null)
				marketId = Config.MARKET_ID;
			else
				marketId = getPackageName();
			
			String marketWebId;
			if (Config.MARKET_WEB_ID != null)
				marketWebId = Config.MARKET_WEB_ID;
			else
				marketWebId = marketId;
			
			market = new Market(Config.MARKET, new MarketInfo(
				getPackageName(), marketId, marketWebId));
		}
		
		return market;
	}
	
	public MPMoreApps getMoreApps() {
		return moreApps;
	}
	
	@Override
	public int getDpi() {
		return ScreenInfo.getDpi();
	}
	
	@Override
	public String getContactUrl() {
		return MORE_APPS_CONTACT_URL;
	}

	@Override
	public void onMAHasNewEntry() {
		// Stores true under this preference key; onMANewEntrySeenByUser stores false under the
		// same key.
		AppSettings.savePreference(this,
			"com.drabevik.hydra.android.s.na", true);
	}

	@Override
	public void onMANewEntrySeenByUser() {
		AppSettings.savePreference(this,
			"com.drabevik.hydra.android.s.na", false);
	}

	@Override
	public void openMarketPage(String appName, String releaseName, String pkg) {
		getMarket().openMarketPage(this, new MarketInfo(appName, releaseName, pkg), true);
	}
	
	//Tooltip
	public void showTooltip(int initOffsetX, int tipId) {
		if (isLandscape)
			return;
		
		if (tooltip != null) {
			tooltipAux = new TooltipHolder(initOffsetX, tipId);
			return;
		}
		
		tooltip = new TooltipView(this, getRes());
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(
			LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.BELOW, ID_NAVIGATION_BAR);
		
		tooltip.setLayoutParams(tlp);
		
		mainLayout.addView(tooltip);
		tooltip.showTooltipAnim(initOffsetX, tipId);
		
		sendMessagesToHandler(HANDLER_MSG_TOOLTIP_HIDE, null, 2000);
	}
	
	/**
	 * The remove-message path passes false so the queued tooltip survives to be shown next; pause
	 * and rotation pass true to drop it too.
	 */
	private void removeTooltip(boolean auxToo) {
		if (tooltip != null) {
			mainLayout.removeView(tooltip);
			tooltip = null;
		}
		if (auxToo) {
			tooltipAux = null;
		}
	}
	
	//Location permission
	public void requestLocationPermission(boolean whileSaving) {
		haveToSaveLocation = whileSaving;
		
		boolean needExpl = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
		if (needExpl && !isExplained && !whileSaving) {
			isExplained = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.location));
			builder.setMessage(getString(R.string.location_permission_explanation, getString(R.string.app_name)));
			builder.setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestLocationPermission(false);
				}
			});
			
			builder.show();
			
			return;
		}
		
		isExplained = false;
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSION_REQUEST_CODE);
	}
	
	@Override
	protected void onLocationPermission(boolean granted) {
		if (granted) {
			if (vSettings != null)
				vSettings.onLocationPermissionGranted();
			
			if (haveToSaveLocation) {
				obtainLocation();
			}
		}

		HistoryView hv = (HistoryView)getViewById(ID_VIEW_HISTORY);
		if (hv != null)
			hv.onLocationPermission(granted);
				
		haveToSaveLocation = false;
	}
	
	private void obtainLocation() {
		MainView v = (MainView)getViewById(ID_VIEW_MAIN);
		
		if (v != null)
			v.obtainLocation();
	}
	
	//Android Wear
	public boolean hasWearableSupport() {
		// Always reports no wearable support.
		return false;
	}
	
	public void sendDataToWearable(long profileId, long time, int bpm, int activity, String seq, String note) {
	}
	
	public Bundle getSavedInstanceState() {
		return savedInstanceState;
	}

	public void setSavedInstanceState(Bundle savedInstanceState) {
		this.savedInstanceState = savedInstanceState;
	}

	public ViewGroup getMainLayout() {
		return mainLayout;
	}
	
	@Override
	public boolean initializeAds() {
		return false;
	}
	
	@Override
	public int getMarketId() {
		return Config.MARKET;
	}
	
	@Override
	protected int getMaxBranchViewCount() {
		return MAX_BRANCH_VIEWS;
	}
	
	//Consent & GDPR
	private boolean mustReqConsent;
	private boolean mustOpenForm;
	private boolean inConsentFormReq;
	private boolean inConsentReq;
	private ConsentInformation consentInformation;
	private boolean canChangeConsent;
	private boolean hasConsent;
	private boolean consentNPA;
	private boolean adsInited;
	private boolean inAdsInit;
	
	private void checkConsentLoad() {
		if (mustOpenForm) {
			showConsentForm();
		} else if (mustReqConsent) {
			requestConsent();
		}
	}
	
	/**
	 * Returns at once if consent is already set or a request is in flight. A 3000 ms watchdog
	 * clears inConsentReq if neither listener has answered, so a later call can retry. The
	 * one-element array lets the anonymous callbacks share that answered flag.
	 */
	private void requestConsent() {

		if (hasConsent || inConsentReq)
			return;
		
		inConsentReq = true;
		mustReqConsent = true;

		final boolean[] checked = new boolean[] { false };
		
		mainLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (checked[0])
					return;

				inConsentReq = false;
			}
		}, 3000);
		
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
			.setTagForUnderAgeOfConsent(false)
			.build();
		
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
			@Override
			public void onConsentInfoUpdateSuccess() {
				checked[0] = true;
				inConsentReq = false;
				mustReqConsent = false;
				showConsentForm();
			}
		}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
			@Override
			public void onConsentInfoUpdateFailure(FormError fr) {
				//We're not sure what happened or if there's a consent form
				checked[0] = true;
				inConsentReq = false;
			}
		});
	}
	
	/**
	 * The platform shows the form only when it is required, and the dismiss callback runs either
	 * way. On a form error mustOpenForm stays set, so onResume tries again. Otherwise
	 * canChangeConsent records whether privacy options must be offered.
	 */
	private void showConsentForm() {
		if (inConsentFormReq)
			return;
		
		inConsentFormReq = true;
		mustOpenForm = true;
		
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, new ConsentForm.OnConsentFormDismissedListener() {
			@Override
			public void onConsentFormDismissed(FormError formError) {
				inConsentFormReq = false;
				
				if (formError != null) {
					return;
				}
					
				mustOpenForm = false;
					
				if (consentInformation.getPrivacyOptionsRequirementStatus() ==
					ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED) {
					canChangeConsent = false;
				} else {
					canChangeConsent = true;
				}
				
				setConsentNPA(true, false);
			}
		});
	}
	
	public boolean canChangeConsent() {
		return canChangeConsent;
	}
	
	/**
	 * Loads and shows the form unconditionally. A load failure or form error leaves consent
	 * unchanged; a successful dismissal reapplies consent flagged as changed by the user.
	 */
	public void changeConsent() {
		UserMessagingPlatform.loadConsentForm(this, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
            	consentForm.show(MainActivity.this, new ConsentForm.OnConsentFormDismissedListener() {
					@Override
					public void onConsentFormDismissed(FormError formError) {
						if (formError != null) {
							return;
			            }
				
						setConsentNPA(true, true);
					}
				});
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError formError) {
            }
        });
	}
	
	/**
	 * The first call starts Config.initialize once. Calls made while it runs only update the
	 * fields, so the callback applies the latest consentNPA but the userChanged value of the first
	 * call. After init, each call goes straight to setConsent.
	 */
	private void setConsentNPA(boolean consentNPA, boolean userChanged) {
		hasConsent = true;
		this.consentNPA = consentNPA;
		
		if (adsInited) {
			setConsent(userChanged);
		} else if (!inAdsInit) {
			inAdsInit = true;
			Config.initialize(MainActivity.this, () -> {
				adsInited = true;
				setConsent(userChanged);
			});
		}
	}
	
	private void setConsent(boolean userChanged) {
		// Does nothing until ads are initialized and consent is known, or when there is no ads
		// manager.
		if (adsInited && hasConsent) {
			if (ads != null)
				ads.setConsentNPA(consentNPA, userChanged);
		}
	}
	
}
