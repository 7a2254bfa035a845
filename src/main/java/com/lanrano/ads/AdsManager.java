/*
 * Hosts a chain of ad provider views at the bottom of a root view and animates them in and out.
 * Each info entry is turned, by reflection, into a BaseAd that is cached per class.
 * loadNextProvider walks the array in order, and each provider reports back through handler
 * messages with the MSG_ codes that handleMessage switches on: loaded, load failed, started ok, or
 * auto-hide delay. Once a provider has started, show and hide play slide or fade animations and
 * report the height taken to an optional callback. Many boolean flags carry state between these
 * asynchronous steps, and the handler is bound to the main looper.
 */
package com.lanrano.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;

public class AdsManager extends FrameLayout {

    /**
     * Slide animation length in milliseconds; fades use DURATION_ALPHA instead.
     */
    protected final static int DURATION = 400;
    protected final static int DURATION_ALPHA = 300;

    /**
     * Internal codes: MSG_LOAD carries the constructed provider in msg.obj, and MSG_DELAY fires
     * when the auto-hide delay has elapsed.
     */
    private final static int MSG_LOAD = 1;
    private final static int MSG_DELAY = 2;

    /**
     * Public so that BaseAd can post a provider's load failure or successful start to the shared
     * handler.
     */
    public final static int MSG_LOAD_FAILED = 3;
    public final static int MSG_START_OK = 4;

    /**
     * Passed through to getSmartBannerHeight; only AUTO is used in this class.
     */
    public final static int SMART_BANNER_ORIENTATION_AUTO = 1;
    public final static int SMART_BANNER_ORIENTATION_PORTRAIT = 2;
    public final static int SMART_BANNER_ORIENTATION_LANDSCAPE = 3;

    /**
     * Receives whether the ad is showing, the animation length in milliseconds and the height the
     * ad takes (on hide, the manager's own height).
     */
    public interface AdsVisibilityCB {
        void onAdsVisibilityChanged(boolean showing, long duration, int height);
    }

    /**
     * Used to measure the smart banner width and the root height; null when hasAds is false.
     */
    private final View rootView;
    /**
     * Providers are tried in array order; null entries are skipped and entries marked isEmpty
     * count as failed loads.
     */
    private final AdsInfo[] info;
    private final boolean hasAds;
    private final HN handler;

    /**
     * Set when MSG_LOAD arrives and cleared by clearCurrentProvider; the instance itself stays in
     * the providers cache.
     */
    private BaseAd currentProvider;

    /**
     * One instance per provider class, shared by every info entry of that class; dropped on
     * release.
     */
    private HashMap<Class<? extends AdsInfo.AdsInfoInterface>, BaseAd> providers;
    /**
     * Info held back until the view is attached to a window; only one can be pending.
     */
    private AdsInfo delayedInfo;

    private AdsVisibilityCB visibilityCB;

    /**
     * isVisible is what the caller asked for, while isAnimVisible (below) tracks whether the show
     * animation has actually been played.
     */
    private boolean isVisible;
    private boolean isLive;
    private boolean consentNPA;
    private boolean hasConsentStatus;
    /**
     * Added means the view is a child, Ok means MSG_START_OK arrived, and Started means load() has
     * been called.
     */
    private boolean currentProviderAdded;
    private boolean currentProviderOk;
    private boolean currentProviderStarted;
    /**
     * isLoading covers creating a provider (until MSG_LOAD or MSG_LOAD_FAILED); isLoadingData
     * covers the provider's own load, until its result message.
     */
    private boolean isLoading;
    private boolean isLoadingData;
    private boolean released;
    private boolean hasLayout;
    private boolean isAnimVisible;
    private boolean alphaAnimation;
    /**
     * Set once every provider has failed, so that a later onResume or orientation change retries
     * show().
     */
    private boolean reloadOnFail;
    /**
     * Index of the next info entry to try; reset to 0 after the end of the array.
     */
    private int currentProviderIndex = 0;
    /**
     * Last non-zero height and bottom margin, reused when the layout still reports a height of 0
     * at show time.
     */
    private int lastHeight;
    private int lastBottomMargin;
    /**
     * Auto-hide delay in milliseconds; 0 keeps the ad on screen.
     */
    private long currentDelay;

