/*
 * Builds the device's control panel: a RelativeLayout with a background drawable and three
 * vertical columns of buttons. The left column holds the large power button with an image label
 * under it. The middle column holds the profile and help buttons, and the right column holds the
 * info and history buttons; each of these two columns ends with a placeholder image. Every button
 * gets the same click listener from the constructor and a distinct id, so the listener can tell
 * which one was pressed from the view's id. The helper getButtonLine adds the vertical spacing
 * between rows.
 */
package com.drabevik.hydra.android.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.misc.DeviceButton;

public class ButtonsContainer extends RelativeLayout {
    /**
     * These ids are the only thing that tells the buttons apart inside the shared listener, so
     * every value must stay distinct.
     */
    public static final int BUT_POWER_ID   = 23, BUT_PROFILE_ID = 27;
    public static final int BUT_INFO_ID    = 24, BUT_HISTORY_ID = 29;
    public static final int BUT_HELP_ID    = 25;
    /**
     * Passed to setSize as both width and height of the four smaller buttons; the power button
     * uses the larger private BUT_POWER_SIZE instead.
     */
    public static final int BUT_OTHER_SIZE = 32;
    
    private static final int BUT_POWER_SIZE = 55;
    
    /**
     * Read by getButtonLine for row spacing, so it is assigned before the first getButtonLine
     * call.
     */
    private float density;
    
    public ButtonsContainer(Context context, OnClickListener callback, float density) {
        super(context);
        
        this.density = density;
        
        setBackgroundResource(R.drawable.container);
        
        LinearLayout layout = new LinearLayout(context);
        {
            layout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                // Margins are dp values scaled to pixels and truncated by the int cast; for
                // example, at density 1.5 the left margin becomes (int) 22.5 = 22 px.
                params.setMargins((int) (15*density), (int) (5*density), 0, 0);
            }
            layout.setLayoutParams(params);
            addView(layout); 
        }
        
        DeviceButton powerButton = new DeviceButton(context, density, 0, R.drawable.symbol_power_normal, 0, R.raw.click_down, R.raw.click_up);
        {
            powerButton.setSize(BUT_POWER_SIZE, BUT_POWER_SIZE);
            powerButton.setId(BUT_POWER_ID);
            powerButton.setOnClickListener(callback);
            layout.addView(powerButton);
        }
        
        ImageView label = new ImageView(context);
        {
            label.setImageResource(R.drawable.label_start);
            label.setPadding(0, (int) (8*density), 0, 0);
            layout.addView(label);
        }
        
        // Reusing the variable switches the target column: every addView after this goes into the
        // horizontally centered middle column until the reassignment further down.
        layout = new LinearLayout(context);
        {
            layout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            layout.setLayoutParams(params);
            addView(layout);
        }

        DeviceButton profileButton = new DeviceButton(context, density, R.drawable.label_profile, R.drawable.symbol_profile, 0, R.raw.click_down, R.raw.click_up);
        {
            profileButton.setSize(BUT_OTHER_SIZE, BUT_OTHER_SIZE);
            profileButton.setId(BUT_PROFILE_ID);
            profileButton.setOnClickListener(callback);
            layout.addView(getButtonLine(profileButton, true));
        }
        
        DeviceButton helpButton = new DeviceButton(context, density, R.drawable.label_help, R.drawable.symbol_help_normal, 0, R.raw.click_down, R.raw.click_up);
        {
            helpButton.setSize(BUT_OTHER_SIZE, BUT_OTHER_SIZE);
            helpButton.setId(BUT_HELP_ID);
            helpButton.setOnClickListener(callback);
            layout.addView(getButtonLine(helpButton, false));
        }

        // The placeholder takes a third row, so the middle column has three rows like the right
        // column.
        label = new ImageView(context);
        {
            label.setImageResource(R.drawable.button_placeholder);
            layout.addView(getButtonLine(label, false));
        }

        // Right-hand column, pinned to the parent's right edge with an 8dp gap.
        layout = new LinearLayout(context);
        {
            layout.setOrientation(LinearLayout.VERTICAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            {
                params.setMargins(0, 0, (int) (8*density), 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            layout.setLayoutParams(params);
            addView(layout);
        }
        
        DeviceButton infoButton = new DeviceButton(context, density, R.drawable.label_info, R.drawable.symbol_info_normal, 0, R.raw.click_down, R.raw.click_up);
        {
            infoButton.setSize(BUT_OTHER_SIZE, BUT_OTHER_SIZE);
            infoButton.setId(BUT_INFO_ID);
            infoButton.setOnClickListener(callback);
            layout.addView(getButtonLine(infoButton, true));
        }
        
        DeviceButton historyButton = new DeviceButton(context, density, R.drawable.label_history, R.drawable.symbol_history, 0, R.raw.click_down, R.raw.click_up);
        {
            historyButton.setSize(BUT_OTHER_SIZE, BUT_OTHER_SIZE);
            historyButton.setId(BUT_HISTORY_ID);
            historyButton.setOnClickListener(callback);
            layout.addView(getButtonLine(historyButton, false));
        }

        label = new ImageView(context);
        {
            label.setImageResource(R.drawable.button_placeholder);
            layout.addView(getButtonLine(label, false));
        }
    }

    /**
     * Spaces one row of a column: the first row gets no top padding and every later row gets 9dp,
     * which at density 1.5 is (int) 13.5 = 13 px. The padding is set on the element itself before
     * any wrapping.
     */
    private View getButtonLine(View element, boolean isFirst) {
        {
            element.setPadding(0, isFirst ? 0 : (int) (9*density), 0, 0);
        }
        // ImageView elements, such as the placeholders, are returned inside a new LinearLayout, so
        // the column receives the wrapper. Any other view is returned unchanged.
        if (element instanceof ImageView) {
            LinearLayout container = new LinearLayout(getContext());
            {
                container.addView(element);
            }
            return container;
        }
        return element;
    }
}
