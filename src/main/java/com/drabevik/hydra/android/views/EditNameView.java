/*
 * Builds a rounded white panel that lets the user rename a profile and reports the result through
 * IEditNameCB. Callers construct it, then call initLayoutParams and buildInterface, and only after
 * that use the keyboard helpers or let clicks arrive, since the EditText is created in
 * buildInterface. Save cleans the typed text and passes it on with the profileId given at
 * construction, and any other click cancels. release hides the keyboard and drops the callback,
 * after which clicks do nothing; the stored initial location is only held for whoever animates the
 * panel.
 */
package com.drabevik.hydra.android.views;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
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
import com.lanrano.helper.ScreenInfo;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.drabevik.hydra.android.utils.FontUtils;

public class EditNameView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Fixed ids let RelativeLayout rules refer to children, as the edit field does with BELOW
	 * ID_TITLE, and let onClick tell the buttons apart.
	 */
	private static final int ID_BTN_SAVE = 3141503;
	private static final int ID_BTN_CANCEL = 3141502;
	private static final int ID_LAYOUT_BTNS = 3141501;
	private static final int ID_TITLE = 3141500;
	private EditText edit;
		
	private final long profileId;
	private Res res;
	private IEditNameCB callback;
	
	private int[] initViewLocation;
	
	public EditNameView(Context context, Res res, IEditNameCB callback, long profileId) {
		super (context);
		this.res = res;
		this.profileId = profileId;
		this.callback = callback;
		
		float r = res.s(3);
		// RoundRectShape expects eight radii, an x and y pair for each of the four corners, so r
		// is repeated eight times.
		float[] outerR = new float[]{r,r,r,r,r,r,r,r};
		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable bgr = new ShapeDrawable(rr);
		bgr.getPaint().setColor(0xffffffff);
		
		Res.setBG(this, bgr);
	}
	
	/**
	 * A positive parentHeight pins the panel near the top and caps its height to the parent; zero
	 * or less centers it in the parent instead.
	 */
	public void initLayoutParams(int parentHeight) {
		int sideMargin = res.s(24);
		int height = res.s(185);
		
		if (parentHeight > 0)
			height = Math.min(height, parentHeight);
		
		LayoutParams p;
		// At a ScreenInfo.getSize() of 4 or more the panel gets the fixed width res.s(300),
		// centered horizontally only when parentHeight is known; smaller sizes stretch it across
		// the parent inside side margins.
		if (ScreenInfo.getSize() >= 4) {
			p = new LayoutParams(res.s(300), height);
			
			if (parentHeight > 0)
				p.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
		} else {
			p = new LayoutParams(LayoutParams.MATCH_PARENT, height);
			p.leftMargin = sideMargin;
			p.rightMargin = sideMargin;
		}
		
		if (parentHeight > 0) {
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// If res.s returned values unchanged, parentHeight 950 gives 950 / 1.9 = 500, then
			// (500 - 185) / 2 = 157.5, truncated to 157; a short parent makes this negative, so
			// res.s(5) is the floor.
			p.topMargin = Math.max((int)(((parentHeight / 1.9f) - height) / 2f), res.s(5));
		} else {
			p.addRule(RelativeLayout.CENTER_IN_PARENT);
		}
		setLayoutParams(p);
	}
	
	public void buildInterface(int resTitle, String name) {
		Context ctx = getContext();
		int space = res.s(10);
		int spaceH = res.s(18);
		
		//title
		TextView tv;
		{
			LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			p.addRule(Dir.ALIGN_PARENT_LEFT);
			p.topMargin = space;
			p.leftMargin = spaceH;
			p.rightMargin = spaceH;
			
			tv = new TextView(ctx);
			tv.setId(ID_TITLE);
			tv.setLayoutParams(p);
			tv.setTextColor(CommonView.COLOR_TEXT_DARK);
			tv.setGravity(Gravity.TOP);
			res.ts(tv, 22);
			tv.setTypeface(FontUtils.getRobotoLightCached(ctx));
			tv.setText(CommonUtils.capitalizeFirstLetter(ctx.getString(resTitle)));
			
			addView(tv);
		}
		
		//buttons
		{
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			p.topMargin = space;
			p.bottomMargin = space;
			
			LinearLayout ll = new LinearLayout(ctx);
			ll.setId(ID_LAYOUT_BTNS);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setLayoutParams(p);
			addView(ll);
			
			LinearLayout.LayoutParams bp;
			TextView btn;
			
			// Zero width with weight 1 on both buttons splits the row into two equal halves.
			bp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
			Dir.setLeftMargin(bp, space);
			
			btn = SaveMeasurementView.createBtnView(ctx, res, ID_BTN_CANCEL, R.string.discard, CommonView.COLOR_TEXT_DARK, R.drawable.btn_cancel_bgr_p, R.drawable.btn_cancel_bgr, FontUtils.getRobotoLightCached(ctx));
			btn.setLayoutParams(bp);
			btn.setOnClickListener(this);
			ll.addView(btn);
			
			bp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
			Dir.setRightMargin(bp, space);
			
			btn = SaveMeasurementView.createBtnView(ctx, res, ID_BTN_SAVE, R.string.save, 0xffe51c23, R.drawable.btn_cancel_bgr_p, R.drawable.btn_cancel_bgr, FontUtils.getRobotoLightCached(ctx));
			btn.setLayoutParams(bp);
			btn.setOnClickListener(this);
			ll.addView(btn);
		}
		
		//edit
		{
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.BELOW, ID_TITLE);
			p.topMargin = space;
			p.leftMargin = spaceH;
			p.rightMargin = spaceH;
			
			edit = new EditText(ctx);
			edit.setTextColor(CommonView.COLOR_TEXT_DARK);
			edit.setLayoutParams(p);
			edit.setHint(R.string.name);
			edit.setHintTextColor(0xffcacaca);
			edit.setSingleLine(true);
			edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			edit.setTypeface(FontUtils.getRobotoLightCached(ctx));
			
			// Pre-filled text is selected on focus so that typing replaces it; an empty or null
			// name leaves only the hint.
			if (!TextUtils.isEmpty(name)) {
				edit.setText(name);
				edit.setSelectAllOnFocus(true);
			}
			
			addView(edit);
		}
	}
	
	public void forceShowKeyboard() {
		edit.requestFocus();
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
	}
	
	public void forceHideKeyboard() {
		edit.clearFocus();
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
	
	public void release() {
		// Hiding the keyboard uses edit, so release also requires buildInterface to have run.
		forceHideKeyboard();
		callback = null;
	}
	
	@Override
	public void onClick(View v) {
		// The callback is null after release, so late clicks are dropped.
		if (callback == null) return;
		
		int id = v.getId();
		if (id == ID_BTN_SAVE) {
			Editable edtbl = edit.getText();
			String name = edtbl != null ? edtbl.toString() : null;
			
			if (name != null) {
				// Truncation happens before trimming: 5 spaces followed by 60 letters keeps the
				// first 50 characters, and trimming then leaves 45 letters.
				if (name.length() > 50)
					name = name.substring(0, 50);
				name = name.trim();
			}
			
			// Blank or whitespace-only input falls back to the R.string.profile text.
			if (TextUtils.isEmpty(name))
				name = getContext().getString(R.string.profile);
			
			callback.onSaveEdit(profileId, name);
			
		} else {
			callback.onCancelEdit();
		}
	}
	
	public void setInitAnimLocation(int[] location) {
		initViewLocation = location;
	}
	
	public int[] getInitViewLocation() {
		return initViewLocation;
	}
	
	public interface IEditNameCB {
		public void onSaveEdit(long profileId, String name);
		public void onCancelEdit();
	}
}
