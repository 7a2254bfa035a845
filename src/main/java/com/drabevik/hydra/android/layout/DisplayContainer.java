/*
 * Renders the device's simulated LCD screen with a column of three LEDs beside it, in a horizontal
 * LinearLayout. The screen is a RelativeLayout sized to the screen image. Over it sit a top strip
 * (small bpm text, date and time, battery sprite), a large bpm number with its label, an accuracy
 * sprite, and a fun-facts viewer that starts hidden. Callers feed it state through updateDisplay,
 * setBatteryLevel, setLEDState, setInfoMode, setDisplayEnabled and onTimeChanged. lastBpmValue is
 * the shared state that keeps the large and small bpm texts consistent across mode switches. A
 * Handler loop cycles the battery sprite while charging.
 */
package com.drabevik.hydra.android.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.ViewMain;
import com.drabevik.hydra.android.misc.FunFactsViewer;
import com.drabevik.hydra.android.misc.SpriteImage;

import java.text.DateFormat;
import java.util.Date;

public class DisplayContainer extends LinearLayout {
    /**
     * Selectors accepted by setLEDState. LED1 is also reused as the view id of the LED image
     * inside every LED line.
     */
    public static final int LED1 = 1;
    public static final int LED2 = 2;
    public static final int LED3 = 3;
    
    /**
     * These ids only need to be unique within this view hierarchy; they anchor the RelativeLayout
     * rules BELOW, RIGHT_OF and LEFT_OF.
     */
    private static final int DISPLAY_CONTAINER_ID     = 31;
    private static final int TOP_CONTAINER_ID         = 34;
    private static final int LED_VIEW_ID              = 32;
    private static final int BATTERY_ID               = 33;
    private static final int BPM_VALUE_ID             = 35;
    /**
     * Sizes in dp, multiplied by density and truncated to pixels where used.
     */
    private static final int DISPLAY_MARGIN           = 17;
    private static final int LED_CONTAINER_MARGIN     =  8;
    private static final int LED_CONTAINER_HEIGHT     = 20;
    private static final int LED_MARGIN               = 12;
    private static final int LED_LABEL_MARGIN         =  9;
    /**
     * Milliseconds between charging-animation frames.
     */
    private static final int BATTERY_ANIMATION_PERIOD = 800;
    