    /**
     * Set only when the first info entry's provider supports smart banners; enables the rotation
     * handling in onConfigChanged and show.
     */
    private BaseAd smartBannerInfoProvider;
    private boolean useSmartBanners;
    private boolean isLandscape;
    /**
     * The first flag reshows once the hide animation ends; the second reloads once a provider that
     * was loading during a rotation reports success.
     */
    private boolean showSmartBannerAfterOrientationChange;
    private boolean forceReloadAfterOrientationChange;

    /**
     * Reflection lookup cache shared by all instances; the lookup is tried only once per process.
     */
    private static boolean monkeyChecked;
    private static Method isUserAMonkey;

    public int getRootViewHeight() {
        return rootView.getHeight();
    }

    public AdsManager(Context context, AdsInfo[] info) {
        this(context, info, null);
    }

    /**
     * The root view must already be laid out (width above 0) or this throws, so construct from a
     * post() callback; with a null rootView the context must be an Activity. With no info or when
     * isMonkey reports true, hasAds is false and rootView, info and handler stay null.
     */
    public AdsManager(Context context, AdsInfo[] info, View rootView) {
        super(context);
        if (info != null && info.length > 0 && !isMonkey()) {
            hasAds = true;
            isLandscape = isCurrentOrientationLandscape();
            if (rootView == null) {
                rootView = ((Activity)context).findViewById(android.R.id.content);
            }
            this.rootView = rootView;
            if (rootView.getWidth() == 0) {
                throw new RuntimeException("AdsManager was initialized with rootView.getWidth() == 0. Initialize AdsManager in a post() method.");
            }
            this.info = info;
            handler = new HN(this, Looper.getMainLooper());

        } else {
            hasAds = false;
            this.rootView = null;
            this.info = null;
            handler =  null;
        }
    }

    public void setVisibilityCB(AdsVisibilityCB cb) {
        this.visibilityCB = cb;
    }

