/*
 * Builds and runs the main measurement screen: a greeting with the profile name, a large BPM
 * number, a pulse-trace drawer, a start/stop button, an accuracy indicator, and either a panel
 * with the last saved measurement or a tip for first use. Database work runs on the nested
 * DBLameThread and DBForceExecThread subclasses, which return InitInfo objects through message
 * codes that onHNMessage handles on the view side. Pixel sizes are computed once per width/height
 * pair in onChangedSize, saved to preferences, and reloaded by loadLayoutOptions. buildLayout does
 * nothing until areLayoutOptionsLoaded is true. The entrance animation waits until the layout, the
 * loaded measurement, the tutorial flag and the disclaimer flag are all ready. The class also
 * manages the beat sound, the banner ads, optional location capture and the slide-up save panel.
 */
package com.drabevik.hydra.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.ads.AdsManager;
import com.lanrano.helper.Dir;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Prefs;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.hydra.android.CommonActivity;
import com.drabevik.hydra.android.HeartBeatLocationProvider;
import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.DBForceExecThread;
import com.drabevik.hydra.android.db.dao.DBLameThread;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.db.dao.ProfileW;
import com.drabevik.hydra.android.misc.AccuracyIndicator;
import com.drabevik.hydra.android.misc.StartStopButton;
import com.drabevik.hydra.android.sensors.BaseCameraSensor;
import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.utils.Utils;
import com.drabevik.hydra.android.views.tutorial.TutorialContainer;
import com.drabevik.hydra.android.views.tutorial.items.TutorialItemDisclaimer;

public class MainView extends CommonMainView{
    
    /**
     * Preference key prefixes for the cached layout values. loadLayoutOptions and onChangedSize
     * add the view size as width, underscore, height, so the prefix plus "1080_1920" keys the
     * values for a 1080 by 1920 view. Each view size keeps its own set of values.
     */
    private final static String PREFS_DRAWER_HEIGHT = "hvp_dh_";
    private final static String PREFS_BTN_SIZE      = "hvp_bs_";
    private final static String PREFS_BTN_MARGIN    = "hvp_bm_";
    private final static String PREFS_BTN_MARGIN_BOTTOM    = "hvp_bmb_";
    private final static String PREFS_TOP_MARGIN    = "hvp_tm_";
    private final static String PREFS_BPM_PADDING	= "hvp_bd_";
    private final static String PREFS_BPM_ASCENT	= "hvp_ba_";
    private final static String PREFS_TIP_ICON_TOP	= "hvp_ti_";
    private final static String PREFS_WELCOME_LINE	= "hvp_wl_";
    
    /**
     * Fixed view ids used only as anchors for RelativeLayout rules. The BPM layout is placed BELOW
     * the welcome label, and the tip icon is placed BELOW the tip text, so both ids must stay
     * unique among the children of this layout.
     */
    private final static int ID_LABEL_WELCOME = 3141590;
    private final static int ID_TIP_TEXT = 3141591;
    
    private TextView tvWelcome;
    private Location location;
    private HeartBeatLocationProvider locationProvider;
    private TutorialContainer tutorialContainer;
    
    private SoundPool soundPool;
    private int soundPoolId;
    
    private TutorialItemDisclaimer disclaimer;
    
    /**
     * Layout values computed by calculateLayoutOptions. -1 means not computed yet.
     * tipIconMarginTop uses -2 instead, because -1 is a real computed value meaning there is no
     * room for the tip icon. areLayoutOptionsLoaded checks these sentinels.
     */
    private int topMargin		= -1,
                drawerHeight 	= -1,
                btnMargin		= -1,
                btnMarginBottom = -1,
                btnSize			= -1,
                bpmLabelTop		= -1,
                bpmLabelAscent	= -1,
                tipIconMarginTop = -2,
                tvWelcomeSingleLine = -1;
    
    private long profileId = -1;
    private String profileName = null;
    
    /**
     * Last measurement state. -2 means the first database load has not returned yet. -1 means it
     * returned with no measurement. Zero or more is a real BPM. tryInitialLayoutAnimation hides
     * everything while the value is still -2.
     */
    private int initBPM = -2;
    private long initDate = -1;
    private int initAct = -1;
    private long initId = -1;
    private String initSeq = null;
    
    private View tipText, tipIcon;
    
    /**
     * forceSizeRecalc lets the posted apply step in onChangedSize run even if the view size
     * changed since the calculation. onChangedSizeCalled makes refreshSizes do nothing before the
     * first real size pass.
     */
    private boolean forceSizeRecalc;
    private boolean onChangedSizeCalled;
    
    /**
     * Both start as true and are replaced in onBuildInterface by the stored settings. Until then,
     * tryInitialLayoutAnimation does not hold the screen back for the tutorial or the disclaimer.
     */
    private boolean hasShownTutorial = true,
                    hasShownDisclaimer = true;
    
    
    /**
     * Carries the result of one database read to the UI side. pw can be null when there is no
     * default profile. mw can be null when that profile has no measurements.
     */
    private static class InitInfo {
        MeasurementW mw;
        ProfileW pw;
        InitInfo(ProfileW pw, MeasurementW mw) {
            this.pw = pw;
            this.mw = mw;
        }
    }
    
    /**
     * Background read of the default profile and that profile's newest measurement. The result is
     * posted under an initial or reload code. mw is looked up only when a profile exists, so a
     * missing profile gives an InitInfo with both fields null.
     */
    private static class GetInitialInfo extends DBLameThread {
        private final boolean isInitial;
        public GetInitialInfo(MainActivity a, boolean isInitial){
            super(a);
            this.isInitial = isInitial;
        }
        @Override
        protected void doInBackground(DBHelper helper) {
            ProfileW pw = ProfileDAO.getDefaultProfile(helper);
            MeasurementW mw = null;
            
            if(pw != null)
                mw = HistoryDAO.getLastMeasurement(helper, pw.getId());
            
            // HANDLER_MSG_INITIAL_INFO is the first load, which also builds the initial layout;
            // HANDLER_MSG_RELOAD_INFO is a reload after a profile change, which animates in and
            // syncs the wearable.
            if(isInitial)
                sendToHandler(MainActivity.HANDLER_MSG_INITIAL_INFO, new InitInfo(pw, mw), 0);
            else
                sendToHandler(MainActivity.HANDLER_MSG_RELOAD_INFO, new InitInfo(pw, mw), 0);
        }
    }
    
    /**
     * Re-reads the newest measurement of one given profile. It is started when a history entry is
     * deleted, and its result is handled under HANDLER_MSG_RELOAD_HISTORY.
     */
    private static class GetHistoryData extends DBLameThread {
        private final long pId;
        public GetHistoryData(MainActivity a, long pId){
            super(a);
            this.pId = pId;
        }
        @Override
        protected void doInBackground(DBHelper helper) {
            MeasurementW mw = HistoryDAO.getLastMeasurement(helper, pId);
            // The name is left null; the HANDLER_MSG_RELOAD_HISTORY handler only reads the id and
            // the measurement.
            sendToHandler(MainActivity.HANDLER_MSG_RELOAD_HISTORY, 
                          new InitInfo(new ProfileW(pId, null), mw),
                          0);
        }
    }
    
    /**
     * Re-reads the default profile's newest measurement and posts it only if it differs from the
     * values the screen shows now, which are captured at construction. If nothing changed, nothing
     * is posted and the screen is left as it is.
     */
    private static class GetWearForceLast extends DBLameThread {
        private final long initDate;
        private final int initBPM;
        private final long initAct;
        private final String initSeq;
        public GetWearForceLast(MainActivity a, long initDate, int initBPM, long initAct, String initSeq){
            super(a);
            this.initDate = initDate;
            this.initBPM = initBPM;
            this.initAct = initAct;
            this.initSeq = initSeq;
        }
        @Override
        protected void doInBackground(DBHelper helper) {
            ProfileW pw = ProfileDAO.getDefaultProfile(helper);
            MeasurementW mw = null;
            
            if(pw != null)
                mw = HistoryDAO.getLastMeasurement(helper, pw.getId());

            // A change in date, BPM or activity is enough to post a result. The sequence is
            // compared only when the stored one is non-null: a stored "a" against a shown "b"
            // counts as a change, but a null stored sequence never does on its own.
            if(mw != null
               &&
               (mw.getDate() != initDate ||
                mw.getBpm() != initBPM ||
                mw.getActivity() != initAct ||
                (mw.getSeq() != null && !mw.getSeq().equals(initSeq))))
                sendToHandler(MainActivity.HANDLER_MSG_WEAR_FORCED_REFRESH_RESULT, new InitInfo(pw, mw), 0);
        }
    }
    
    /**
     * Writes one measurement row and then marks the default profile as accessed. All values are
     * captured at construction, so later changes to the view's fields do not affect the row that
     * is written.
     */
    private static class SaveMeasurement extends DBForceExecThread {
        private final long pId;
        private final long time;
        private final int bpm;
        private final int activity;
        private final String seq;
        private final Location location;
        private final String note;
        public SaveMeasurement(MainActivity a, long pId, long time, int bpm, int activity, String seq, Location location, String note){
            super(a);
            this.pId = pId;
            this.time = time;
            this.bpm = bpm;
            this.activity = activity;
            this.seq = seq;
            this.location = location;
            this.note = note;
        }
        @Override
        protected void doInBackground(DBHelper helper) {
            HistoryDAO.insertHistory(helper, pId, time, bpm, activity, seq, location, note);
            ProfileDAO.updateDefaultAccessed(helper);
        }
    }
    
    public MainView(Context context) {
        super(context);
    }
    
    /**
     * The view's Context is cast directly, so this view must be created with a MainActivity as its
     * context, or this call throws ClassCastException.
     */
    public MainActivity getActivity(){
        return (MainActivity)getContext();
    }
    
