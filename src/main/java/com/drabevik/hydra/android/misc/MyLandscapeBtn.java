/*
 * Builds a horizontal navigation button: a thin side stripe, an icon centered in a fixed-width
 * slot, and a single-line label. Its background switches between a normal and a pressed color.
 * addBtnContent creates the child views, and the color setters change them afterward.
 * setActiveIcon bundles the active and inactive looks: red stripe with black background and white
 * content, or transparent stripe and background with grey content.
 */
package com.drabevik.hydra.android.misc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.views.NavigationView;

public class MyLandscapeBtn extends LinearLayout {

	private View viewStripe;
	private ImageView viewIcon;
	private TextView viewText;

	/**
	 * Both instances stay inside the state-list background, so later setColor calls restyle the
	 * button without replacing it.
	 */
	private final ColorDrawable normalDrawable;
	private final ColorDrawable pressedDrawable;

	public MyLandscapeBtn(Context c) {
		super(c);

		setOrientation(HORIZONTAL);

		normalDrawable = new ColorDrawable(0xff212121);

		pressedDrawable = new ColorDrawable(0xff252525);

		final StateListDrawable btnDrawable = new StateListDrawable();
		btnDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
		btnDrawable.addState(StateSet.WILD_CARD, normalDrawable);

		Res.setBG(this, btnDrawable);

	}

	/**
	 * Must be called before any of the color setters below, since they use the views created here.
	 */
	public void addBtnContent(int drawableID, String txt, Res res, int iconContainerSize) {
		final Context c = getContext();
		final int textPadding = res.s(18);
		final int margin = res.s(20);


		viewStripe = new View(c);
		// A width of 2 units and a MATCH_PARENT height make a full-height stripe.
		viewStripe.setLayoutParams(new LayoutParams(res.s(2), LayoutParams.MATCH_PARENT));
		Res.setBG(viewStripe, new ColorDrawable(0xff212121));
		addView(viewStripe);


		viewIcon = new ImageView(c);
		// Centering the icon in a frame of fixed width iconContainerSize makes labels line up even
		// when icons differ in width.
		viewIcon.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		viewIcon.setImageDrawable(NavigationView.createDrawableIcon(res, 0xff7a7a7a, drawableID));

		LayoutParams flp;
		flp = new LayoutParams(iconContainerSize, LayoutParams.WRAP_CONTENT);
		flp.gravity = Gravity.CENTER_VERTICAL;
		Dir.setLeftMargin(flp, margin);

		FrameLayout fl = new FrameLayout(c);
		fl.setLayoutParams(flp);
		fl.addView(viewIcon);
		addView(fl);


		viewText = new TextView(c);
		// Zero width with weight 1 gives the label the rest of the row; long labels are cut to one
		// line with an ellipsis.
		viewText.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		viewText.setText(txt);
		res.ts(viewText, 14);
		viewText.setTextColor(0xff7a7a7a);
		viewText.setPadding(textPadding, textPadding, textPadding, textPadding);
		Dir.setTextAlignment(viewText, View.TEXT_ALIGNMENT_VIEW_START);
		viewText.setTypeface(FontUtils.getRobotoLightCached(c));
		viewText.setSingleLine();
		viewText.setEllipsize(TextUtils.TruncateAt.END);
		addView(viewText);

	}

	public void setActiveIcon(boolean active) {
		setStripeStateColor(active ? 0xffe51c23 : Color.TRANSPARENT);
		setBgStateColor(active ? Color.BLACK : Color.TRANSPARENT);
		setIconTextStateColor(active ? Color.WHITE : 0xff7a7a7a);
		setActivatedTouchColor(active);
	}

	public void setActivatedTouchColor(boolean active) {
		// Only the pressed color changes here; the normal color is set separately by
		// setBgStateColor.
		pressedDrawable.setColor(active ? Color.BLACK : 0xff252525);

	}

	/**
	 * The cast relies on addBtnContent having given the stripe a ColorDrawable background.
	 */
	public void setStripeStateColor(int color) {
		((ColorDrawable) viewStripe.getBackground()).setColor(color);
	}

	public void setBgStateColor(int color) {
		normalDrawable.setColor(color);
	}

	public void setIconTextStateColor(int color) {
		viewIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		viewText.setTextColor(color);
	}

}
