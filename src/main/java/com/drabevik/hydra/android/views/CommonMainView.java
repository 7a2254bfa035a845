/*
 * Provides the shared screen logic for a pulse measurement view whose concrete layout comes from
 * subclasses. onBuildInterface creates the BPM number, its label and the pulse drawer, and
 * onSizeChanged loads size-dependent options and then rebuilds through buildLayout. onBtnStart
 * checks runtime permissions and starts either the camera sensor or a HardwareSensor. While
 * isMeasuring is true, sensor callbacks feed the BPM text, the accuracy indicator and the pulse
 * drawer. stopMeasure tears this down, and the stop path leads to the save-measurement panel,
 * while a details view for the last measurement refreshes its time label through
 * HANDLER_MSG_UPDATE_LAST_MEASURE_TIME messages sent via the activity's handler.
 */
package com.drabevik.hydra.android.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Message;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.hydra.android.CommonActivity;
import com.drabevik.hydra.android.misc.AccuracyIndicator;
import com.drabevik.hydra.android.misc.PulseDrawer;
import com.drabevik.hydra.android.misc.SimpleBPMTextView;
import com.drabevik.hydra.android.misc.StartStopButton;
import com.drabevik.hydra.android.sensors.BaseCameraSensor;
import com.drabevik.hydra.android.sensors.HardwareSensor;
import com.drabevik.hydra.android.sensors.SensorCallback;

import java.util.Calendar;

/**
 * Subclasses supply the layout, the per-start camera id, auto-stop and flash choices, the
 * last-time text, activity icons and the save panel. The implemented interfaces let the start
 * button, the pulse drawer, the sensors and the save panel call back into this class.
 */