    /**
     * When the superclass returns true, this returns true at once and builds none of its own
     * widgets. Otherwise it starts the initial database load, creates the widgets and sensor this
     * class owns, and returns false.
     */
    @Override
    public boolean onBuildInterface() {
        if(super.onBuildInterface())
            return true;
        
        Context cx = getContext();
        Res res = getRes();
        
        // The load starts before the widgets exist. Its result arrives later as
        // HANDLER_MSG_INITIAL_INFO, and that handler uses tvWelcome and the other widgets, which
        // are all created within this same method.
        new GetInitialInfo(getActivity(), true).start();
        
        // Both flags are read before any layout pass so that tryInitialLayoutAnimation keeps
        // everything hidden while the tutorial or disclaimer is still to be shown.
        hasShownTutorial = AppSettings.hasShownTutorial(cx);
        hasShownDisclaimer = AppSettings.hasShownDisclaimer(cx);
        
        //////////////////////////////////////////////////////////
        
        tvWelcome = new TextView(cx);
        tvWelcome.setId(ID_LABEL_WELCOME);
        tvWelcome.setTextColor(COLOR_TEXT_DARK);
        res.ts(tvWelcome, getWelcomeTextSize());
        tvWelcome.setTypeface(FontUtils.getRobotoLightCached(cx));
        
        tvBPM.setRawTextSize(res.s(getBPMTextSize()));
        tvBPM.setTypeface(FontUtils.getRobotoThin(cx));
        
        res.ts(tvLabelBPM, 25);
        tvLabelBPM.setText(cx.getString(R.string.bpm).toLowerCase());
        tvLabelBPM.setTypeface(FontUtils.getRobotoLightCached(cx));
        
        pulseDrawer.setLeftOffset(res.s(25));
        pulseDrawer.setPulseWidth(res.s(1));
        
        //////////////////////////////////////////////////////////
        
        accuracy = new AccuracyIndicator(cx, res, R.drawable.heart);

        // The button gets this view as its third argument, plus the start and stop string ids and
        // the light font from FontUtils.
        btnStart = new StartStopButton(cx, res, this, R.string.start, R.string.stop, FontUtils.getRobotoLightCached(cx));
        
        //////////////////////////////////////////////////////////
        
        sensor = new BaseCameraSensor(this);
        
        return false;
    }
    
    /**
     * Applies the cached layout values to each child. It returns early until they are loaded. It
     * can run many times: children are added only on the first pass, and later passes only replace
     * their layout params.
     */
    @Override
    public void buildLayout() {
        if(!areLayoutOptionsLoaded())
            return;
        
        Res res = getRes();
        final int s24 = res.s(24);
        
        RelativeLayout.LayoutParams rlp;
        
        //////////////////////////////////////////////////////////
        
        rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(Dir.ALIGN_PARENT_LEFT);
        // The same topMargin value is used above the welcome label and between the label and the
        // BPM row. calculateLayoutOptions stores it as the spacing in s[3].
        rlp.topMargin = topMargin;
        Dir.setLeftMargin(rlp, s24);
        Dir.setTextAlignment(tvWelcome, Gravity.RIGHT);
        tvWelcome.setLayoutParams(rlp);
        
        // tvWelcomeSingleLine 1 means calculateLayoutOptions had to fall back to the small-text
        // pass. The label then shows only the profile name on one line, and setWelcomeText follows
        // the same flag.
        if(tvWelcomeSingleLine == 1)
            tvWelcome.setMaxLines(1);
        else
            tvWelcome.setMaxLines(2);
        
        // The name may have arrived from the database before the layout values existed.
        // setWelcomeText returns early while tvWelcomeSingleLine is -1, so the text is set again
        // here.
        if(profileId >= 0 && profileName != null)
            setWelcomeText();
        
        //////////////////////////////////////////////////////////
        
        rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(Dir.ALIGN_PARENT_LEFT);
        rlp.addRule(RelativeLayout.BELOW, ID_LABEL_WELCOME);
        rlp.topMargin = topMargin;
        Dir.setLeftMargin(rlp, s24);
        bpmLayout.setLayoutParams(rlp);
        tvLabelBPM.setPadding(res.s(5), bpmLabelTop, 0, 0);
        
        //////////////////////////////////////////////////////////
        
        rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                drawerHeight);
        rlp.addRule(RelativeLayout.BELOW, ID_LAYOUT_BPM);
        pulseDrawer.setLayoutParams(rlp);
        
        //////////////////////////////////////////////////////////
        
        rlp = new RelativeLayout.LayoutParams(btnSize, btnSize);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.addRule(RelativeLayout.BELOW, ID_DRAWER);

        // A positive bottom margin takes priority over the top margin. calculateLayoutOptions
        // always writes 0 into s[8], so with values computed here the top margin btnMargin is
        // used.
        if(btnMarginBottom > 0)
            rlp.bottomMargin = btnMarginBottom;
        else
            rlp.topMargin = btnMargin;
        
        btnStart.setLayoutParams(rlp);
        
        //////////////////////////////////////////////////////////
        
        rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(Dir.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.ALIGN_TOP, ID_LAYOUT_BPM);
        // bpmLabelAscent holds the BPM number's ascent in pixels, as stored from s[5]. A value of
        // 180 gives a 36 pixel top margin that lines the indicator up near the top of the digits.
        rlp.topMargin = (int)(bpmLabelAscent * 0.2f);
        Dir.setRightMargin(rlp, s24);
        accuracy.setLayoutParams(rlp);
        
        //////////////////////////////////////////////////////////
        
