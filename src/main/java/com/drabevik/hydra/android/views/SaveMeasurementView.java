/*
 * Builds a save panel in code: a title, a row of four activity buttons, a single-line note, and
 * Discard and Save buttons at the bottom. Every string, icon, spacing and background comes from
 * the ISaveMeasurementCB passed in, by numeric type, so the callback must answer the types listed
 * on that interface. A tap on an activity toggles selectedActivity and the alpha of each activity,
 * a tap on a button goes to the callback, and the owner reads the result through
 * getSelectedActivity and getNote. release hides the keyboard and drops the callback, and every
 * click after that is ignored.
 */
package com.drabevik.hydra.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;

/**
 * Panel shown after a measurement: a title, the four activities (one selectable at a time), a
 * note and the Discard/Save buttons; results go through ISaveMeasurementCB until release().
 */
public class SaveMeasurementView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Fixed view ids used by the RelativeLayout rules and by onClick to tell taps apart.
	 */
	private static final int ID_TITLE = 3141600;
	private static final int ID_LAYOUT_ACTIVITIES = 3141601;
	private static final int ID_LAYOUT_BTNS = 3141602;
	private static final int ID_BTN_CANCEL = 3141603;
	private static final int ID_BTN_SAVE = 3141604;
	/** Activity n (1-4) has the id ID_ACTIVITY + n. */
	private static final int ID_ACTIVITY = 3141610;
	
	/**
	 * Alpha of every activity except the selected one, which is drawn at 1.
	 */
	private static final float ALPHA_NOT_SELECTED = .35f;
	
	/**
	 * Set to null by release; onClick checks it first.
	 */
	private ISaveMeasurementCB callback;
	private final TextView[] activities = new TextView[4];
	private final EditText edit;
	/**
	 * 0 for none, else 1 to 4.
	 */
	private int selectedActivity = 0;
	
	public SaveMeasurementView(Context context, Res res, ISaveMeasurementCB callback) {
		super(context);
		this.callback = callback;
		
		Res.setBG(this, new ColorDrawable(CommonView.BACKGROUND_COLOR));
		
		// Type 0 is the side space and 16 the vertical space, both used as pixel margins.
		int spaceH = callback.getSaveMeasurementResource(0);
		int spaceV = callback.getSaveMeasurementResource(16);
		Typeface tf = callback.getSaveMeasurementTypeface();
		
		//title
		{
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			p.addRule(Dir.ALIGN_PARENT_LEFT);
			p.topMargin = spaceV;
			p.leftMargin = spaceH;
			p.rightMargin = spaceH;
			
			TextView tv = new TextView(context);
			tv.setId(ID_TITLE);
			tv.setLayoutParams(p);
			tv.setTextColor(CommonView.COLOR_TEXT_DARK);
			tv.setTypeface(tf);
			res.ts(tv, 22);
			// setText with an int takes a string resource id.
			tv.setText(callback.getSaveMeasurementResource(3));
			addView(tv);
		}
		
		//activities: label and icon pairs at types 4/5, 6/7, 8/9, 10/11
		{
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.BELOW, ID_TITLE);
			p.topMargin = spaceV;
			
			LinearLayout ll = new LinearLayout(context);
			ll.setId(ID_LAYOUT_ACTIVITIES);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(p);
			addView(ll);
			
			for (int i = 0; i < 4; i++) {
				TextView tv = new TextView(context);
				// Ids run from ID_ACTIVITY + 1 to + 4; for example i 2 gets ID_ACTIVITY + 3, which
				// onClick turns back into activity 3.
				tv.setId(ID_ACTIVITY + i + 1);
				// A width of 0 with weight 1 splits the row into four equal parts.
				tv.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(CommonView.COLOR_TEXT_DARK);
				tv.setTypeface(tf);
				res.ts(tv, 14);
				tv.setText(callback.getSaveMeasurementResource(4 + i * 2));
				// The icon is drawn above the label; type 5 + 2i is the icon for label type 4 +
				// 2i.
				tv.setCompoundDrawablesWithIntrinsicBounds(null, res.getDrawable(callback.getSaveMeasurementResource(5 + i * 2)), null, null);
				tv.setAlpha(ALPHA_NOT_SELECTED);
				tv.setOnClickListener(this);
				activities[i] = tv;
				ll.addView(tv);
			}
		}
		
		//buttons
		{
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Half the vertical space is left below the buttons.
			p.bottomMargin = spaceV / 2;
			
			LinearLayout ll = new LinearLayout(context);
			ll.setId(ID_LAYOUT_BTNS);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(p);
			addView(ll);
			
			int pressed = callback.getSaveMeasurementResource(12);
			int normal = callback.getSaveMeasurementResource(13);
			LinearLayout.LayoutParams bp;
			TextView btn;
			
			bp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
			Dir.setLeftMargin(bp, spaceH);
			btn = createBtnView(context, res, ID_BTN_CANCEL, callback.getSaveMeasurementResource(1), CommonView.COLOR_TEXT_DARK, pressed, normal, tf);
			btn.setLayoutParams(bp);
			btn.setOnClickListener(this);
			ll.addView(btn);
			
			bp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
			Dir.setRightMargin(bp, spaceH);
			btn = createBtnView(context, res, ID_BTN_SAVE, callback.getSaveMeasurementResource(2), 0xffe51c23, pressed, normal, tf);
			btn.setLayoutParams(bp);
			btn.setOnClickListener(this);
			ll.addView(btn);
		}
		
		//note
		{
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// The note is added after the buttons, but its rules place it under the activities.
			p.addRule(RelativeLayout.BELOW, ID_LAYOUT_ACTIVITIES);
			p.topMargin = spaceV / 2;
			p.leftMargin = spaceH;
			p.rightMargin = spaceH;
			
			edit = new EditText(context);
			edit.setLayoutParams(p);
			edit.setTextColor(CommonView.COLOR_TEXT_DARK);
			edit.setTypeface(tf);
			edit.setSingleLine(true);
			// The keyboard starts each sentence with a capital letter.
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			addView(edit);
		}
	}
	
	/**
	 * A TextView button whose background switches to pressedBgRes while pressed.
	 */
	public static TextView createBtnView(Context ctx, Res res, int viewId, int textResId, int textColor, int pressedBgRes, int normalBgRes, Typeface typeface) {
		StateListDrawable bgr = new StateListDrawable();
		bgr.addState(new int[] { android.R.attr.state_pressed }, res.getDrawable(pressedBgRes));
		// Added after the pressed state, so pressed is matched first and this drawable is used
		// otherwise.
		bgr.addState(new int[] { 0 }, res.getDrawable(normalBgRes));
		
		TextView btn = new TextView(ctx);
		btn.setId(viewId);
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(textColor);
		btn.setTypeface(typeface);
		res.ts(btn, 18);
		btn.setText(textResId);
		Res.setBG(btn, bgr);
		return btn;
	}
	
	/** 0 for none, else 1 rest, 2 warm-up, 3 cardio, 4 xtreme. */
	public int getSelectedActivity() {
		return selectedActivity;
	}
	
	/** The trimmed note, or null when none was typed. */
	public String getNote() {
		Editable e = edit.getText();
		String note = e != null ? e.toString().trim() : null;
		// Empty or whitespace-only input gives null.
		return TextUtils.isEmpty(note) ? null : note;
	}
	
	public void release() {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden for the note's window before the callback is dropped.
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
		callback = null;
	}
	
	@Override
	public void onClick(View v) {
		// After release, every tap is ignored.
		if (callback == null) return;
		
		int id = v.getId();
		if (id == ID_BTN_SAVE) {
			callback.onSaveMeasurement();
		} else if (id == ID_BTN_CANCEL) {
			callback.onCancelMeasurement();
		} else {
			// Tapping the chosen activity again clears the choice.
			int act = id - ID_ACTIVITY;
			// With activity 2 selected, tapping 2 clears it to 0 and tapping 3 selects 3.
			selectedActivity = act == selectedActivity ? 0 : act;
			// Only the selected activity is opaque; with 0, all four are dimmed.
			for (int i = 0; i < 4; i++)
				activities[i].setAlpha(i + 1 == selectedActivity ? 1f : ALPHA_NOT_SELECTED);
		}
	}
	
	/**
	 * getSaveMeasurementResource types: 0 side space and 16 row space (px); 1 Discard, 2 Save and
	 * 3 title strings; 4-11 the activities rest, warm-up, cardio, xtreme as label/icon pairs; 12
	 * pressed and 13 normal button background.
	 */
	public interface ISaveMeasurementCB {
		public int getSaveMeasurementResource(int type);
		public Typeface getSaveMeasurementTypeface();
		public void onSaveMeasurement();
		public void onCancelMeasurement();
	}
}