public abstract class CommonMainView extends CommonView
implements StartStopButton.StartStopCallback, PulseDrawer.IFullPulseDrawCB, SensorCallback,
    SaveMeasurementView.ISaveMeasurementCB {

    /**
     * Id of the BPM row; getLastDetailsParams uses it as the ALIGN_TOP anchor for the details
     * block, so the row must sit in the same RelativeLayout.
     */
    protected static final int ID_LAYOUT_BPM = 3141500;
    protected static final int ID_DRAWER = 3141501;

    /**
     * Id of the time TextView inside each details frame; it is only looked up within that frame
     * and also serves as the BELOW anchor for the activity icon.
     */
    protected static final int ID_LAST_DETAIL_TIME = 3141;

    // **************************************************************************** //

    protected int viewWidth = -1;
    /**
     * Both sizes start at -1, so the first real onSizeChanged always counts as a change.
     */
    protected int viewHeight = -1;

    /**
     * True only between a successful start in onBtnStart and the next stopMeasure; tick, update
     * and auto-stop callbacks are ignored while it is false.
     */
    protected boolean isMeasuring = false;
    /**
     * Set once sensor.start has been called, so stopCameraSensor calls sensor.stop at most once
     * per start.
     */
    protected boolean hasStartedCamera = false;

    /**
     * While true, onBtnStart refuses to start and resets the button; this class never sets it.
     */
    protected boolean isSaveAnimation = false;

    protected LinearLayout bpmLayout;
    protected SimpleBPMTextView tvBPM;
    protected TextView tvLabelBPM;
    protected StartStopButton btnStart;
    protected PulseDrawer pulseDrawer;

    protected View lastDetails;
    /**
     * Stays -1 until a stop with a positive BPM records the stop time.
     */
    protected long lastDate = -1;
    /**
     * Reset to 0 on each start and overwritten by every sensor update; onBtnStop offers saving
     * only when it is above 0.
     */
    protected int lastBPM = 0;

    /**
     * Owned by this view: createSaveMeasurementView replaces it, removeSaveMeasurementView
     * releases and detaches it.
     */
    protected SaveMeasurementView saveView;

    /**
     * Not assigned in this class but used unconditionally when starting and stopping, so it must
     * be set before onBtnStart or stopMeasure runs.
     */
    protected AccuracyIndicator accuracy;
    /**
     * Also not assigned here; it must be non-null before onBtnStart takes the camera path with
     * permission granted.
     */
    protected BaseCameraSensor sensor;
    /**
     * Created fresh for each hardware start and set back to null whenever it is stopped, so
     * non-null means a hardware sensor is active.
     */
    protected HardwareSensor hwSensor;

    // **************************************************************************** //

    public CommonMainView(Context context) {
        super(context);
    }

    // **************************************************************************** //

    public abstract void buildLayout();

    @Override
    public boolean onBuildInterface() {
        // When the superclass reports true, nothing is built and true is passed on; otherwise
        // false is returned after building.
        if(super.onBuildInterface()) {
            return true;
        }

        Context ctx = getContext();

        setDefaultBackground();

        // The views created here are not attached to this view; they are only constructed and
        // given ids for later placement.
        bpmLayout = new LinearLayout(ctx);
        bpmLayout.setId(ID_LAYOUT_BPM);
        bpmLayout.setOrientation(LinearLayout.HORIZONTAL);

        tvBPM = new SimpleBPMTextView(ctx);
        tvBPM.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
            ));
        // The number and its label share getBPMColor, so a subclass overriding it recolours both.
        tvBPM.setTextColor(getBPMColor());
        tvBPM.setText("0");
        bpmLayout.addView(tvBPM);

        tvLabelBPM = new TextView(ctx);
        tvLabelBPM.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
            ));
        tvLabelBPM.setTextColor(getBPMColor());
        // With MATCH_PARENT height and top gravity, the label sits at the top of the row beside
        // the taller number.
        tvLabelBPM.setGravity(Gravity.TOP);
        bpmLayout.addView(tvLabelBPM);

        pulseDrawer = new PulseDrawer(ctx);
        pulseDrawer.setId(ID_DRAWER);

        return(false);
    }

    // **************************************************************************** //

    public void removeLastDetailsView() {
        if(lastDetails != null) {
            removeView(lastDetails);
            lastDetails = null;
            // Removing the details view also drops any pending
            // HANDLER_MSG_UPDATE_LAST_MEASURE_TIME tick, so no update fires for a view that no
            // longer exists.
            getCommonActivity().removeMessagesFromHandler(CommonActivity.HANDLER_MSG_UPDATE_LAST_MEASURE_TIME);
        }
    }

    /**
     * Anchors the details block to the right edge at the top of the BPM row. Larger screens (size
     * 4 and up) get 15% of the BPM number's ascent as top margin, others 5%; for example an ascent
     * of 200 gives 30 or 10 pixels.
     */
    protected static RelativeLayout.LayoutParams getLastDetailsParams(Res res, int bpmAscent, int rightMargin) {
        RelativeLayout.LayoutParams ldParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
            );
        ldParams.addRule(Dir.ALIGN_PARENT_RIGHT);
        ldParams.addRule(RelativeLayout.ALIGN_TOP, ID_LAYOUT_BPM);
        Dir.setRightMargin(ldParams, rightMargin);
        if(ScreenInfo.getSize() >= 4) {
            ldParams.topMargin = (int)(bpmAscent * 0.15f);
        } else {
            ldParams.topMargin = (int)(bpmAscent * 0.05f);
        }

        return(ldParams);
    }

    /**
     * Reads the measurement time from the TextView's tag, which createLastMeasureDetailView sets.
     * A missing tag or a time of 0 or less leaves the text unchanged and ends the tick chain.
     */
    public void updateLastMeasurementTime() {
        if(lastDetails != null) {
            TextView tv = lastDetails.findViewById(ID_LAST_DETAIL_TIME);
            Object tag = tv.getTag();
            if(tag != null) {
                // The tag was stored from a long, so autoboxing makes it a Long and this cast
                // succeeds.
                long lastTime = (Long)tag;
                if(lastTime > 0) {
                    tv.setText(getLastTimeString(getContext(), lastTime));
                    // Updating the text re-arms the timer, so each
                    // HANDLER_MSG_UPDATE_LAST_MEASURE_TIME message produces the next one until the
                    // hour limit or the day change ends the chain.
                    scheduleLastMeasurementTimeUpdate(lastTime);
                }
            }
        }
    }

    /**
     * Schedules a HANDLER_MSG_UPDATE_LAST_MEASURE_TIME message for the next whole-minute boundary
     * measured from lastTime, so the "time ago" label ticks when its minute value changes. It only
     * runs while the measurement is under one hour old and still on the same day of week; past
     * that, no further update is queued. Example: lastTime at 10:00:12.500 and now 10:03:05.000
     * gives 10:03:12.500, a delay of 7.5 s.
     */
    protected void scheduleLastMeasurementTimeUpdate(long lastTime) {
        long now = System.currentTimeMillis();
        long timeFromLast = now - lastTime;
        // A lastTime in the future, equal to now, or more than an hour ago schedules nothing.
        if(timeFromLast > 0 && timeFromLast <= 1000L * 60 * 60) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lastTime);
            int sec = c.get(Calendar.SECOND);
            int mil = c.get(Calendar.MILLISECOND);
            int day = c.get(Calendar.DAY_OF_WEEK);
            c.setTimeInMillis(now);
            // Only the day of week is compared. For example, a measurement at 23:59:30 read at
            // 00:00:10 falls on different days, and no update is queued.
            if(day == c.get(Calendar.DAY_OF_WEEK)) {
                // Keeps now's hour and minute but takes lastTime's second and millisecond, giving
                // the candidate boundary in the current minute.
                c.set(Calendar.SECOND, sec);
                c.set(Calendar.MILLISECOND, mil);
                long nextMin = c.getTimeInMillis();
                timeFromLast = nextMin - now;
                // A zero or negative delay means the boundary in this minute has passed. For
                // example, lastTime 10:00:12.500 and now 10:03:20.000 give 10:03:12.500, so one
                // minute is added to reach 10:04:12.500, a delay of 52.5 s.
                if(timeFromLast > 0) {
                    getCommonActivity().sendMessagesToHandler(
                        CommonActivity.HANDLER_MSG_UPDATE_LAST_MEASURE_TIME, null, timeFromLast
                        );
                } else {
                    c.add(Calendar.MINUTE, 1);
                    nextMin = c.getTimeInMillis();
                    getCommonActivity().sendMessagesToHandler(
                        CommonActivity.HANDLER_MSG_UPDATE_LAST_MEASURE_TIME, null,
                        Math.max(0L, nextMin - now)
                        );
                }
            }
        }
    }

    protected abstract String getLastTimeString(Context ctx, long lastTime);
    /**
     * Builds a frame holding the time label and, when there is one, a tinted activity icon below
     * it, then starts the minute-tick chain for the label.
     */
    protected View createLastMeasureDetailView(
        Context ctx, Res res, long measurementId, long lastTime, int activityIdx, Typeface tf
        ) {
        // Screen size 1 gets 13 instead of 17 for the text and no top margin above the icon.
        boolean isSmallScreen = ScreenInfo.getSize() == 1;

        RelativeLayout frame = new RelativeLayout(ctx);
        // The frame's tag holds the measurement id, and onResume uses a non-null tag to decide
        // whether to refresh the time label.
        frame.setTag(measurementId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
            );
        params.addRule(Dir.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        TextView tv = new TextView(ctx);
        tv.setId(ID_LAST_DETAIL_TIME);
        tv.setLayoutParams(params);
        tv.setTextColor(COLOR_TEXT_DARK);
        tv.setGravity(Gravity.TOP);
        res.ts(tv, isSmallScreen ? 13 : 17);
        tv.setTypeface(tf);
        tv.setSingleLine(true);
        tv.setTag(lastTime);
        tv.setText(getLastTimeString(ctx, lastTime));
        frame.addView(tv);

        // An activityIdx of 0 or less, or an icon id of 0 from the subclass, leaves the frame with
        // the time label only.
        if(activityIdx > 0) {
            int iconId = getActivityIconId(activityIdx);
            if(iconId != 0) {
                params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                    );
                params.addRule(Dir.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.BELOW, ID_LAST_DETAIL_TIME);
                if(!isSmallScreen) {
                    params.topMargin = res.s(7);
                }

                ImageView iv = new ImageView(ctx);
                iv.setLayoutParams(params);
                // The resource must be a BitmapDrawable; any other drawable type throws
                // ClassCastException here.
                Bitmap bitmap = ((BitmapDrawable)res.getDrawable(iconId)).getBitmap();
                Drawable bd = res.createBitmapDrawable(bitmap);
                // SRC_IN keeps the icon's shape but paints it in the text colour, so it matches
                // the label.
                bd.setColorFilter(COLOR_TEXT_DARK, PorterDuff.Mode.SRC_IN);
                iv.setImageDrawable(bd);

                frame.addView(iv);
            }
        }

        scheduleLastMeasurementTimeUpdate(lastTime);

        return(frame);
    }

    protected abstract int getActivityIconId(int activityIdx);

    // **************************************************************************** //

    protected abstract void loadLayoutOptions(int w, int h);
    protected abstract boolean areLayoutOptionsLoaded();
    protected abstract void onChangedSize(int w, int h);

    @Override
    protected void onSizeChanged(final int w, final int h, int ow, int oh) {
        // Zero sizes and repeats of the last size are ignored, so layout work runs only on a real
        // change.
        if(w > 0 && h > 0) {
            if (w != viewWidth || h != viewHeight) {
                viewWidth = w;
                viewHeight = h;

                loadLayoutOptions(w, h);

                if(areLayoutOptionsLoaded()) {
                    // build only if the size did not change again before the post ran
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (viewWidth == w && viewHeight == h) {
                                buildLayout();
                            }
                        }
                    });
                } else {
                    // When the options are not loaded, the subclass handles the new size in
                    // onChangedSize instead of a full rebuild.
                    onChangedSize(w, h);
                }
            }
        }
    }

    /**
     * Empty hooks, called with true around view animations; subclasses may override them.
     */
    protected void cacheLayoutComponents(boolean animation) {}

    protected void uncacheLayoutComponents(boolean animation) {}

    // **************************************************************************** //

    @Override
    public void onResume() {
        super.onResume();

        // The frame's tag, not the label's, is checked here. Posting defers the refresh until
        // after the resume pass.
        if(lastDetails != null && lastDetails.getTag() != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateLastMeasurementTime();
                }
            });
        }
    }

    @Override
    public void onPause() {

        // Measuring is cancelled before the sensors are released, and the handler's
        // HANDLER_MSG_UPDATE_LAST_MEASURE_TIME ticks are cleared so nothing fires while paused.
        if(isMeasuring) {
            stopMeasure(true, false);
        }

        stopCameraSensor();
        if(hwSensor != null) {
            hwSensor.stop();
            hwSensor = null;
        }

        // onBtnStart refuses to start while the drawer is still searching, so this also keeps a
        // stale search from blocking the next start.
        pulseDrawer.stopSearchingForNewStopTime();

        getCommonActivity().removeMessagesFromHandler(CommonActivity.HANDLER_MSG_UPDATE_LAST_MEASURE_TIME);

        // The superclass pause runs only after all sensors and pending ticks are stopped.
        super.onPause();
    }

    @Override
    public boolean onHNMessage(Message msg, int what) {
        // HANDLER_MSG_UPDATE_LAST_MEASURE_TIME is the minute tick for the details label.
        // HANDLER_MSG_SET_CAMERA_PERMISSION and HANDLER_MSG_SET_BODY_PERMISSION carry the camera
        // and body-sensor permission results as Boolean in msg.obj. Anything else goes to the
        // hardware sensor if one is running.
        if(msg.what == CommonActivity.HANDLER_MSG_UPDATE_LAST_MEASURE_TIME) {
            updateLastMeasurementTime();
            return(true);
        } else if(msg.what == CommonActivity.HANDLER_MSG_SET_CAMERA_PERMISSION) {
            // msg.obj must be a non-null Boolean or unboxing throws. The permission cases fall
            // through and return false.
            hasCameraPermission = (Boolean)msg.obj;
            onPermissionResponse();
        } else if(msg.what == CommonActivity.HANDLER_MSG_SET_BODY_PERMISSION) {
            hasBodyPermission = (Boolean)msg.obj;
            onPermissionResponse();
        } else if(hwSensor != null) {
            // Lets the hardware sensor receive the timers it queued through
            // onSensorMessageToHandler.
            return(hwSensor.onHNMessage(msg, what));
        }

        return(false);
    }

    /**
     * Empty hook called after either permission result arrives; subclasses may override it.
     */
    protected void onPermissionResponse() {

    }

    // **************************************************************************** //

    @Override
    public void onBeforeAnimation() {
        super.onBeforeAnimation();

        // The view must be visible before animating, since it may have been left GONE by an
        // earlier onAfterAnimation(true).
        if(getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        cacheLayoutComponents(true);
    }

    @Override
    public void onAfterAnimation(boolean state) {
        uncacheLayoutComponents(true);
        // A true state hides the view once the animation is done; caching is undone first in
        // either case.
        if(state) {
            setVisibility(View.GONE);
        }
        super.onAfterAnimation(state);
    }

    // **************************************************************************** //

    public void showStartBtnAfterSave() {
        btnStart.setVisibility(View.VISIBLE);

        // Grows the button from 20% to full size over 250 ms.
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0.2f, 1.0f);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0.2f, 1.0f);
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(btnStart, pvhX, pvhY);
        oa.setInterpolator(new DecelerateInterpolator());
        oa.setDuration(250);
        oa.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Android's Animator also calls onAnimationEnd after a cancel, so this hook runs
                // on both completion and cancellation.
                onAfterStartBtnShowAfterSave();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // The full scale is restored on the next frame, so a cancelled animation never
                // leaves the button shrunk.
                post(new Runnable() {
                    @Override
                    public void run() {
                        btnStart.setScaleX(1.0f);
                        btnStart.setScaleY(1.0f);
                    }
                });
            }
        });
        oa.start();
    }

    protected abstract void onAfterStartBtnShowAfterSave();

    // **************************************************************************** //

    protected abstract int getOnStartCameraId();
    protected abstract boolean getOnStartCanAutoStop();

    protected abstract boolean isFlashEnabled(int cameraId);

    protected abstract void showMeasurementInterface();
    protected abstract void playBeat();

    @Override
    public void onStartCamera() {
        getCommonActivity().setCameraOn();
    }

    @Override
    public void onSensorTick() {
        if(isMeasuring) {
            // Each beat is stamped with wall-clock time for the drawer and sounded through
            // playBeat.
            pulseDrawer.onPulse(System.currentTimeMillis());
            playBeat();
        }
    }

    @Override
    public void onSensorUpdate(int bpm, int totalFrames, int totalPeaks, float accuracy, boolean isAccurate) {
        if(isMeasuring) {
            lastBPM = bpm;
            // lastBPM is saved here as well, because onBtnStop decides on the save popup from it.
            tvBPM.setText(String.valueOf(bpm));
            this.accuracy.setAccuracy(accuracy, isAccurate);
        }
    }

    @Override
    public void onSensorMessageToHandler(int command, long time) {
        // Sensor timers run through the activity's handler; when due, they return via onHNMessage
        // to hwSensor.
        getCommonActivity().sendMessagesToHandler(command, null, time);
    }

    @Override
    public void onSensorRemoveMessage(int command) {
        getCommonActivity().removeMessagesFromHandler(command);
    }

    @Override
    public void onSensorAutoStop() {
        if(isMeasuring) {
            // An auto-stop takes the same path as a user stop, then puts the button back to its
            // stopped state.
            onBtnStop();
            btnStart.forceButtonState(false);
        }
    }

    @Override
    public void onSensorError() {
        // Unlike the other callbacks, an error cancels regardless of isMeasuring.
        stopMeasure(true, false);
    }

    // **************************************************************************** //

    private boolean hasCameraPermission;
    private boolean isCameraPermissionExplained;

    private boolean hasBodyPermission;
    private boolean isBodyPermissionExplained;

    @Override
    public void onBtnStart() {
        // Starting requires a live view, no save animation, no layout freeze in the activity and
        // no drawer stop-time search; otherwise the button is reset.
        if(isLive() && !isSaveAnimation && !getCommonActivity().freezeUntilLayout() &&
            !pulseDrawer.isSearchingForStopTime()) {

            boolean canAutoStop = getOnStartCanAutoStop();

            boolean isPulseRead;
            int camId = getOnStartCameraId();
            boolean hasFlash = isFlashEnabled(camId);

            // A camera id of 0 or more selects the camera sensor; a negative id selects the
            // hardware heart-rate sensor.
            if(camId >= 0) {
                // On API 23 and later this may only ask for permission, so hasCameraPermission can
                // stay false here. The measurement then does not start, and the result arrives
                // later as a HANDLER_MSG_SET_CAMERA_PERMISSION message.
                checkCameraPermission();
                if(hasCameraPermission) {
                    sensor.setAutoStop(canAutoStop);
                    isPulseRead = sensor.start(getContext(), camId, hasFlash);
                    // This flag is set even if start returned false, so a later stopCameraSensor
                    // still calls sensor.stop.
                    hasStartedCamera = true;
                } else {
                    isPulseRead = false;
                }
            } else {
                checkBodyPermission();
                if(hasBodyPermission) {
                    int sensorId;
                    // From API 23 the platform heart-rate sensor is used; older versions take the
                    // id from the subclass.
                    if(EnvInfo.getOSVersion() >= 23) {
                        sensorId = Sensor.TYPE_HEART_RATE;
                    } else {
                        sensorId = getOnStartSensorId();
                    }

                    // Passing this as the callback routes the sensor's ticks, updates, timers,
                    // auto-stop and errors back into this view.
                    hwSensor = new HardwareSensor(getContext(), this, sensorId);
                    hwSensor.setAutoStop(canAutoStop);
                    isPulseRead = hwSensor.start();
                } else {
                    isPulseRead = false;
                }
            }
            if(isPulseRead) {
                isMeasuring = true;
                getCommonActivity().hideMsgInfo(true, true);
                showMeasurementInterface();
                pulseDrawer.startPulseDetection();
                tvBPM.setText(String.valueOf(0));
                accuracy.setAccuracy(0, false);
                lastBPM = 0;

                // Only the hardware path animates the accuracy indicator; stopMeasure stops that
                // animation.
                if(camId < 0) {
                    accuracy.startAnimation();
                }

                // Keep-screen-on lasts for the measurement and is cleared in stopMeasure.
                getCommonActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                // On failure only the hardware sensor is released here; a camera start that failed
                // is left to stopCameraSensor.
                btnStart.forceButtonState(false);
                if(hwSensor != null) {
                    hwSensor.stop();
                    hwSensor = null;
                }
            }
        } else {
            btnStart.forceButtonState(false);
        }
    }

    private void checkCameraPermission() {
        // When CommonActivity.isMarsh() is false, the permission is treated as granted without any
        // runtime check.
        if(CommonActivity.isMarsh()) {
            hasCameraPermission = getContext().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if(!hasCameraPermission) {
                // The rationale dialog is shown at most once per view instance. After it is
                // dismissed, the check runs again and goes straight to the system request, using
                // CAMERA_PERMISSION_REQUEST_CODE.
                if(getActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !isCameraPermissionExplained) {
                    explainCameraPermission();
                } else {
                    // The request's result is not returned here; it comes back later as a handler
                    // message.
                    getActivity().requestPermissions(new String[] {Manifest.permission.CAMERA}, CommonActivity.CAMERA_PERMISSION_REQUEST_CODE);
                }
            }
        } else {
            hasCameraPermission = true;
        }
    }

    private void checkBodyPermission() {
        String perm = getHeartRatePermission();
        if(CommonActivity.isMarsh()) {
            hasBodyPermission = getContext().checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
            if(!hasBodyPermission) {
                // Same flow as for the camera, using BODY_PERMISSION_REQUEST_CODE.
                if(getActivity().shouldShowRequestPermissionRationale(perm) && !isBodyPermissionExplained) {
                    explainBodyPermission();
                } else {
                    getActivity().requestPermissions(new String[] {perm}, CommonActivity.BODY_PERMISSION_REQUEST_CODE);
                }
            }
        } else {
            hasBodyPermission = true;
        }
    }

    /**
     * Static so other classes can use the same permission string as the checks here.
     */
    public static String getHeartRatePermission() {
        return(Manifest.permission.BODY_SENSORS);
    }

    /**
     * Tapping OK dismisses the dialog, so both paths end in onDismiss. The flag is set first, so
     * the check that runs next skips the rationale and goes to the system request.
     */
    private void explainBodyPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getBodyExplanationTitle());
        builder.setMessage(getBodyExplanationMessage());
        builder.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isBodyPermissionExplained = true;
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isBodyPermissionExplained = true;
                checkBodyPermission();
            }
        });

        builder.create().show();
    }

    /**
     * Same flow as explainBodyPermission, for the camera permission.
     */
    private void explainCameraPermission() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getCameraExplanationTitle());
        builder.setMessage(getCameraExplanationMessage());
        builder.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isCameraPermissionExplained = true;
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isCameraPermissionExplained = true;
                checkCameraPermission();
            }
        });

        builder.create().show();
    }

    protected abstract int getOnStartSensorId();

    /**
     * These default to empty strings; subclasses override them to give the rationale dialogs text.
     */
    protected String getCameraExplanationTitle() {
        return("");
    }

    protected String getCameraExplanationMessage() {
        return("");
    }

    protected String getBodyExplanationTitle() {
        return("");
    }

    protected String getBodyExplanationMessage() {
        return("");
    }

    /**
     * Casts the context to CommonActivity; a view created with any other context throws
     * ClassCastException here.
     */
    private CommonActivity getActivity() {
        return((CommonActivity)getContext());
    }

    // **************************************************************************** //

    @Override
    public void onBtnStop() {
        // With no positive BPM, the measurement ends without a save offer and the camera is
        // stopped. Otherwise, the stop is non-cancelling and passes this as the drawer callback,
        // and the camera is not stopped here.
        boolean showPopup = lastBPM > 0;
        boolean isFullStop = stopMeasure(false, showPopup);
        if(showPopup) {
            lastDate = System.currentTimeMillis();
            // When the drawer reports a full stop, the save view opens at once; otherwise it opens
            // from onFullPulseDraw once the drawer finishes.
            if(isFullStop) {
                showSaveMeasurementView(true);
            }
        } else {
            stopCameraSensor();
        }
    }

    protected void stopCameraSensor() {
        if(sensor != null && hasStartedCamera) {
            sensor.stop();
            hasStartedCamera = false;
        }
    }

    // **************************************************************************** //

    @Override
    public void onFullPulseDraw() {
        showSaveMeasurementView(true);
    }

    /**
     * Cancels only a running measurement, so it does nothing when idle.
     */
    public void forceStopMeasure() {
        if(isMeasuring) {
            stopMeasure(true, false);
        }
    }

    /**
     * cancel stops the camera, discards the drawer's pulse and resets the button; sync passes this
     * as the drawer's completion callback. The return value is the drawer's full-stop result,
     * which onBtnStop uses to decide whether to show the save view now.
     */
    protected boolean stopMeasure(boolean cancel, boolean sync) {
        boolean isFullStop;

        // The hardware sensor is always released, but the camera only on cancel, so a non-cancel
        // stop can leave the camera running until stopCameraSensor.
        if(hwSensor != null) {
            hwSensor.stop();
            hwSensor = null;
        }

        if(cancel) {
            stopCameraSensor();
        }

        accuracy.stopAnimation();

        isFullStop = pulseDrawer.stopPulseDetection(cancel, sync ? this : null);
        if(cancel) {
            btnStart.forceButtonState(false);
        }
        getCommonActivity().hideMsgInfo(true);

        getCommonActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Cleared last, so callbacks arriving during teardown are still treated as measuring.
        isMeasuring = false;

        return(isFullStop);
    }

    protected abstract void showSaveMeasurementView(boolean sync);

    // **************************************************************************** //

    protected void createSaveMeasurementView(int saveHeight) {
        // Any earlier panel is released first, so at most one save panel is attached.
        removeSaveMeasurementView();

        RelativeLayout.LayoutParams param;

        param = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            saveHeight
            );
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        saveView = new SaveMeasurementView(getContext(), getRes(), this);

        // On API 31 and later, the bottom margin is the larger of the navigation-bar inset,
        // ignoring visibility, and the cutout's safe bottom inset; for example, 48 and 0 give 48.
        // On older versions, or without insets, the margin stays 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Window window = getActivity().getWindow();
            if(window != null) {
                WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
                if(windowInsets != null) {
                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                    Insets bottomInsetWithoutVisibility = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars());
                    if(displayCutout != null) {
                        param.bottomMargin = Math.max(
                            bottomInsetWithoutVisibility.bottom,
                            displayCutout.getSafeInsetBottom()
                        );
                    } else {
                        param.bottomMargin = bottomInsetWithoutVisibility.bottom;
                    }
                }
            }
        }

        saveView.setLayoutParams(param);
        addView(saveView);
    }

    protected void removeSaveMeasurementView() {
        if(saveView != null) {
            // release runs before detaching the panel and dropping the reference.
            saveView.release();
            removeView(saveView);
            saveView = null;
        }
    }

    // **************************************************************************** //

    protected int getBPMColor() {
        return(COLOR_TEXT_DARK);
    }

    // **************************************************************************** //

    @Override
    public void onCancelMeasurement() {
        // Called back by SaveMeasurementView; it reopens the save view through the subclass with
        // sync set to false.
        showSaveMeasurementView(false);
    }

    // **************************************************************************** //

}