        if(saveView != null){
            // Recomputed on every layout pass while the save panel is open, so a new size keeps
            // the content shifted and the panel sized the same way showSaveMeasurementView would.
            int[] moveSizes = calcSaveViewOffsets(viewHeight, tvWelcome.getHeight(), topMargin, drawerHeight, bpmLayout.getHeight());
            int moveSizeContent = -moveSizes[0];
            int viewSize = moveSizes[1];
            
            // The double negation gives -2 times the offset. The welcome label moves twice as far
            // up as the other content, which matches the 2 * contentTargetY target used by the
            // save animation.
            tvWelcome.setTranslationY(-2 * -moveSizeContent);
            bpmLayout.setTranslationY(moveSizeContent);
            accuracy.setTranslationY(moveSizeContent);
            pulseDrawer.setTranslationY(moveSizeContent);
            
            rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    viewSize);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            saveView.setLayoutParams(rlp);
        }
        
        // btnStart having no parent marks the first successful pass. All five core children are
        // added together, so checking this one button is enough.
        if(btnStart.getParent() == null){
            addView(tvWelcome);
            addView(bpmLayout);
            addView(pulseDrawer);
            addView(btnStart);
            addView(accuracy);
        }
        
        // The details view may have been created before the layout values existed, without being
        // added. It gets its params here and is added if it is not yet a child.
        if(lastDetails != null){
            lastDetails.setLayoutParams(getLastDetailsParams(res, bpmLabelAscent, s24));
            if(lastDetails.getParent() == null)
                addView(lastDetails);
        }
        
        // Keeps the tip icon in step with tipIconMarginTop after a resize. It is created when
        // space appeared, moved when it already exists, and removed when the new value is -1.
        if(tipText != null){
            if(tipIcon == null && tipIconMarginTop >= 0){
                tipIcon = createTipIcon(getContext(), res);
                tipIcon.setLayoutParams(getTipIconParams(tipIconMarginTop));
                addView(tipIcon);
            }else if(tipIcon != null && tipIconMarginTop >= 0)
                tipIcon.setLayoutParams(getTipIconParams(tipIconMarginTop));
            else if(tipIcon != null){
                removeView(tipIcon);
                tipIcon = null;
            }
        }
        
        tryInitialLayoutAnimation();
    }
    
    /**
     * Starts the entrance animation once, after everything is ready. While the layout, tutorial or
     * disclaimer is not ready, it hides all content instead, but only while the activity is
     * holding the screen and not already animating.
     */
    void tryInitialLayoutAnimation() {
        MainActivity a = getActivity();
        
        if(areLayoutOptionsLoaded() && hasShownTutorial && hasShownDisclaimer){
            if(a.freezeUntilLayout() && !a.isInInitialAnimation()){
                // initBPM -2 means the database result has not arrived, so content stays hidden.
                // When it arrives, buildLastMeasureLayout(false) calls back here, and a tip or
                // details view will exist.
                if(initBPM < -1)
                    hideAll();
                else if(tipText != null)
                    startInitialAnimationWithTip();
                else if(lastDetails != null)
                    startInitialAnimationWithDetails();
            }
        }else if(a.freezeUntilLayout() && !a.isInInitialAnimation())
            hideAll();
    }
    
    /**
     * Extends the superclass cache step with the welcome label and tip views. Each call must be
     * matched by uncacheLayoutComponents, which releases the same views.
     */
    @Override
    protected void cacheLayoutComponents(boolean animation) {
        super.cacheLayoutComponents(animation);
        Res.cacheView(tvWelcome);
        if(tipText != null)
            Res.cacheView(tipText);
        if(tipIcon != null)
            Res.cacheView(tipIcon);
    }

    @Override
    protected void uncacheLayoutComponents(boolean animation) {
        super.uncacheLayoutComponents(animation);
        Res.uncacheView(tvWelcome);
        if(tipText != null)
            Res.uncacheView(tipText);
        if(tipIcon != null)
            Res.uncacheView(tipIcon);
    }
    
    /**
     * Entrance with the last measurement. The timeline in ms: welcome slides 0–510, BPM row
     * 100–610, pulse reveal 260–910, button scales 500–880, details fade 600–940. That is why 940
     * is passed as the total length.
     */
    private void startInitialAnimationWithDetails() {
        tvWelcome.setVisibility(View.VISIBLE);
        bpmLayout.setVisibility(View.VISIBLE);

        // Content starts one full view width off screen, on the side text starts from: the right
        // side for right-to-left layouts, the left side otherwise. It then slides to 0.
        if(Dir.isRTL()){
            tvWelcome.setTranslationX(viewWidth);
            bpmLayout.setTranslationX(viewWidth);
        }else{
            tvWelcome.setTranslationX(-viewWidth);
            bpmLayout.setTranslationX(-viewWidth);
        }
        
        pulseDrawer.setVisibility(View.VISIBLE);
        pulseDrawer.setAnimShowArea(0, true);
        
        btnStart.setVisibility(View.VISIBLE);
        btnStart.setScaleX(0f);
        btnStart.setScaleY(0f);

        lastDetails.setVisibility(View.VISIBLE);
        lastDetails.setAlpha(0f);

        // The views are cached for the whole animation. Both end paths in the listener below call
        // uncacheLayoutComponents, so the pairing holds whether the animation finishes or is
        // cancelled.
        cacheLayoutComponents(false);
        
        
        DecelerateInterpolator di = new DecelerateInterpolator();
        LinearInterpolator li = new LinearInterpolator();

        ObjectAnimator oa1 = ObjectAnimator.ofFloat(tvWelcome, "translationX", 0);
        oa1.setInterpolator(di);
        oa1.setDuration(510);

        ObjectAnimator oa2 = ObjectAnimator.ofFloat(bpmLayout, "translationX", 0);
        oa2.setInterpolator(di);
        oa2.setDuration(510);
        oa2.setStartDelay(100);
        
        ValueAnimator area = ValueAnimator.ofFloat(0, 1);
        area.setInterpolator(li);
        area.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                // Turns play time into a reveal amount from 0 to 10000000, clamped at both ends.
                // For example, 325 ms into the 650 ms run gives 0.5, which is 5000000.
                float progress = Math.max(a.getInterpolator().getInterpolation((a.getCurrentPlayTime() * 1f) / a.getDuration()), 0);
                pulseDrawer.setAnimShowArea((int)(Math.min(progress, 1) * 10000000), true);
            }
        });
        area.setDuration(650);
        area.setStartDelay(260);
        
        PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        ObjectAnimator oa3 = ObjectAnimator.ofPropertyValuesHolder(btnStart, p1, p2);
        oa3.setInterpolator(di);
        oa3.setDuration(380);
        oa3.setStartDelay(500);
        
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(lastDetails, "alpha", 0, 1);
        oa4.setInterpolator(li);
        oa4.setDuration(340);
        oa4.setStartDelay(600);
        
        AnimatorSet s = new AnimatorSet();
        s.playTogether(oa1, oa2, area, oa3, oa4);
        // Android calls onAnimationCancel before onAnimationEnd, so canceled is already set when
        // the end runs. hasEnded makes sure the end work runs once even if end is reported twice.
        s.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false, hasEnded = false;
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!hasEnded){
                    hasEnded = true;
                    // After a cancel, every animated property is forced to its final value, so a
                    // cancelled entrance never leaves views off screen, scaled to zero or
                    // transparent.
                    if(canceled){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                uncacheLayoutComponents(false);

                                tvWelcome.setTranslationX(0);
                                bpmLayout.setTranslationX(0);

                                pulseDrawer.setAnimShowArea(10000000, true);

                                btnStart.setScaleX(1);
                                btnStart.setScaleY(1);

                                lastDetails.setAlpha(1);
                            }
                        });
                        return;
                    }
                    
                    // Normal end: the reveal is set to full with false as the second argument,
                    // unlike the true used while animating and after a cancel.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            uncacheLayoutComponents(false);
                            pulseDrawer.setAnimShowArea(10000000, false);
                        }
                    });
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }
        });
        
        // The set is given to the activity to start, together with its total length, which must
        // match the latest end time above.
        getActivity().startInitialAnimation(s, 940);
    }
    
    /**
     * Entrance when there is no measurement: the tip text fades, the optional icon fades, and the
     * start button scales up. With an icon the times are text 0–380, icon 150–470, button 180–560.
     * Without it, text 0–380, button 150–530. These give the 560 and 530 totals.
     */
    private void startInitialAnimationWithTip() {
        btnStart.setVisibility(View.VISIBLE);
        btnStart.setScaleX(0f);
        btnStart.setScaleY(0f);
        
        tipText.setVisibility(View.VISIBLE);
        tipText.setAlpha(0f);
        
        if(tipIcon != null){
            tipIcon.setVisibility(View.VISIBLE);
            tipIcon.setAlpha(0f);
        }
        
        LinearInterpolator li = new LinearInterpolator();
        
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(tipText, "alpha", 0, 1);
        oa1.setInterpolator(li);
        oa1.setDuration(380);
        
        PropertyValuesHolder p1 = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder p2 = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        ObjectAnimator oa2 = ObjectAnimator.ofPropertyValuesHolder(btnStart, p1, p2);
        oa2.setInterpolator(new DecelerateInterpolator());
        oa2.setDuration(380);
        
        AnimatorSet s = new AnimatorSet();
        final View currentIcon = tipIcon;
        // tipIcon is copied to a local first so the animation and the total length refer to the
        // same icon, even if the field changes later.
        if(currentIcon != null){
            ObjectAnimator oa3 = ObjectAnimator.ofFloat(currentIcon, "alpha", 0, 1);
            oa3.setInterpolator(li);
            oa3.setDuration(320);
            oa3.setStartDelay(150);
            oa2.setStartDelay(180);
            
            s.playTogether(oa1, oa3, oa2);
        }else{
            oa2.setStartDelay(150);
            s.playTogether(oa1, oa2);
        }
        
        s.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false, hasEnded = false;
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!hasEnded){
                    hasEnded = true;
                    if(canceled){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                btnStart.setScaleX(1);
                                btnStart.setScaleY(1);
                                tipText.setAlpha(1);
                                if(tipIcon != null)
                                    tipIcon.setAlpha(1);
                            }
                        });
                        return;
                    }
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }
        });
        
        // The total matches the latest end time computed above for each case.
        getActivity().startInitialAnimation(s, currentIcon != null ? 560 : 530);
    }
    
    /**
     * INVISIBLE keeps the main widgets' space in the layout, so positions do not shift before the
     * entrance animation. The accuracy indicator and the details view use GONE.
     */
    private void hideAll() {
        tvWelcome.setVisibility(View.INVISIBLE);
        bpmLayout.setVisibility(View.INVISIBLE);
        btnStart.setVisibility(View.INVISIBLE);
        pulseDrawer.setVisibility(View.INVISIBLE);
        accuracy.setVisibility(View.GONE);
        
        if(lastDetails != null)
            lastDetails.setVisibility(View.GONE);
        
        if(tipText != null)
            tipText.setVisibility(View.INVISIBLE);
        
        if(tipIcon != null)
            tipIcon.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Shows either the last measurement or the first-use tip, based on initBPM and initSeq. The
     * old tip and details views are always removed first. animateIn true means a later refresh:
     * views are made visible directly and the save-panel offsets are reset. false means the first
     * load, which goes through tryInitialLayoutAnimation.
     */
    private void buildLastMeasureLayout(boolean animateIn) {
        Context cx = getContext();
        Res res = getRes();
        
        //remove current details view
        removeTipComponents();
        removeLastDetailsView();
        
        // The message handlers fill an empty sequence with a default pulse sequence whenever they
        // store a measurement. In practice, only initBPM -1 reaches the tip branch below.
        if(initBPM >=0 && !TextUtils.isEmpty(initSeq)){
            //new details view
            tvBPM.setText(String.valueOf(initBPM));
            pulseDrawer.setPulseSequence(initSeq);
            
            // The details panel also needs a valid activity and a positive date. A measurement
            // with an unknown activity shows its number and trace but no details.
            if(initAct >= 0 && initDate > 0){
                lastDetails = createLastMeasureDetailView(cx, res, initId, initDate, initAct, FontUtils.getRobotoLightCached(cx));
                
                // bpmLabelAscent is still -1 before the first size pass. In that case the view is
                // created but not added, and buildLayout later gives it params and adds it.
                if(bpmLabelAscent > 0){
                    lastDetails.setLayoutParams(
                            getLastDetailsParams(res, bpmLabelAscent, res.s(24)));
                    addView(lastDetails);
                }
                
                if(accuracy.getVisibility() != View.GONE)
                    accuracy.setVisibility(View.GONE);
            }
            
            if(animateIn){
                if(tvWelcome.getVisibility() != View.VISIBLE)
                    tvWelcome.setVisibility(View.VISIBLE);
                if(bpmLayout.getVisibility() != View.VISIBLE)
                    bpmLayout.setVisibility(View.VISIBLE);
                if(pulseDrawer.getVisibility() != View.VISIBLE)
                    pulseDrawer.setVisibility(View.VISIBLE);
            }
        }else{
            // With no measurement to show, the welcome, BPM and drawer views are hidden and the
            // accuracy indicator is removed from the layout. Then the tip text and, if it fits,
            // the tip icon are created.
            hideTipComponents();
            
            if(tipText == null){
                tipText = createTipText(cx, res);
                addView(tipText);
            }
            
            if(tipIcon == null && tipIconMarginTop >= 0){
                tipIcon = createTipIcon(cx, res);
                tipIcon.setLayoutParams(getTipIconParams(tipIconMarginTop));
                addView(tipIcon);
            }
        }

        // Clears translations left by the save panel, which moves content up, and removes that
        // panel, so a refresh that arrives while the panel is open returns to the normal screen.
        if(animateIn){
            if(btnStart.getVisibility() != View.VISIBLE)
                btnStart.setVisibility(View.VISIBLE);
            if(tvWelcome.getTranslationY() != 0)
                tvWelcome.setTranslationY(0);
            if(bpmLayout.getTranslationY() != 0)
                bpmLayout.setTranslationY(0);
            if(pulseDrawer.getTranslationY() != 0)
                pulseDrawer.setTranslationY(0);
            if(accuracy.getTranslationY() != 0)
                accuracy.setTranslationY(0);
            
            removeSaveMeasurementView();
        }else
            tryInitialLayoutAnimation();
    }
    
    /**
     * Despite its name, this hides the measurement widgets so the tip has the screen to itself.
     * showTipComponents below brings them back.
     */
    private void hideTipComponents(){
        removeLastDetailsView();
        tvWelcome.setVisibility(View.INVISIBLE);
        bpmLayout.setVisibility(View.INVISIBLE);
        pulseDrawer.setVisibility(View.INVISIBLE);
        accuracy.setVisibility(View.GONE);
    }
    
    private void showTipComponents(){
        tvWelcome.setVisibility(View.VISIBLE);
        bpmLayout.setVisibility(View.VISIBLE);
        pulseDrawer.setVisibility(View.VISIBLE);
        accuracy.setVisibility(View.VISIBLE);
    }
    
    private void removeTipComponents(){
        if(tipText != null){
            removeView(tipText);
            tipText = null;
        }
        if(tipIcon != null){
            removeView(tipIcon);
            tipIcon = null;
        }
    }
    
    /**
     * Puts the icon centred under the tip text, which is found by ID_TIP_TEXT. The margin is the
     * tipIconMarginTop value, which is zero or more when this is called.
     */
    private static RelativeLayout.LayoutParams getTipIconParams(int margin){
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, ID_TIP_TEXT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.topMargin = margin;
        return rlp;
    }
    
    private static ImageView createTipIcon(Context cx, Res res){
        Drawable icon = res.getDrawable(R.drawable.start_tip);
        ImageView view = new ImageView(cx);
        view.setImageDrawable(icon);
        return view;
    }
    
    /**
     * Builds the tip label, a rounded light-grey box at the top of the view. Screen size classes
     * below 4 get a full-width box with 15-unit side margins. Larger classes get a centred box 400
     * units wide.
     */
    private static TextView createTipText(Context cx, Res res){
        final int margin = res.s(15);
        
        RelativeLayout.LayoutParams rlp;
        if(ScreenInfo.getSize() < 4){
            rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.leftMargin = margin;
            rlp.rightMargin = margin;
        }else{
            rlp = new RelativeLayout.LayoutParams(
                    res.s(400),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.topMargin = margin;
        
        TextView labelTip = new TextView(cx);
        labelTip.setId(ID_TIP_TEXT);
        labelTip.setLayoutParams(rlp);
        
        labelTip.setGravity(Gravity.CENTER);
        labelTip.setTextColor(COLOR_TEXT_DARK);
        res.ts(labelTip, 20);
        labelTip.setTypeface(FontUtils.getRobotoLightCached(cx));
        labelTip.setText(CommonUtils.capitalizeFirstLetter(cx.getString(R.string.start_tip)));
                
        // The radius is repeated for all four corners, as x and y pairs, to give RoundRectShape
        // its eight values. There is no inner cutout.
        float r = res.s(5);
        ShapeDrawable sd = new ShapeDrawable(
                new RoundRectShape(
                        new float[]{r,r, r,r, r,r, r,r}, null, null));
        sd.getPaint().setColor(0xfff5f5f5);
        Res.setBG(labelTip, sd);
        
        int padding = res.s(16);
        labelTip.setPadding(padding, padding, padding, padding);
        
        return labelTip;
    }
    
    /**
     * Size class 1 gets 23 instead of 25. calculateLayoutOptions uses the same value to measure
     * the welcome text, so the two must stay in step.
     */
    private static int getWelcomeTextSize(){
        switch(ScreenInfo.getSize()){
            case 1:
                return 23;
            
            default:
                return 25;
        }
    }
    
    /**
     * Size class 4 gets 94, class 1 gets 44, and others get 74. On OS versions below 14, classes 4
     * and others both drop to 65. The layout math measures with this same value.
     */
    private static int getBPMTextSize(){
        switch(ScreenInfo.getSize()){
            case 4:
                return EnvInfo.getOSVersion() < 14 ? 65 : 94;
            case 1:
                return 44;
            
            default:
                return EnvInfo.getOSVersion() < 14 ? 65 : 74;
        }
    }
    
    /**
     * Does nothing until tvWelcome exists, the line mode is known and a name is loaded. Mode 0
     * gives the two-line greeting and mode 1 gives just the name.
     */
    private void setWelcomeText(){
        if(tvWelcome == null 
           || tvWelcomeSingleLine < 0 
           || profileName == null)
            return;
        
        if(tvWelcomeSingleLine == 0)
            tvWelcome.setText(getWelcomeString(getContext(), profileName));
        else
            tvWelcome.setText(profileName);
    }
    
    /**
     * Builds the greeting on two lines: the capitalised greeting string on the first line, shown
     * at 70% size in grey, and the profile name on the second line.
     */
    private static SpannableString getWelcomeString(Context cx, String name) {
        String w = CommonUtils.capitalizeFirstLetter(cx.getString(R.string.welcome_back));
        String welcome = w + "\n" + name;
        
        SpannableString ss = new SpannableString(welcome);
        int len = w.length();
        // Styling covers only the first line's characters. An empty greeting string is left
        // unstyled instead of being given an empty span.
        if(len > 0){
            FontUtils.resizeText(ss, .7f, 0, len);
            FontUtils.colorText(ss, 0xff959595, 0, len);
        }
        
        return ss;
    }
    
    /**
     * True only when the view has a size and every cached value is set. Zero or more is required,
     * except tipIconMarginTop, where -1 (no icon) is also valid. btnMarginBottom is not checked.
     */
    @Override
    protected boolean areLayoutOptionsLoaded() {
        boolean isReady = 
                viewWidth > 0
                && viewHeight > 0 
                && topMargin >= 0
                && drawerHeight >= 0 
                && btnSize >= 0 
                && btnMargin >= 0
                && bpmLabelTop >= 0
                && bpmLabelAscent >= 0
                && tipIconMarginTop >= -1
                && tvWelcomeSingleLine >= 0;
        
        return isReady;
    }
    
    /**
     * Loads the values saved for this exact size. Because any missing or invalid value resets the
     * whole set, the fields are either all valid or all at their sentinels. This keeps
     * areLayoutOptionsLoaded all-or-nothing.
     */
    @Override
    protected void loadLayoutOptions(int w, int h) {
        SharedPreferences ss = Prefs.getVer(getContext());
        
        String id = w + "_" + h;
        
        drawerHeight = ss.getInt(PREFS_DRAWER_HEIGHT + id, -1);
        btnSize = ss.getInt(PREFS_BTN_SIZE + id, -1);
        btnMargin = ss.getInt(PREFS_BTN_MARGIN + id, -1);
        btnMarginBottom = ss.getInt(PREFS_BTN_MARGIN_BOTTOM + id, -1);
        topMargin = ss.getInt(PREFS_TOP_MARGIN + id, -1);
        bpmLabelTop = ss.getInt(PREFS_BPM_PADDING +id, -1);
        bpmLabelAscent = ss.getInt(PREFS_BPM_ASCENT + id, -1);
        tipIconMarginTop = ss.getInt(PREFS_TIP_ICON_TOP + id, -2);
        tvWelcomeSingleLine = ss.getInt(PREFS_WELCOME_LINE + id, -1);
        
        // This check mirrors areLayoutOptionsLoaded. Resetting every field, not just the missing
        // one, stops buildLayout from mixing values from different sizes.
        if(drawerHeight < 0 || btnSize < 0 || btnMargin < 0 
           || topMargin < 0 || bpmLabelTop < 0 || bpmLabelAscent < 0
           || tipIconMarginTop < -1 || tvWelcomeSingleLine < 0){
            
            drawerHeight = -1;
            btnSize = -1;
            btnMargin = -1;
            btnMarginBottom = -1;
            topMargin = -1;
            bpmLabelTop = -1;
            bpmLabelAscent = -1;
            tipIconMarginTop = -2;
            tvWelcomeSingleLine = -1;
        }
    }
    
    /**
     * Computes nine layout values from the view size using font metrics. The index order of the
     * result array is what onChangedSize relies on. smallText sizes the top for one welcome line
     * instead of two.
     */
    private int[] calculateLayoutOptions(final int w, final int h, boolean smallText){
        Context cx = getContext();
        Res res = getRes();
        
        int adHeight;
        // A banner's height is reserved only in portrait. In landscape the full height is used.
        if(getAdsView() != null && !isLandscape())
            adHeight = getAdsView().getSmartBannerHeight(AdsManager.SMART_BANNER_ORIENTATION_AUTO);
        else
            adHeight = 0;
        
        int localHeight = h - adHeight;
        
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        
        p.setTextSize(res.s(getWelcomeTextSize()));
        p.setTypeface(FontUtils.getRobotoLightCached(cx));
        // The padding is one or two lines of welcome text. A 60-pixel text height gives 120 for
        // two lines and 60 for one.
        final float initialTopPadding = (p.descent() - p.ascent()) * (smallText ? 1 : 2);
        
        p.setTextSize(res.s(25));
        // This local hides the field of the same name. It is the "bpm" label's ascent, which is
        // negative. The field later receives s[5], the BPM number's ascent, instead.
        final float bpmLabelAscent = p.ascent();
        
        p.setTextSize(res.s(20));
        final float tipTextHeight = p.descent() - p.ascent();
        
        p.setTextSize(res.s(getBPMTextSize()));
        p.setTypeface(FontUtils.getRobotoThin(cx));
        final float bpmNumberHeight = p.descent() - p.ascent();
        final int bpmNumberAscent = (int)Math.abs(p.ascent());
        // Both ascents are negative. With a label ascent of -60 and a number ascent of -180: -64.2
        // + 180 = 115.8, which becomes 115 pixels of label padding. The result is clamped at 0.
        final int topPadding = (int)Math.max(bpmLabelAscent * 1.07f - p.ascent(), 0);
        
        final float subtractableHeight = 
                localHeight 
                - initialTopPadding 
                - bpmNumberHeight;
        
        // The drawer takes half of the spare height, but no more than 20% of the view height, or
        // 18% for size class 1 when a banner is shown. With h=1600, no ad, a 120 top and a 200
        // number: subtractable is 1280, so the height is min(640, 320) = 320.
        final int newDrawerHeight = 
                (int)Math.min(
                        subtractableHeight / 2, 
                        h * (ScreenInfo.getSize() == 1 && adHeight > 0 ? .18f : .2f));
        
        final int s14 = res.s(14);
        // The spacing is half of what remains above the drawer's centre band, never below 0.
        // Continuing the example: (1600-320)/2 = 640, then 640-200-120 = 320, then 320/2 = 160.
        final int bpmAndDrawerSpacing = (int)Math.max((((localHeight - newDrawerHeight) / 2) - bpmNumberHeight - initialTopPadding) / 2, 0);
        // The rest of the height goes to the button area. In the example: 1280 - 320 - 2×160 =
        // 640.
        final int btnPadding = (int)(subtractableHeight - newDrawerHeight - bpmAndDrawerSpacing * 2);
        
        boolean hasBigButton = false;
        
        // The button fills its area less 14 units, up to a cap that depends on the screen. When
        // the cap applies, hasBigButton is set, which stops onChangedSize from retrying with small
        // text.
        int btnSize = btnPadding - s14;
        int maxBtnSize = res.s(
                ScreenInfo.getSize() == 2 ? 145 : 
                ScreenInfo.isTablet() && isLandscape() ? 98 : 125);
        
        if(btnSize >= maxBtnSize){
            hasBigButton = true;
            btnSize = maxBtnSize;
        }
        
        int btnMargin;
        // Tablets in landscape get a fixed 4-unit gap. Elsewhere the button is centred in its
        // area. For example, a 640 area with a 312 button gives (640-312)/2 = 164.
        if(ScreenInfo.isTablet() && isLandscape())
            btnMargin = ScreenInfo.s(4);
        else
            btnMargin = (btnPadding - btnSize) / 2;
        
        Drawable icon = res.getDrawable(R.drawable.start_tip);
        
        int chunksHeight = 3 * res.s(15);
        // Estimates the space left for the tip icon in the first-use layout. It is the height of
        // the main layout down to the button, minus three 15-unit margins, about 2.7 lines of tip
        // text, and the icon's own height.
        final int currentHeight = (int)(
                bpmAndDrawerSpacing * 2
                + initialTopPadding 
                + bpmNumberHeight
                + newDrawerHeight
                + btnMargin
                - chunksHeight
                - tipTextHeight * 2.7f
                - icon.getIntrinsicHeight());
        
        // Half the leftover goes above the icon. A negative leftover becomes -1, which buildLayout
        // and buildLastMeasureLayout read as no icon.
        int tipIconMarginTop = currentHeight / 2;
        if(tipIconMarginTop < 0)
            tipIconMarginTop = -1;
        
        // drawer height, button size, button margin, top margin, bpm label padding,
        // bpm label ascent, tip icon margin, big button flag, button bottom margin
        int[] s = new int[9];
        
        s[0] = newDrawerHeight;
        s[1] = btnSize;
        s[2] = btnMargin;
        s[3] = bpmAndDrawerSpacing;
        s[4] = topPadding;
        s[5] = bpmNumberAscent;
        s[6] = tipIconMarginTop;
        s[7] = hasBigButton ? 1 : 0;
        s[8] = 0;
        
        return s;
    }
    
    private int getButtonBottomOffset() {
        if(Build.VERSION.SDK_INT >= 31){
            Window window = getActivity().getWindow();
            if(window != null){
                WindowInsets insets = window.getDecorView().getRootWindowInsets();
                if(insets != null){
                    DisplayCutout cutout = insets.getDisplayCutout();
                    Insets bars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());
                    
                    final int topInset;
                    if (cutout != null)
                        topInset = Math.max(bars.bottom, cutout.getSafeInsetBottom());
                    else
                        topInset = bars.bottom;
                    
                    if(getAdsView() != null)
                        return topInset + (getAdsView().getSmartBannerHeight(AdsManager.SMART_BANNER_ORIENTATION_AUTO) + ScreenInfo.s(5));
                    return topInset;
                }
            }
        }
        return 0;
    }

    /**
     * Repeats the size pass for the current size, but only after onChangedSize has run once.
     * Setting the flag lets the posted apply step run even if the size changed since.
     */
    public void refreshSizes() {
        if(onChangedSizeCalled){
            forceSizeRecalc = true;
            
            onChangedSize(viewWidth, viewHeight);
        }
    }
    
    /**
     * Computes the layout values now, then applies them in a posted runnable. The apply step saves
     * them to preferences keyed by this size and calls buildLayout, so loadLayoutOptions can reuse
     * them next time.
     */
    @Override
    protected void onChangedSize(final int resultW, final int resultH) {
        onChangedSizeCalled = true;
        
        int[] s = calculateLayoutOptions(resultW, resultH, false);
        final int finalBtnSize = s[1],
                  hasBigButton = s[7];
            
        // A button below 28% of the height that is not already at its cap means space is tight, so
        // the pass is repeated with a one-line welcome. For example, h=1000 and a 250 button gives
        // 250 < 280, which triggers the retry.
        boolean doAgain = finalBtnSize < 0.28f*resultH && hasBigButton == 0;
        
        if(doAgain)
            s = calculateLayoutOptions(resultW, resultH, true);
        
        final int[] result = s;
        
        post(new Runnable(){
            public void run() {
                // The runnable runs later. If the view has resized in between, this stale result
                // is dropped, unless refreshSizes asked for it to be applied anyway.
                if((viewWidth == resultW && viewHeight == resultH || forceSizeRecalc)){
                    drawerHeight 		= result[0];
                    btnSize 			= result[1];
                    btnMargin 			= result[2];
                    topMargin 			= result[3];
                    bpmLabelTop 		= result[4];
                    bpmLabelAscent 		= result[5];
                    tipIconMarginTop 	= result[6];
                    tvWelcomeSingleLine 	= doAgain ? 1 : 0;
                    btnMarginBottom = result[8];
                    
                    // The line mode is saved along with the sizes. This way a later
                    // loadLayoutOptions for the same size also brings back whether the small-text
                    // pass was used.
                    String id = resultW + "_" + resultH;
                    SharedPreferences.Editor e = Prefs.getVer(getContext()).edit();
                    e.putInt(PREFS_DRAWER_HEIGHT + id, drawerHeight);
                    e.putInt(PREFS_BTN_MARGIN + id, btnMargin);
                    e.putInt(PREFS_BTN_MARGIN_BOTTOM + id, btnMarginBottom);
                    e.putInt(PREFS_BTN_SIZE + id, btnSize);
                    e.putInt(PREFS_TOP_MARGIN + id, topMargin);
                    e.putInt(PREFS_BPM_PADDING + id, bpmLabelTop);
                    e.putInt(PREFS_BPM_ASCENT + id, bpmLabelAscent);
                    e.putInt(PREFS_TIP_ICON_TOP + id, tipIconMarginTop);
                    e.putInt(PREFS_WELCOME_LINE + id, tvWelcomeSingleLine);
                    Prefs.commit(e, true);
                        
                    buildLayout();
                }
            }
        });
    }
    
    /**
     * Each step is posted so it runs after the resume completes. The disclaimer is queued only
     * after the tutorial has been shown, so the two never appear together.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        post(new Runnable(){
            public void run() {
                initSound();
            }
        });
        
        if (!hasShownTutorial && tutorialContainer == null)
            post(new Runnable() {
                @Override
                public void run() {
                    showTutorial();
                }
            });
        
        if(!hasShownDisclaimer && hasShownTutorial && disclaimer == null)
            post(new Runnable() {
                @Override
                public void run() {
                    showDisclaimer();
                }
            });
        
        if(getAdsView() != null){
            post(new Runnable(){
                public void run() {
                    // The banner is shown only in portrait, with no save panel open or animating,
                    // and after both the tutorial and the disclaimer. This matches canShowAdsNow
                    // plus the same onboarding checks.
                    if(isLive() 
                       && !isLandscape() 
                       && saveView == null 
                       && !isSaveAnimation
                       && hasShownTutorial 
                       && hasShownDisclaimer){
                        
                        AdsManager ads = getAdsView();
                        if(ads != null && ads.getParent() != null)
                            ads.show();
                    }
                }
            });
        }
        
        // Location tracking resumes only when a provider exists and no fix was kept. Once a
        // location is held, it is not searched for again.
        if(locationProvider != null && location == null)
            locationProvider.startLocating();
    }

    /**
     * Releases the sound and stops location before the superclass pause. The banner is hidden only
     * in portrait, which matches where it is shown.
     */
    @Override
    public void onPause() {
        destroySound();
        
        AdsManager ads = getAdsView();
        if(ads != null && !isLandscape())
            ads.hide();
        
        if(locationProvider != null)
            locationProvider.stopLocating();
        
        super.onPause();
    }
    
    /**
     * Releases the camera sensor and the location provider after the superclass teardown. Both
     * fields are nulled so later calls that check for null do nothing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if(sensor != null){
            sensor.release();
            sensor = null;
        }
        
        if(locationProvider != null){
            locationProvider.onDestroy();
            locationProvider = null;
        }
    }
    
    AdsManager getAdsView(){
        return getActivity().getAdsManager();
    }
    
    private void hideTutorial(){
        if(tutorialContainer != null){
            removeView(tutorialContainer);
            tutorialContainer = null;
        }
    }
    
    void showTutorial(){
        hideTutorial();
        tutorialContainer = new TutorialContainer(this, getRes());
        tutorialContainer.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tutorialContainer);
    }

    /**
     * Creates the sound pool on demand when sound is enabled, and releases it when sound is
     * disabled. Because it is called on every resume, a change made in settings takes effect when
     * the screen comes back.
     */
    void initSound(){
        Context cx = getContext();
        if(AppSettings.getHasSound(cx)){
            if(soundPool == null){
                // The pool allows a single stream at a time. The beat clip is loaded right away,
                // and its id is kept for playBeat.
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                
                soundPoolId = soundPool.load(cx, R.raw.beat, 1);
            }
        }else
            destroySound();
    }
    
    private void destroySound() {
        if(soundPool != null){
            soundPool.release();
            soundPoolId = 0;
            soundPool = null;
        }
    }

    /**
     * Plays only while a pool exists and a clip id is held. destroySound sets the id to 0, so no
     * play happens after release.
     */
    @Override
    protected void playBeat(){
        if(soundPool != null && soundPoolId != 0){
            float volume = getVolume();
            soundPool.play(soundPoolId, volume, volume, 1, 0, 1.0f);
        }
    }
    
    /**
     * Both channels use the music stream's current level divided by its maximum. For example, 7 of
     * 15 gives about 0.47.
     */
    public float getVolume() {
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        float v = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        
        return v / max;
    }
    
    @Override
    public void onSensorError(){
        super.onSensorError();
        getActivity().showMsgInfoError();
    }
        
    /**
     * Only message code 1 shows the finger hint, and only during a measurement. Other codes are
     * ignored here.
     */
    @Override
    public void onSensorMessage(int what){
        if(isMeasuring && what == 1)
            getActivity().showMsgInfo(R.string.message_finger, 0);
    }
    
    @Override
    public void onSensorHideMessage(){
        getActivity().hideMsgInfo(false);
    }
    
    /**
     * Camera type 1 maps to the rear camera id and anything else to the front one. The flag is
     * saved under a key that ends in that camera id, so each camera keeps its own flag.
     */
    @Override
    public void onFlashDetected(boolean hasFlash, int cameraType) {
        int cameraId; 
        if(cameraType == 1)
            cameraId = AppSettings.getRearCameraId(getContext());
        else
            cameraId = AppSettings.getFrontCameraId(getContext());
        
        AppSettings.savePreference(
                getContext(), 
                "com.drabevik.hydra.android.s.has_flash_" + cameraId, 
                hasFlash);
    }

    @Override
    protected int getOnStartCameraId(){
        return AppSettings.getCameraId(getContext());
    }
    
    @Override
    protected boolean isFlashEnabled(int cameraType){
        return AppSettings.isFlashEnabled(getContext(), cameraType);
    }
    
    @Override
    protected boolean getOnStartCanAutoStop(){
        return AppSettings.getHasAutoStop(getContext());
    }
    
    @Override
    protected int getOnStartSensorId(){
        return AppSettings.getHWSensorType(getContext());
    }

    /**
     * Switches from the idle screen to measuring. If details are shown, they fade out over 210 ms
     * while accuracy fades in. If the tip is shown, the measurement widgets fade in over 220 ms
     * while the tip fades out. Both paths remove the old views at the end, even after a cancel.
     */
    @Override
    protected void showMeasurementInterface() {
        if(lastDetails != null && accuracy != null){
            removeTipComponents();
            
            // Clearing the tag means the tag-based checks in onHNMessage no longer match this view
            // while it fades out.
            lastDetails.setTag(null);
            
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(lastDetails, "alpha", 0);
            ObjectAnimator oa2 = ObjectAnimator.ofFloat(accuracy, "alpha", 0, 1);
            
            accuracy.setVisibility(View.VISIBLE);
            
            AnimatorSet animSet = new AnimatorSet();
            animSet.setInterpolator(new LinearInterpolator());
            
            animSet.addListener(new AnimatorListenerAdapter() {
                private boolean canceled = false, hasEnded = false;
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(!hasEnded){
                        hasEnded = true;
                        if(canceled){
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    removeLastDetailsView();
                                    accuracy.setAlpha(1f);
                                }
                            });
                            return;
                        }
                        
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeLastDetailsView();
                            }
                        });
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    canceled = true;
                }
            });
            animSet.playTogether(oa1, oa2);
            animSet.setDuration(210);
            animSet.start();
        }else if(tipText != null){
            removeLastDetailsView();
            showTipComponents();
            
            ObjectAnimator oa1 =  ObjectAnimator.ofFloat(tipText, "alpha", 1, 0);
            ObjectAnimator oa6 =  ObjectAnimator.ofFloat(accuracy, "alpha", 0, 1);
            ObjectAnimator oa2 =  ObjectAnimator.ofFloat(tvWelcome, "alpha", 0, 1);
            ObjectAnimator oa3 =  ObjectAnimator.ofFloat(bpmLayout, "alpha", 0, 1);
            ObjectAnimator oa4 =  ObjectAnimator.ofFloat(pulseDrawer, "alpha", 0, 1);
            
            AnimatorSet animSet = new AnimatorSet();
            if(tipIcon != null)
                animSet.playTogether(oa1, ObjectAnimator.ofFloat(tipIcon, "alpha", 1, 0), oa2, oa3, oa4, oa6);
            else
                animSet.playTogether(oa1, oa2, oa3, oa4, oa6);
            
            animSet.setInterpolator(new LinearInterpolator());
            animSet.addListener(new AnimatorListenerAdapter() {
                private boolean canceled = false, hasEnded = false;
                @Override
                public void onAnimationEnd(Animator animation) {
                    if(!hasEnded){
                        hasEnded = true;
                        if(canceled){
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    removeTipComponents();
                                    
                                    tvWelcome.setAlpha(1f);
                                    bpmLayout.setAlpha(1f);
                                    pulseDrawer.setAlpha(1f);
                                    accuracy.setAlpha(1f);
                                }
                            });
                            return;
                        }
                        
                        post(new Runnable() {
                            @Override
                            public void run() {
                                removeTipComponents();
                            }
                        });
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    canceled = true;
                }
            });
            animSet.setDuration(220);
            animSet.start();
        }
    }
    
    /**
     * Returns how far the content moves up and how tall the save panel is. Example: tm=160,
     * welcome=100, drawer=320, bpm=250, view=1500 gives a move of 240+100 = 340 and a panel of
     * 1500-160-320-250 = 770.
     */
    private static int[] calcSaveViewOffsets(int viewHeight, int welcomeHeight, int tm, int ph, int bpmHeight){
        int moveSizeContent;
        int viewSize;
        
        // A welcome height of 0 means the label has not been measured yet. The negative values
        // then force the fallback below.
        if(welcomeHeight > 0){
            moveSizeContent = (int)(tm * 1.5f) + welcomeHeight;
            viewSize = viewHeight - tm - ph - bpmHeight;
        }else{
            moveSizeContent = -1;
            viewSize = -1;
        }
        
        // If the measured heights do not fit, the content stays put and the panel takes half the
        // view. For example, with a 1500-pixel view the panel is 750 and the move is 0.
        if(moveSizeContent < 0 || viewSize < 0){
            viewSize = viewHeight/2;
            moveSizeContent = 0;
        }
        
        return new int[]{ moveSizeContent, viewSize };
    }
    
    /**
     * Slides the save panel up from the bottom or back down, moving the content up or back.
     * Repeated calls are ignored while an animation runs, or when the panel is already in the
     * requested state. isSaveAnimation is cleared on every end path.
     */
    @Override
    protected void showSaveMeasurementView(boolean show) {
        if(isSaveAnimation
           ||
           (show && saveView != null)
           ||
           (!show && saveView == null)
        )
            return;
        
        AdsManager ads = getAdsView();
        if(show && ads != null && !isLandscape())
            ads.hide();
        
        isSaveAnimation = true;

        // Location is handled only when showing the panel on a device that can locate. The first
        // time, the user is asked. After that, location is used only if enabled.
        if(show && HeartBeatLocationProvider.hasLocationCapabilities(getContext())){
            if(AppSettings.getCollectingLocationShown(getContext())){
                if(AppSettings.getHasLocation(getContext()))
                    tryObtainLocation();
            }else
                askUserForCollectingLocation();
        }
        
        int[] os = calcSaveViewOffsets(viewHeight, tvWelcome.getHeight(), topMargin, drawerHeight, bpmLayout.getHeight());
        int moveSizeContent = os[0];
        int viewSize = os[1];

        // When showing, the content moves up by the offset and the panel slides from its own
        // height to 0. When hiding, both return, with the panel going back down to its height.
        final int contentTargetY = show ? -moveSizeContent : 0;
        final int saveViewTargetY = show ? 0 : viewSize;
        
        if(show){
            createSaveMeasurementView(viewSize);
            saveView.setTranslationY(viewSize);
        }
        
        final long time = 350;
        AccelerateDecelerateInterpolator adi = new AccelerateDecelerateInterpolator();
        
        // The welcome label travels twice the distance of the other content and starts 40 ms later
        // when hiding, so it moves separately from the rest.
        ObjectAnimator oa1 = ObjectAnimator.ofFloat(tvWelcome, "translationY", 2 * contentTargetY);
        oa1.setInterpolator(show ? new AccelerateInterpolator() : adi);
        oa1.setStartDelay(show ? 0 : 40);
        
        ObjectAnimator oa2 = ObjectAnimator.ofFloat(bpmLayout, "translationY", contentTargetY);
        oa2.setInterpolator(adi);
        oa2.setStartDelay(show ? 40 : 0);
        
        ObjectAnimator oa3 = ObjectAnimator.ofFloat(accuracy, "translationY", contentTargetY);
        oa3.setInterpolator(adi);
        oa3.setStartDelay(show ? 40 : 0);
        
        ObjectAnimator oa4 = ObjectAnimator.ofFloat(pulseDrawer, "translationY", contentTargetY);
        oa4.setInterpolator(adi);
        oa4.setStartDelay(show ? 40 : 0);
        
        ObjectAnimator oa5 = ObjectAnimator.ofFloat(saveView, "translationY", saveViewTargetY);
        oa5.setStartDelay(show ? 40 : 0);
        
        if(btnStart.getVisibility() != View.GONE)
            btnStart.setVisibility(View.GONE);
        
        AnimatorSet s = new AnimatorSet();
        s.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false, hasEnded = false;
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!hasEnded){
                    hasEnded = true;
                    // A cancelled run jumps to the final positions. When hiding, the panel is
                    // removed and the start button is shown again. When showing, the panel is
                    // pinned in place and the button stays gone.
                    if(canceled){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                tvWelcome.setTranslationY(2 * contentTargetY);
                                bpmLayout.setTranslationY(contentTargetY);
                                accuracy.setTranslationY(contentTargetY);
                                pulseDrawer.setTranslationY(contentTargetY);

                                if(saveViewTargetY != 0){
                                    removeSaveMeasurementView();
                                    showStartBtnAfterSave();
                                }else{
                                    saveView.setTranslationY(saveViewTargetY);
                                    
                                    if(btnStart.getVisibility() != View.GONE)
                                        btnStart.setVisibility(View.GONE);
                                }
                                
                                isSaveAnimation = false;
                            }
                        });
                    }else if(saveViewTargetY != 0)
                        post(new Runnable() {
                            @Override
                            public void run() {
                                isSaveAnimation = false;
                                removeSaveMeasurementView();
                                showStartBtnAfterSave();
                            }
                        });
                    else
                        isSaveAnimation = false;
                    
                    // A panel target of 0 means this was the show direction. The camera sensor is
                    // stopped once the save panel is in place, whether or not the animation was
                    // cancelled.
                    if(saveViewTargetY == 0)
                        stopCameraSensor();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }
        });
        
        if(show)
            s.playTogether(oa1, oa2, oa3, oa4, oa5);
        else
            s.playTogether(oa2, oa3, oa4, oa5, oa1);
        
        s.setDuration(time);
        s.start();
    }
    
    /**
     * Without the runtime permission, it asks for it instead, so nothing is located during this
     * call.
     */
    private void tryObtainLocation(){
        if(getActivity().hasLocationPermission())
            obtainLocation();
        else
            getActivity().requestLocationPermission(true);
    }

    /**
     * Asks once whether measurements may store location. Both buttons set the collecting-location
     * preference to true. Only OK also turns location on and goes on to tryObtainLocation.
     */
    private void askUserForCollectingLocation() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        adb.setTitle(getContext().getString(R.string.location));
        adb.setMessage(getContext().getString(R.string.ask_location_for_measurements));
        adb.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                AppSettings.savePreference(getContext(), "com.drabevik.hydra.android.s.has_location", true);
                AppSettings.savePreference(getContext(), "com.drabevik.hydra.android.s.collecting_location", true);
                tryObtainLocation();
            }
        });
        adb.setNegativeButton(getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                AppSettings.savePreference(getContext(), "com.drabevik.hydra.android.s.has_location", false);
                AppSettings.savePreference(getContext(), "com.drabevik.hydra.android.s.collecting_location", true);
            }
        });
        adb.create().show();
    }
    
    /**
     * Shows the banner again after the save panel closes and the start button is back, portrait
     * only, matching where onResume shows it.
     */
    @Override
    protected void onAfterStartBtnShowAfterSave(){
        if(getAdsView() != null)
            post(new Runnable(){
                public void run() {
                    AdsManager ads = getAdsView();
                    if(ads != null && !isLandscape())
                        ads.show();
                }
            });
    }
    
    @Override
    public boolean canShowAdsNow(){
        return saveView == null && !isSaveAnimation;
    }
    
    @Override
    protected String getLastTimeString(Context cx, long time){
        return Utils.getTimeString(cx, time);
    }

    @Override
    protected int getActivityIconId(int activity){
        return Utils.getActivityOnIcon(activity);
    }
    
    /**
     * Returns a mix of values for the save panel, keyed by type: types 0 and 16 return a scaled
     * size in pixels, while the others return string or drawable resource ids. Unknown types
     * return 0, so callers must know which kind each type gives.
     */
    @Override
    public int getSaveMeasurementResource(int type){
        Res res = getRes();
        
        switch(type){
            case 0:
            case 16:
                return res.s(24);
            case 1:
                return R.string.discard;
            case 2:
                return R.string.save;
            case 3:
                return R.string.choose_activity;
            case 4:
                return R.string.activity_rest;
            case 5:
                return R.drawable.rest;
            case 6:
                return R.string.activity_warmup;
            case 7:
                return R.drawable.warmup;
            case 8:
                return R.string.activity_cardio;
            case 9:
                return R.drawable.cardio;
            case 10:
                return R.string.activity_xtreme;
            case 11:
                return R.drawable.xtreme;
            case 12:
                return R.drawable.btn_cancel_bgr_p;
            case 13:
                return R.drawable.btn_cancel_bgr;
            default:
                return 0;
        }
    }
    
    @Override
    public Typeface getSaveMeasurementTypeface(){
        return FontUtils.getRobotoLightCached(getContext());
    }
    
    /**
     * Stores the shown measurement with the chosen activity, note and any location fix. It also
     * sends the same values to the wearable and always closes the save panel, even when the panel
     * or drawer is missing.
     */
    @Override
    public void onSaveMeasurement(){
        if(pulseDrawer != null && saveView != null){
            // The trace is exported from the drawer at save time. lastDate and lastBPM come from
            // the measurement that just finished in the superclass.
            String seq = pulseDrawer.generateDBPulseSequence();
            int act = saveView.getSelectedActivity();
            
            MainActivity a = getActivity();
            
            SaveMeasurement s = 
                    new SaveMeasurement(
                            a, profileId, lastDate, lastBPM, act, 
                            seq, location, saveView.getNote());
            s.start();
            
            // The location fix is dropped after each save, so the next measurement needs a new fix
            // and never reuses an old position.
            if(locationProvider != null)
                locationProvider.onDestroy();
            location = null;
            
            a.sendDataToWearable(profileId, lastDate, lastBPM, act, seq, saveView.getNote());
        }
        
        showSaveMeasurementView(false);
    }
    
    /**
     * Drops location for a discarded measurement in the same way as onSaveMeasurement, then hands
     * the rest to the superclass.
     */
    @Override
    public void onCancelMeasurement(){
        if(locationProvider != null)
            locationProvider.onDestroy();
        location = null;
        super.onCancelMeasurement();
    }
    
    /**
     * Ignores negative ids and the profile already shown. The id is stored before the reload
     * starts, so the RELOAD_INFO handler's id check accepts only the result for this profile.
     */
    public void loadNewProfile(long profileId){
        if(this.profileId != profileId && profileId >= 0){
            this.profileId = profileId;
            
            //reload
            new GetInitialInfo(getActivity(), false).start();
        }
    }
    
    /**
     * Renames only if the edited profile is the one shown now. Edits to other profiles are
     * ignored.
     */
    private void loadNewProfileName(long profileId, String name){
        if(this.profileId == profileId){
            profileName = name;
            setWelcomeText();
        }
    }
    
    /**
     * Handles this screen's message codes. The profile add, delete and edit codes return false,
     * leaving those messages unconsumed. Any code not listed here is passed to the superclass.
     */
    @Override
    public boolean onHNMessage(final Message msg, int what) {
        // The first load. The name is set only when the id differs, which avoids a second text
        // update. A missing measurement sets initBPM to -1, which marks the load as done.
        if(msg.what == MainActivity.HANDLER_MSG_INITIAL_INFO){
            InitInfo i = ((InitInfo)msg.obj);
            
            if(i.pw != null){
                if(profileId != i.pw.getId()){
                    profileId = i.pw.getId();
                    profileName = i.pw.getName();
                    setWelcomeText();
                }
            }
            
            if(i.mw != null){
                initId = i.mw.getId();
                initBPM = i.mw.getBpm();
                initDate = i.mw.getDate();
                initAct = i.mw.getActivity();
                initSeq = i.mw.getSeq();
                
                // Stored measurements may lack a trace. A default sequence built from the BPM is
                // used so the drawer and buildLastMeasureLayout still have something to show.
                if(TextUtils.isEmpty(initSeq))
                    initSeq = CommonUtils.getDefaultPulseSequence(initBPM);
            }else
                initBPM = -1;
            
            buildLastMeasureLayout(false);
            
            return true;
        }else if(msg.what == MainActivity.HANDLER_MSG_RELOAD_INFO){
            InitInfo i = ((InitInfo)msg.obj);
            
            if(i != null && i.pw != null){
                // If the user switched profiles again while this read ran, the id no longer
                // matches and the stale result is dropped.
                if(profileId == i.pw.getId()){
                    profileName = i.pw.getName();
                    setWelcomeText();
                    
                    if(i.mw != null){
                        initId = i.mw.getId();
                        initBPM = i.mw.getBpm();
                        initDate = i.mw.getDate();
                        initAct = i.mw.getActivity();
                        initSeq = i.mw.getSeq();
                        
                        if(TextUtils.isEmpty(initSeq))
                            initSeq = CommonUtils.getDefaultPulseSequence(initBPM);
                        
                        // The wearable gets the stored sequence as read from the database, not the
                        // default filled in for the screen. With no measurement, it gets the
                        // -1/0/0/empty message.
                        getActivity().sendDataToWearable(
                                profileId, i.mw.getDate(), i.mw.getBpm(), i.mw.getActivity(), 
                                i.mw.getSeq(), i.mw.getNote());
                    }else{
                        initBPM = -1;
                        getActivity().sendDataToWearable(profileId, -1, 0, 0, "", null);
                    }
                    
                    buildLastMeasureLayout(true);
                }
            }
            
            return true;
        }else if(msg.what == MainActivity.HANDLER_MSG_RELOAD_HISTORY){
            InitInfo i = ((InitInfo)msg.obj);
            
            MeasurementW mw = i.mw;
            ProfileW pwNew = i.pw;
            
            // The rebuild happens only when the panel shows a measurement with a different id than
            // the newest one. If the newest is gone, -1 is compared. The wearable is updated for
            // the current profile in either case.
            if(profileId == pwNew.getId()){
                if(lastDetails != null && lastDetails.getTag() != null){
                    Long lTag = (Long)lastDetails.getTag();
                    long lId = mw != null ? mw.getId() : -1L;
                    
                    // lTag is unboxed here, so the comparison is between two long values. For
                    // example, a shown id 42 against a newest id 40 triggers a rebuild.
                    if(lTag != lId){
                        if(mw != null){
                            initId = mw.getId();
                            initBPM = mw.getBpm();
                            initDate = mw.getDate();
                            initAct = mw.getActivity();
                            initSeq = mw.getSeq();
                            
                            if(TextUtils.isEmpty(initSeq))
                                initSeq = CommonUtils.getDefaultPulseSequence(initBPM);
                        }else
                            initBPM = -1;
                        
                        buildLastMeasureLayout(true);
                    }
                }
                
                if(mw != null)
                    getActivity().sendDataToWearable(
                            profileId, mw.getDate(), mw.getBpm(), mw.getActivity(), 
                            mw.getSeq(), mw.getNote());
                else
                    getActivity().sendDataToWearable(profileId, -1, 0, 0, "", null);
            }
            
            return true;
        }else if(msg.what == CommonActivity.HANDLER_MSG_CAMERA_ERROR_OPEN){
            stopMeasure(true, false);
            getActivity().showMsgInfo(R.string.error_no_camera, 7000);
            return true;
        }else if(msg.what == CommonActivity.HANDLER_MSG_HEART_READER_EVAL && sensor != null){
            sensor.onMsgFromHandler(msg.what);
            return true;
        }else if(msg.what == MainActivity.HANDLER_MSG_AFTER_NEW_PROFILE || msg.what == MainActivity.HANDLER_MSG_AFTER_DELETE_PROFILE){
            final ProfilesView.ProfileMsgObj o = (ProfilesView.ProfileMsgObj)msg.obj;
            if(o != null && o.currentDefault >= 0){
                post(new Runnable(){
                    public void run() {
                        loadNewProfile(o.currentDefault);
                    }
                });
            }
            return false;
        }else if(msg.what == MainActivity.HANDLER_MSG_AFTER_EDIT_PROFILE){
            final ProfilesView.ProfileMsgObj o = (ProfilesView.ProfileMsgObj)msg.obj;
            if(o != null && o.id >= 0){
                post(new Runnable(){
                    public void run() {
                        loadNewProfileName(o.id, o.name);
                    }
                });
            }
            return false;
        }else if(msg.what == MainActivity.HANDLER_MSG_HISTORY_DELETED_ALERT){
            boolean isSame = false;
            if(msg.obj != null && lastDetails != null && lastDetails.getTag() != null){
                long shownId = (Long)lastDetails.getTag();
                long changedId = (Long)msg.obj;
                isSame = shownId == changedId;
            }
            if(isSame) new GetHistoryData(getActivity(), profileId).start();
            
            if(getActivity().hasWearableSupport() && !isSame)
                new GetHistoryData(getActivity(), profileId).start();
            
            return true;
        }else if(msg.what == MainActivity.HANDLER_MSG_WEAR_FORCED_REFRESH_RESULT){
            // Ignored during a measurement or before the idle screen exists. Otherwise the profile
            // and measurement are replaced, the layout is rebuilt with animateIn true, and the
            // pulse reveal is replayed.
            if(!isMeasuring && (lastDetails != null || tipText != null)){
                InitInfo i = ((InitInfo)msg.obj);
                MeasurementW mw = i.mw;
                ProfileW pwNew = i.pw;
                
                if(pwNew != null){
                    profileId = pwNew.getId();
                    profileName = pwNew.getName();
                    setWelcomeText();
                }
                
                if(mw != null){
                    initId = mw.getId();
                    initBPM = mw.getBpm();
                    initDate = mw.getDate();
                    initAct = mw.getActivity();
                    initSeq = mw.getSeq();
                    
                    if(TextUtils.isEmpty(initSeq))
                        initSeq = CommonUtils.getDefaultPulseSequence(initBPM);
                }else
                    initBPM = -1;
                
                buildLastMeasureLayout(true);
                animatePulseDrawer();
            }
            
            return true;
        }else if(msg.what == MainActivity.HANDLER_MSG_WEAR_FORCED_REFRESH){
            if(!isMeasuring && (lastDetails != null || tipText != null)){
                Long lId = msg.obj != null ? (Long)msg.obj : -1L;
                // A refresh with no id, no loaded profile, or a matching id starts the comparison
                // read. A refresh for another profile is ignored.
                if(lId == -1 || profileId == -1 || profileId == lId)
                    new GetWearForceLast(getActivity(), initDate, initBPM, initAct, initSeq).start();
            }
            
            return true;
        }else if(msg.what == MainActivity.HANDLER_MSG_PROFILE_RESET){
            if(msg.obj != null && lastDetails != null){
                Long lId = (Long)msg.obj;
                
                if(profileId == lId){
                    initBPM = -1;
                    
                    buildLastMeasureLayout(true);
                    getActivity().sendDataToWearable(profileId, -1, 0, 0, "", null);
                }
            }
            return true;
        }
        return super.onHNMessage(msg, what);
    }
    
    @Override
    protected void onPermissionResponse(){
        if(tutorialContainer != null)
            tutorialContainer.onPermissionResponse();
    }
    
    /**
     * Replays the pulse reveal over 450 ms from 0 to 10000000. It only does so while live with
     * layout values loaded. The start is posted so it runs after the current layout work.
     */
    private void animatePulseDrawer(){
        if(!isLive() || !areLayoutOptionsLoaded())
            return;
        
        pulseDrawer.setVisibility(View.VISIBLE);
        pulseDrawer.setAnimShowArea(0, true);
        
        ValueAnimator area = ValueAnimator.ofFloat(0, 1);
        area.setInterpolator(new LinearInterpolator());
        area.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                // The same clamping as in the entrance reveal: halfway through 450 ms gives
                // 5000000. The end listener then sets the full area, with false on a normal end
                // and true after a cancel.
                float progress = Math.max(a.getInterpolator().getInterpolation((a.getCurrentPlayTime() * 1f) / a.getDuration()), 0);
                pulseDrawer.setAnimShowArea((int)(Math.min(progress, 1) * 10000000), true);
            }
        });
        area.setDuration(450);
        area.addListener(new AnimatorListenerAdapter() {
            private boolean canceled = false, hasEnded = false;
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!hasEnded){
                    hasEnded = true;
                    if(canceled){
                        post(new Runnable() {
                            @Override
                            public void run() {
                                pulseDrawer.setAnimShowArea(10000000, true);
                            }
                        });
                        return;
                    }
                    
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pulseDrawer.setAnimShowArea(10000000, false);
                        }
                    });
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }
        });
        post(new Runnable(){
            public void run() {
                area.start();
            }
        });
    }
    
    /**
     * Saves the tutorial as done, fades and slides the tutorial down over 300 ms, removes it, and
     * 100 ms later shows the disclaimer. The initial animation is held back until the disclaimer
     * is accepted.
     */
    public void onTutorialCompleted() {
        AppSettings.savePreference(getContext(), "com.drabevik.hydra.android.s.tut", true);
        hasShownTutorial = true;
        
        AnimatorSet s = new AnimatorSet();
        s.setDuration(300);
        s.setInterpolator(new DecelerateInterpolator(1f));
        s.playTogether(
                ObjectAnimator.ofFloat(tutorialContainer, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(tutorialContainer, "translationY", 0, getRes().s(100)));
        s.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                hideTutorial();
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showDisclaimer();
                    }
                }, 100);
            }
        });
        s.start();
    }
    
    /**
     * Only one disclaimer can exist at a time. A second call while it is showing does nothing,
     * which protects against both onResume and the tutorial path posting it.
     */
    private void showDisclaimer() {
        if(disclaimer != null)
            return;
        
        disclaimer = new TutorialItemDisclaimer(getContext(), getRes());
        addView(disclaimer);
        
        AnimatorSet s = new AnimatorSet();
        s.setDuration(300);
        s.setInterpolator(new DecelerateInterpolator(1f));
        s.playTogether(
                ObjectAnimator.ofFloat(disclaimer, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(disclaimer, "translationY", getRes().s(100), 0));
        s.start();
    }

    /**
     * Saves the disclaimer as accepted and sets the flag before calling tryInitialLayoutAnimation,
     * which needs it, so the entrance can now start. Then it fades out the disclaimer and removes
     * it.
     */
    public void onDisclaimerShown() {
        AppSettings.savePreference(getContext(), "com.drabevik.hydra.android.s.dis", true);
        hasShownDisclaimer = true;
        
        tryInitialLayoutAnimation();
        
        AdsManager ads = getAdsView();
        if(ads != null && ads.getParent() != null){
            if(!isLandscape() 
               && saveView == null 
               && !isSaveAnimation)
                ads.show();
        }
        
        AnimatorSet s = new AnimatorSet();
        s.setDuration(300);
        s.setInterpolator(new DecelerateInterpolator(1f));
        s.playTogether(
                ObjectAnimator.ofFloat(disclaimer, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(disclaimer, "translationY", 0, getRes().s(100)));
        s.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Navigation and banners are handed back to the activity only after the fade ends,
                // so they do not appear over the disclaimer.
                getActivity().showNavigationAndAds();
                hideDisclaimer();
            }
        });
        s.start();
    }
    
    private void hideDisclaimer() {
        if(disclaimer != null){
            removeView(disclaimer);
            disclaimer = null;
        }
    }
    
    /**
     * Starts location updates only if the setting allows it. Each call replaces locationProvider
     * with a new one. Every fix overwrites location, so the newest fix is used by
     * onSaveMeasurement.
     */
    public void obtainLocation(){
        if(!AppSettings.getHasLocation(getContext()))
            return;
        
        locationProvider = new HeartBeatLocationProvider(getContext(), new HeartBeatLocationProvider.HeartBeatLocationListener() {
            @Override
            public void onLocationError(int errorCode) {}
            @Override
            public void onNewLocation(Location location) {
                MainView.this.location = location;
            }
        });
        locationProvider.startLocating();
    }

    @Override
    public void onSensorState(int state) {}
    
    @Override
    protected String getCameraExplanationTitle(){
        return getContext().getString(R.string.camera);
    }
    
    @Override
    protected String getCameraExplanationMessage() {
        return getContext().getString(R.string.permission_explanation_camera_message, getContext().getString(R.string.app_name));
    }
    
    @Override
    protected String getBodyExplanationTitle() {
        return getContext().getString(R.string.permission_explanation_body_title);
    }
    
    @Override
    protected String getBodyExplanationMessage() {
        return getContext().getString(R.string.permission_explanation_body_message, getContext().getString(R.string.app_name));
    }
    
    /**
     * While the tutorial is open, back press handling goes entirely to it. Otherwise it goes to
     * the superclass.
     */
    @Override
    public boolean onBackPressed() {
        if(tutorialContainer != null)
            return tutorialContainer.onBackPressed();
        return super.onBackPressed();
    }

    @Override
    public int getViewTypeId() {
        return 0;
    }
}