    /**
     * A smart banner is sized for the current orientation, so a rotation must rebuild it. Visible
     * and still loading: reload when the start result arrives. Visible and animated in: hide now
     * and reshow once the hide animation ends. Visible but never animated: hide and post a show.
     * While visible, isLandscape is left stale on purpose, so that show() sees the mismatch and
     * releases the started provider.
     */
    public void onConfigChanged(Configuration newConfig) {
        boolean landscape = isLandscape(newConfig);

        if (smartBannerInfoProvider != null) {
            if (isLandscape != landscape) {
                if (isVisible) {
                    if (isLoadingData) {
                        forceReloadAfterOrientationChange = true;
                    } else {
                        // Read before hide(), which can clear isAnimVisible.
                        boolean show = isAnimVisible;
                        hide();
                        if (show) {
                            showSmartBannerAfterOrientationChange = true;
                        } else {
                            // No hide animation runs here, so no end callback will trigger the
                            // reshow; it is posted instead.
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    show(currentDelay);
                                }
                            });
                        }
                    }
                } else if (!currentProviderStarted) {
                    // Hidden and not started: just record the orientation, and retry if the whole
                    // chain had failed.
                    isLandscape = landscape;
                    if (reloadOnFail) {
                        show(currentDelay);
                    }
                }
            }

        } else if (isLandscape != landscape) {
            isLandscape = landscape;
            if (reloadOnFail) {
                show(currentDelay);
            }
        }
    }

    /**
     * Enabled only once; only the provider of info[0] is asked whether it supports smart banners.
     */
    public void setUseSmartBanners() {
        if (!useSmartBanners) {
            useSmartBanners = true;
            if (hasAds) {
                BaseAd provider = getProviderByInfo(info[0]);
                if (provider != null && provider.supportsSmartBanners()) {
                    smartBannerInfoProvider = provider;
                }
            }
        }
    }

    /**
     * Returns 0 when smart banners are not in use.
     */
    public int getSmartBannerHeight(int orientation) {
        if (smartBannerInfoProvider != null) {
            return smartBannerInfoProvider.getSmartBannerHeight(
                    getContext(), getSmartBannerScreenWidth(), orientation);
        }
        return 0;
    }

    @SuppressLint("NewApi")
    private int getSmartBannerScreenWidth() {
        int width = rootView.getWidth();
        if (Build.VERSION.SDK_INT >= 28) {
            WindowInsets insets = rootView.getRootWindowInsets();
            if (insets != null) {
                NavigationInsets navInsets = new NavigationInsets(insets, true);
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout != null) {
                    width -= Math.max(navInsets.leftInset, cutout.getSafeInsetLeft()) +
                             Math.max(navInsets.rightInset, cutout.getSafeInsetRight());
                } else {
                    width -= navInsets.leftInset + navInsets.rightInset;
                }
            }
        }
        return (int)(width / getResources().getDisplayMetrics().density);
    }

    public void setShowWithAlphaAnimation(boolean alphaAnimation) {
        this.alphaAnimation = alphaAnimation;
    }

    /**
     * Pushes npa to every non-empty, available provider. When the value changes, when forced, or
     * on the first call, any started provider is torn down and the chain restarts from index 0 so
     * that the new setting applies. Until the first call, show() loads nothing, because it is
     * gated on hasConsentStatus.
     */
    public void setConsentNPA(boolean npa, boolean forced) {
        if (info == null) {
            return;
        }
        boolean changed = forced || consentNPA != npa;
        consentNPA = npa;

        if (changed || !hasConsentStatus) {
            for(int i = 0; i < info.length; i++) {
                AdsInfo inf = info[i];
                if (inf.isEmpty) continue;
                BaseAd provider = getProviderByInfo(inf);
                if (provider != null && provider.isAvailable()) {
                    provider.setNPA(npa);
                }
            }
            boolean show = false;
            // A provider is shown: drop it and, if the caller wanted ads visible, restart from the
            // first entry.
            if (currentProviderOk) {
                show = isVisible;
                // reset layout for new provider;
                clearCurrentProvider();
                currentProviderIndex = 0;
                isVisible = false;
                isAnimVisible = false;

                if (show) {
                    // Set before show() so that its hasConsentStatus check lets loading begin.
                    hasConsentStatus = true;
                    show(currentDelay);
                }
            } else if (isVisible) {
                hasConsentStatus = true;
                show(currentDelay);
            }
        }
        hasConsentStatus = true;
    }

    public boolean hasAds() {
        return hasAds;
    }

    public void show() {
        show(0);
    }

    /**
     * A positive delay auto-hides after that many milliseconds, and any negative delay keeps the
     * previous one. A repeat call with the same delay while already showing returns early.
     */
    public void show(long delay) {
        if (!hasAds) return;

        if (isVisible && currentDelay == delay && currentProviderOk) {
            return;
        }
        isVisible = true;

        if (delay > -1) {
            currentDelay = delay;
        }
        // Restarts the auto-hide timer from this call.
        handler.removeMessages(MSG_DELAY);

        reloadOnFail = false;
        showSmartBannerAfterOrientationChange = false;
        forceReloadAfterOrientationChange = false;

        // A banner started in the other orientation is released here and reloaded below through
        // startProvider, because currentProvider stays set.
        if (smartBannerInfoProvider != null) {
            boolean landscape = isCurrentOrientationLandscape();
            if (currentProviderStarted && landscape != isLandscape) {
                currentProviderOk = false;
                currentProviderStarted = false;
                currentProvider.release();
            }
            isLandscape = landscape;
        }
        // Already started: animate in. Otherwise, once consent is known, either begin the provider
        // chain or start the provider that has already loaded.
        if (currentProviderOk) {
            playShowAnimation();
        } else if (hasConsentStatus) {
            if (currentProvider == null) {
                loadNextProvider();
            } else if (!currentProviderStarted) {
                startProvider();
            }
        }
    }

    /**
     * Pending retries and reshows are cancelled even when the ad is already hidden.
     */
    public void hide() {
        showSmartBannerAfterOrientationChange = false;
        forceReloadAfterOrientationChange = false;
        reloadOnFail = false;

        if (!isVisible || !hasAds) {
            return;
        }
        isVisible = false;
        handler.removeMessages(MSG_DELAY);

        // A provider that has not started yet keeps loading, but onProviderStartOk will not
        // animate it because isVisible is now false.
        if (currentProviderOk) {
            playHideAnimation();
        }
    }

    /**
     * Resumes the provider only when it is started, on screen and paused; in every other case it
     * retries a chain that has fully failed.
     */
    public void onResume() {
        isLive = true;
        if (!currentProviderOk || currentProvider == null ||
            currentProvider.isLive() || !isAnimVisible) {
            if (reloadOnFail) {
                show(currentDelay);
                return;
            }
        } else {
            currentProvider.resume();
        }
    }

    public boolean isLive() {
        return isLive;
    }

    public void onPause() {
        if (currentProviderOk && currentProvider != null && currentProvider.isLive()) {
            currentProvider.pause();
        }
        isLive = false;
    }

    /**
     * After this, released makes handleMessage and loadProviderDelayed ignore anything still
     * queued or attached later.
     */
    public void release() {
        if (!hasAds) {
            return;
        }
        released = true;

        if (isLive) {
            onPause();
        }
        clearCurrentProvider();

        handler.removeMessages(MSG_DELAY);
        handler.removeMessages(MSG_LOAD);
        handler.removeMessages(MSG_LOAD_FAILED);

        providers = null;
    }

    /**
     * The order matters: pause, detach from this view, then release, and only after that reset the
     * flags.
     */
    private void clearCurrentProvider() {
        if (currentProvider == null) {
            return;
        }
        currentProviderStarted = false;
        if (currentProvider.isLive()) {
            currentProvider.pause();
        }
        if (currentProviderAdded) {
            currentProviderAdded = false;
            removeView(currentProvider);
        }
        currentProvider.release();
        currentProvider = null;
        currentProviderOk = false;
    }

    /**
     * Loads the next non-null entry. Past the end it resets the index, marks the ad hidden and
     * sets reloadOnFail. Example with 3 entries that all fail: indices 0, 1 and 2 each fail, the
     * index reaches 3, and the next call resets it.
     */
    private void loadNextProvider() {
        if (isLoading) {
            return;
        }
        int count = info.length;
        if (currentProviderIndex >= count) {
            currentProviderIndex = 0;
            isVisible = false;
            reloadOnFail = true;
            return;
        }
        AdsInfo inf;
        while(currentProviderIndex < count) {
            inf = info[currentProviderIndex];
            currentProviderIndex++;
            if (inf == null) {
                continue;
            }
            loadProvider(inf);
            break;
        }
    }

    /**
     * Waits for the window attach, where onAttachedToWindow picks up delayedInfo; isLoading blocks
     * other loads meanwhile.
     */
    private void loadProvider(final AdsInfo inf) {
        isLoading = true;

        if (getWindowAttachCount() == 0) {
            delayedInfo = inf;
        } else {
            loadProviderDelayed(inf);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (delayedInfo != null) {
            final AdsInfo inf = delayedInfo;
            // Posted so that loading runs after the attach has finished.
            post(new Runnable() {
                @Override
                public void run() {
                    loadProviderDelayed(inf);
                }
            });
            delayedInfo = null;
        }
    }

    private void loadProviderDelayed(AdsInfo inf) {
        if (released) return;
        // Every failure is posted as a message rather than handled inline, so all outcomes take
        // the same asynchronous path as provider results.
        if (inf.isEmpty) {
            // an empty slot counts as a failed load
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }

        BaseAd provider = getProviderByInfo(inf);
        if (provider == null) {
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }
        if (!provider.isAvailable()) {
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
            return;
        }
        handler.sendMessage(Message.obtain(null, MSG_LOAD, provider));
    }

    /**
     * Reflection needs a public (Context, AdsInfo, Handler) constructor. Any exception, or a class
     * that does not extend BaseAd, yields null, which callers treat as a failed load. A provider
     * built for one entry is reused for later entries of the same class.
     */
    private BaseAd getProviderByInfo(AdsInfo inf) {
        if (inf == null) {
            return null;
        }
        if (providers == null) {
            providers = new HashMap<>(info.length);
        }
        BaseAd provider = providers.get(inf.adClass);
        if (provider != null) {
            return provider;
        }
        try {
            Constructor<? extends AdsInfo.AdsInfoInterface> ctor = inf.adClass.getConstructor(
                    Context.class, AdsInfo.class, Handler.class);

            AdsInfo.AdsInfoInterface instance = ctor.newInstance(getContext(), inf, handler);
            if (instance instanceof BaseAd) {
                provider = (BaseAd) instance;
                providers.put(inf.adClass, provider);
                return provider;
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * If ads are not wanted right now, the provider waits until show() starts it.
     */
    private void onProviderLoaded(BaseAd provider) {
        isLoading = false;
        currentProvider = provider;
        if (isVisible) {
            startProvider();
        }
    }

    /**
     * Ignored once a provider has started. Otherwise it moves on to the next entry while visible;
     * while hidden it only runs the end-of-list reset.
     */
    private void onProviderLoadFailed() {
        isLoading = false;
        isLoadingData = false;
        forceReloadAfterOrientationChange = false;

        if (currentProviderOk) {
            return;
        }
        clearCurrentProvider();
        if (isVisible || currentProviderIndex >= info.length) {
            loadNextProvider();
        }
    }

    /**
     * Schedules the auto-hide on every call, even when the ad is already on screen. The view is
     * added once, and the animation is posted so that the layout has a measured height.
     */
    private void playShowAnimation() {
        if (currentDelay > 0) {
            handler.sendEmptyMessageDelayed(MSG_DELAY, currentDelay);
        }
        if (isAnimVisible) {
            return;
        }
        isAnimVisible = true;

        // Blocking descendant focus while hidden keeps the ad from taking focus.
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        if (!currentProviderAdded) {
            setInitialState(currentProvider);
            currentProviderAdded = true;
            addView(currentProvider);
        }
        currentProvider.post(new Runnable() {
            @Override
            public void run() {
                if (!isAnimVisible || currentProvider == null) {
                    return;
                }
                // Only the first show forces a layout pass.
                if (!hasLayout) {
                    hasLayout = true;
                    requestLayout();
                }

                int h = getHeight();
                if (h > 0) {
                    lastHeight = h;
                    FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) currentProvider.getLayoutParams();
                    // Bottom margin set by BaseAd.updateLayoutParams, kept so the reported height
                    // can exclude it.
                    lastBottomMargin = flp.bottomMargin;
                } else {
                    h = lastHeight;
                }
                showAnimation(currentProvider, h, lastBottomMargin);
            }
        });
    }

    private void playHideAnimation() {
        if (!isAnimVisible) {
            return;
        }
        isAnimVisible = false;
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hideAnimation(currentProvider);
    }

    /**
     * The smart banner width must be set before load(), which computes margins from it; the result
     * comes back as MSG_START_OK or MSG_LOAD_FAILED.
     */
    private void startProvider() {
        if (currentProviderStarted) {
            return;
        }
        currentProviderStarted = true;
        if (useSmartBanners) {
            currentProvider.setUseSmartBanner(getSmartBannerScreenWidth());
        }
        isLoadingData = true;
        currentProvider.load(this, consentNPA);
    }

    private void onProviderStartOk() {
        isLoadingData = false;
        currentProviderOk = true;

        // A rotation happened while loading. hide() then show() makes show() see the stale
        // isLandscape, release the provider and reload it.
        if (forceReloadAfterOrientationChange) {
            hide();
            show(currentDelay);
            return;
        }
        if (isVisible) {
            playShowAnimation();
        }
    }

    /**
     * The view starts transparent or invisible, so the first animation reveals it.
     */
    private void setInitialState(View v) {
        if (alphaAnimation) {
            v.setAlpha(0);
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The slide runs from y = h (below the view) to 0, or continues from the current y if a hide
     * was interrupted. Example: height 150 and y 0 start at 150 and animate to 0 over 400 ms. The
     * reported height is the smart banner height plus its bottom margin, or h minus bottomMargin
     * otherwise.
     */
    private void showAnimation(final BaseAd ad, int h, int bottomMargin) {
        if (isLive && !ad.isLive()) {
            ad.resume();
        }
        ObjectAnimator a;
        long duration = DURATION;

        if (alphaAnimation) {
            a = ObjectAnimator.ofFloat(ad, "alpha", ad.getAlpha(), 1);
            a.setDuration(duration = DURATION_ALPHA);
        } else {
            float y;
            if (ad.getY() > 0) {
                y = ad.getY();
            } else {
                y = h;
            }
            ad.setY(y);
            a = ObjectAnimator.ofFloat(ad, "y", y, 0);
            a.setDuration(duration);
        }
        // Cancels any running animator on the same target and property, such as an unfinished
        // hide.
        a.setAutoCancel(true);
        ad.setVisibility(View.VISIBLE);
        a.start();

        int height;
        if (ad.useSmartBanner()) {
            // banner height plus the bottom inset margin
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) ad.getLayoutParams();
            height = ad.getSmartBannerHeight(getContext(), ad.getSmartBannerWidth(), SMART_BANNER_ORIENTATION_AUTO) + flp.bottomMargin;

        } else {
            height = h - bottomMargin;
        }
        if (visibilityCB != null) {
            visibilityCB.onAdsVisibilityChanged(true, duration, height);
        }
    }

    /**
     * Pauses first, then slides down to this view's height or fades to 0.
     */
    private void hideAnimation(final BaseAd ad) {
        if (ad.isLive()) {
            ad.pause();
        }
        ObjectAnimator anim;
        long duration;
        if (alphaAnimation) {
            anim = ObjectAnimator.ofFloat(ad, "alpha", ad.getAlpha(), 0);
            duration = DURATION_ALPHA;
        } else {
            anim = ObjectAnimator.ofFloat(ad, "y", ad.getY(), getHeight());
            duration = DURATION;
        }
        anim.setDuration(duration);
        anim.setAutoCancel(true);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Cancelling the animator still calls onAnimationEnd; a show that resumed the ad
                // meanwhile must not have it set to GONE.
                if (!ad.isLive()) {
                    ad.setVisibility(View.GONE);
                }
                onHideAnimationFinished();
            }
        });
        anim.start();

        if (visibilityCB != null) {
            visibilityCB.onAdsVisibilityChanged(false, duration, getHeight());
        }
    }

    private void onHideAnimationFinished() {
        // Continues the rotation reshow started in onConfigChanged.
        if (showSmartBannerAfterOrientationChange) {
            show(currentDelay);
        }
    }

    // handlers
    public void handleMessage(Message msg) {
        // Messages that arrive after release are dropped.
        if (released) {
            return;
        }
        switch(msg.what) {
            case MSG_LOAD:
                onProviderLoaded((BaseAd)msg.obj);
                return;
            case MSG_LOAD_FAILED:
                onProviderLoadFailed();
                return;
            case MSG_START_OK:
                onProviderStartOk();
                return;
            case MSG_DELAY:
                // Auto-hide: clearing isVisible keeps the next show() from returning early.
                isVisible = false;
                playHideAnimation();
        }

    }

    /**
     * The method is looked up once and cached; lookup or invocation errors give false.
     */
    public static boolean isMonkey() {
        if (!monkeyChecked) {
            monkeyChecked = true;
            try {
                isUserAMonkey = ActivityManager.class.getMethod("isUserAMonkey");
            } catch (Exception e) {}
        }

        if (isUserAMonkey != null) {
            try {
                return (boolean)isUserAMonkey.invoke(null);
            } catch (Exception e) {}
        }
        return false;
    }

    private boolean isCurrentOrientationLandscape() {
        return isLandscape(getContext().getResources().getConfiguration());
    }

    /**
     * Any orientation other than landscape counts as not landscape.
     */
    private boolean isLandscape(Configuration c) {
        return c.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