    private float density;
    private Typeface dsFont;
    private TextView dateTime;
    private TextView smallBpmValue;
    private TextView bpmValue;
    private TextView bpmLabel;
    private String    bpmLabelText;
    private SpriteImage battery;
    private SpriteImage accuracy;
    private RelativeLayout led1, led2, led3;
    private FunFactsViewer funFacts;
    /**
     * Text of the most recent accepted bpm reading. It is kept so that switching between the large
     * and small displays shows the same number, and it is reset to "0" when the display is
     * cleared.
     */
    private String lastBpmValue = "0";
    /**
     * Used to restore the battery frame when charging stops. It stays 0 until a real level
     * arrives, which maps to the lowest-level frame 3.
     */
    private int lastBatteryLevel = 0;
    /**
     * A value of 0 means no reading has been accepted yet, so the first updateDisplay call always
     * passes the throttle.
     */
    private long lastDisplayUpdate = 0;
    private boolean inChargingAnimation;
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * this view. Each message moves the battery one frame back and schedules the next message only
     * while inChargingAnimation is set. Clearing the flag therefore ends the loop at the following
     * tick.
     */
    private Handler batteryAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (inChargingAnimation) {
                int currentFrame = battery.getCurrentFrame();
                // Wraps around: from frame 0 the value becomes -1 and is replaced by the last
                // frame. Because getBatteryFrame gives lower frames to higher levels, stepping
                // down moves toward the fuller images.
                if (--currentFrame < 0)
                    currentFrame = battery.getTotalFrames() - 1;
                battery.setFrame(currentFrame);
                
                batteryAnimationHandler.sendEmptyMessageDelayed(0, BATTERY_ANIMATION_PERIOD);
            }
        }
    };
    /**
     * Assigned in initDateTimeLayout; updateDateTime checks it for null before formatting.
     */
    private DateFormat dateTimeFormat;
    
    public DisplayContainer(Context context, float density, ViewMain viewMain) {
        super(context);
        
        this.density = density;
        
        setOrientation(LinearLayout.HORIZONTAL);
        
        // One typeface instance is shared by the bpm texts and the fun-facts viewer.
        dsFont = Typeface.createFromAsset(context.getAssets(), "fonts/dsdig.ttf");
        
        ImageView screenView = new ImageView(context);
        screenView.setImageResource(R.drawable.screen);
        
        RelativeLayout displayContainer = new RelativeLayout(context);
        {
            // The screen container is given the screen drawable's intrinsic pixel size, so the
            // overlaid views line up with the image rather than stretching it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenView.getDrawable().getIntrinsicWidth(), screenView.getDrawable().getIntrinsicHeight());
            displayContainer.setLayoutParams(params);
            displayContainer.setId(DISPLAY_CONTAINER_ID);
            addView(displayContainer);
            displayContainer.addView(screenView);
        }

        RelativeLayout topContainer = new RelativeLayout(context);
        {
            // The top strip is 18dp tall, inset 18dp on both sides and 12dp from the top.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (18*density));
            int margin = (int) (12 * density);
            int margin_h = (int) (18 * density);
            {
                params.setMargins(margin_h, margin, margin_h, 0);
            }
            topContainer.setLayoutParams(params);
            topContainer.setId(TOP_CONTAINER_ID);
            displayContainer.addView(topContainer);
        }

        // These three helpers add their views to the top strip and fill the smallBpmValue, battery
        // and dateTime fields. They must run before setDisplayEnabled and setBatteryLevel touch
        // those fields.
        initSmallBpmValue(topContainer);

        initBatteryLayout(topContainer);
        
        initDateTimeLayout(topContainer);

        bpmValue = new TextView(context);
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The number sits 20dp from the left and DISPLAY_MARGIN (17dp) above the bottom;
                // at density 2 these are 40 px and 34 px.
                params.setMargins((int) (20*density), 0, 0, (int) (DISPLAY_MARGIN*density));
            }
            bpmValue.setId(BPM_VALUE_ID);
            bpmValue.setLayoutParams(params);
            bpmValue.setTypeface(dsFont);
            bpmValue.setGravity(Gravity.BOTTOM);
            // Text sizes are given in dip, so they scale with density but not with the user's
            // font-size setting.
            bpmValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 46);
            displayContainer.addView(bpmValue);
        }

        bpmLabel = new TextView(context);
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // Anchoring to BPM_VALUE_ID keeps the label directly after the digits as the
                // number's width changes.
                params.addRule(RelativeLayout.RIGHT_OF, BPM_VALUE_ID);
                params.setMargins(0, 0, 0, (int) (21*density));
            }
            bpmLabel.setLayoutParams(params);
            bpmLabel.setTypeface(dsFont);
            bpmLabel.setGravity(Gravity.BOTTOM);
            bpmLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
            bpmLabel.setText(R.string.bpm);
            displayContainer.addView(bpmLabel);
            // The label string is cached so setSmallBpmValue can append it to the number.
            bpmLabelText = getContext().getString(R.string.bpm);
        }
        
        // The accuracy sprite starts at frame 0 until updateDisplay picks a frame from the
        // reading.
        accuracy = new SpriteImage(context, R.drawable.accuracy, 2, 7);
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.setMargins(0, 0, (int) (20*density), (int) (24*density));
            }
            accuracy.setLayoutParams(params);
            accuracy.setFrame(0);
            displayContainer.addView(accuracy);
        }

        // The LED column is the second child of this horizontal layout, to the right of the
        // screen, and is centered vertically.
        LinearLayout ledContainer = new LinearLayout(context);
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            {
                params.setMargins((int) (17*density), 0, 0, 0);
                params.gravity = Gravity.CENTER_VERTICAL;
            }
            ledContainer.setLayoutParams(params);
            ledContainer.setOrientation(LinearLayout.VERTICAL);
            addView(ledContainer);
        }
        
        // Only the first line is created with first = true, so it alone has no top margin.
        led1 = getLEDLine(R.drawable.label_led_power, true);
        {
            ledContainer.addView(led1);
        }

        led2 = getLEDLine(R.drawable.label_led_sound, false);
        {
            ledContainer.addView(led2);
        }

        led3 = getLEDLine(R.drawable.label_led_info, false);
        {
            ledContainer.addView(led3);
        }

        funFacts = new FunFactsViewer(context, dsFont, density);
        {
            // The viewer's height is the screen image's height minus the top strip's height, and
            // it is placed below the strip.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenView.getDrawable().getIntrinsicWidth(), screenView.getDrawable().getIntrinsicHeight() - topContainer.getLayoutParams().height);
            {
                params.addRule(RelativeLayout.BELOW, TOP_CONTAINER_ID);
            }
            funFacts.setLayoutParams(params);
            funFacts.setVisibility(View.GONE);
            displayContainer.addView(funFacts);
        }

        // This must come last because it writes to bpmValue, bpmLabel and smallBpmValue. The
        // display starts dimmed and showing "0".
        setDisplayEnabled(false, true);
    }

    /**
     * Switches between the large bpm readout and info mode. Info mode hides the large number, its
     * label and the accuracy sprite, shows the small number in the top strip, and resumes the fun
     * facts. LED3 mirrors the mode.
     */
    public void setInfoMode(boolean state) {
        setLEDState(LED3, state);
        if (state) {
            accuracy.setVisibility(View.GONE);
            bpmValue.setVisibility(View.GONE);
            bpmLabel.setVisibility(View.GONE);
            smallBpmValue.setVisibility(View.VISIBLE);
            funFacts.resume();
            // updateDisplay writes only to the text that is visible, so the newly shown text is
            // refreshed from lastBpmValue here.
            setSmallBpmValue(lastBpmValue);
        } else {
            funFacts.pause();
            smallBpmValue.setVisibility(View.GONE);
            accuracy.setVisibility(View.VISIBLE);
            bpmValue.setVisibility(View.VISIBLE);
            bpmLabel.setVisibility(View.VISIBLE);
            // This applies to the large number as well, for the same reason.
            bpmValue.setText(lastBpmValue);
        }
    }

    /**
     * Enabled draws the texts in solid black. Disabled draws them in a faint black. clearValue
     * additionally resets the stored reading to "0" in both texts.
     */
    public void setDisplayEnabled(boolean state, boolean clearValue) {
        if (state) {
            bpmValue.setTextColor(Color.BLACK);
            bpmLabel.setTextColor(Color.BLACK);
            smallBpmValue.setTextColor(Color.BLACK);
        } else {
            // Black with only the alpha byte set: 0x27 << 24 = 0x27000000, which is alpha 39 of
            // 255, about 15% opacity.
            int color = 0x27 << 24;
            bpmValue.setTextColor(color);
            bpmLabel.setTextColor(color);
            smallBpmValue.setTextColor(color);
        }
        if (clearValue) {
            lastBpmValue = "0";
            bpmValue.setText(lastBpmValue);
            setSmallBpmValue(lastBpmValue);
        }
    }
    
    /**
     * Only bpm and acc change what is shown. Readings are throttled to at most one per second, and
     * rejected calls change nothing, including the accuracy sprite.
     */
    public void updateDisplay(int bpm, int totalFrames, int totalPeaks, float acc) {
        long currentTime = System.currentTimeMillis();
        // For example, after a reading is accepted at t=5000, calls at 5800 and at exactly 6000
        // are dropped because the comparison is strict, and a call at 6001 is accepted.
        if (lastDisplayUpdate == 0 || (lastDisplayUpdate + 1000) < currentTime) {
            lastDisplayUpdate = currentTime;
            lastBpmValue = bpm + "";
            // The reading goes to whichever bpm text the current mode shows.
            if (bpmValue.getVisibility() == View.VISIBLE)
                bpmValue.setText(lastBpmValue);
            else
                setSmallBpmValue(lastBpmValue);
            
            // The value of acc from 0 to 1 maps linearly onto the frames and is rounded; with 14
            // frames, acc 0.5 gives round(13 × 0.5) = round(6.5) = 7.
            int accuracyFrame = Math.round((accuracy.getTotalFrames() - 1) * acc);
            this.accuracy.setFrame(accuracyFrame);
        }
    }

    /**
     * Any led value other than LED1, LED2 or LED3 returns without changing anything.
     */
    public void setLEDState(int led, boolean state) {
        RelativeLayout ledContainer;
        switch (led) {
            case LED1:
                ledContainer = led1;
                break;
            case LED2:
                ledContainer = led2;
                break;
            case LED3:
                ledContainer = led3;
                break;
            default:
                return;
        }
        // the LED image ends up with id LED1 in every line, see getLEDLine
        ImageView ledView = (ImageView) ledContainer.findViewById(LED1);
        if (state)
            ledView.setImageResource(R.drawable.led_on);
        else
            ledView.setImageResource(R.drawable.led_off);
    }

    /**
     * Maps a level to a sprite frame where lower frames mean more charge: 0–25 gives 3, 26–50
     * gives 2, 51–75 gives 1, and above 75 gives 0. Negative levels also give 3.
     */
    private int getBatteryFrame(int level) {
        if (level <= 25)
            return 3;
        if (level <= 50)
            return 2;
        if (level <= 75)
            return 1;
        return 0;
    }
    
    /**
     * Builds one LED line: a 20dp-tall backdrop holding an LED image and, if label is non-zero, a
     * label image to its right. Lines after the first are spaced 8dp apart.
     */
    private RelativeLayout getLEDLine(int label, boolean first) {
        Context context = getContext();
        RelativeLayout layout = new RelativeLayout(context);
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (LED_CONTAINER_HEIGHT*density));
            {
                if (!first)
                    params.setMargins(0, (int) (LED_CONTAINER_MARGIN*density), 0, 0);
            }
            layout.setLayoutParams(params);
            layout.setBackgroundResource(R.drawable.led_backdrop);
            layout.setPadding(0, 0, 0, 0);
        }
        
        ImageView led = new ImageView(context);
        led.setId(LED_VIEW_ID);
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins((int) (LED_MARGIN*density), 0, 0, 0);
            }
            led.setLayoutParams(params);
            // The second setId replaces LED_VIEW_ID. This is what lets the label's RIGHT_OF LED1
            // rule and setLEDState's findViewById(LED1) find this image.
            led.setId(LED1);
            layout.addView(led);
        }

        // Resource ids are positive, so a label of 0 means a line without a label image.
        if (label > 0) {
            ImageView labelView = new ImageView(context);
            {
                labelView.setImageResource(label);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                {
                    params.addRule(RelativeLayout.RIGHT_OF, LED1);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.setMargins((int) (LED_LABEL_MARGIN*density), 0, 0, 0);
                }
                labelView.setLayoutParams(params);
                layout.addView(labelView);
            }
        }
        return layout;
    }
    
    /**
     * The small bpm text sits at the left of the top strip, hidden until info mode shows it. Its
     * look comes from the SmallBpmLabel style.
     */
    private void initSmallBpmValue(RelativeLayout topContainer) {
        smallBpmValue = new TextView(getContext());
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            smallBpmValue.setLayoutParams(params);
            smallBpmValue.setTextAppearance(getContext(), R.style.SmallBpmLabel);
            smallBpmValue.setVisibility(View.GONE);
            topContainer.addView(smallBpmValue);
        }
    }

    /**
     * For example, "72" becomes "72 " followed by the cached bpm label string.
     */
    private void setSmallBpmValue(String value) {
        smallBpmValue.setText(value + " " + bpmLabelText);
    }

    private void initBatteryLayout(RelativeLayout topContainer) {
        // The sprite starts at frame 0, the fullest image in getBatteryFrame's mapping, until a
        // real level arrives.
        battery = new SpriteImage(getContext(), R.drawable.battery, 2, 4);
        {
            battery.setId(BATTERY_ID);
            battery.setFrame(0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            battery.setLayoutParams(params);
            topContainer.addView(battery);
        }
    }
    
    /**
     * The date and time text sits just left of the battery with a 5dp gap and is right-aligned. It
     * stays empty until onTimeChanged is first called.
     */
    private void initDateTimeLayout(RelativeLayout topContainer) {
        this.dateTime = new TextView(getContext());
        {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.LEFT_OF, BATTERY_ID);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.setMargins(0, 0, (int) (5f*density), 0);
            }
            dateTime.setLayoutParams(params);
            dateTime.setGravity(Gravity.RIGHT);
            dateTime.setTextAppearance(getContext(), R.style.DateTimeLabel);
            topContainer.addView(dateTime);

            // Uses the short date and short time styles of the default locale.
            dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        }
    }
    
    /**
     * A level of -1 carries only a charging-state change: it starts the animation loop if it is
     * not already running, or stops the loop and redraws the stored level. Any other level is
     * always stored, but it is drawn only while not charging, so it does not fight the animation.
     */
    public void setBatteryLevel(int level, boolean isCharging) {
        if (level == -1) {
            if (isCharging) {
                if (!inChargingAnimation) {
                    inChargingAnimation = true;
                    // A tick still pending from a loop that was just stopped is dropped, so only
                    // one loop runs.
                    batteryAnimationHandler.removeMessages(0);
                    batteryAnimationHandler.sendEmptyMessageDelayed(0, BATTERY_ANIMATION_PERIOD);
                }
            } else if (inChargingAnimation) {
                inChargingAnimation = false;
                // Without this the sprite would keep whatever frame the animation stopped on.
                battery.setFrame(getBatteryFrame(lastBatteryLevel));
            }
        } else {
            if (!inChargingAnimation)
                battery.setFrame(getBatteryFrame(level));
            lastBatteryLevel = level;
        }
    }
    
    private void updateDateTime(Date time) {
        // The null check skips formatting if the formatter has not been created.
        if (dateTimeFormat != null)
            dateTime.setText(dateTimeFormat.format(time));
    }

    /**
     * Refreshes the date and time text with the current time; callers invoke it whenever the shown
     * time should change.
     */
    public void onTimeChanged() {
        updateDateTime(new Date());
    }
}
