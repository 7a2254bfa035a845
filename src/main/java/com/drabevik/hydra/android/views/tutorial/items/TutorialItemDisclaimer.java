/*
 * Full-screen page that shows the disclaimer title and two messages above a bottom button. It
 * sizes itself to fill its parent and keeps touches from passing through. A tap on the button
 * calls onDisclaimerShown on the parent, which must be a MainView or the cast fails.
 */
package com.drabevik.hydra.android.views.tutorial.items;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.views.CommonView;
import com.drabevik.hydra.android.views.MainView;
import com.drabevik.hydra.android.views.SaveMeasurementView;
import com.drabevik.hydra.android.views.tutorial.TutorialContainer;

/**
 * Full-size disclaimer page shown after the tutorial; its button tells the MainView it sits in.
 */
public class TutorialItemDisclaimer extends RelativeLayout implements View.OnClickListener {
	/**
	 * onClick does not check this id, as the button is the only view with a listener.
	 */
	private static final int ID_BTN = 3141710;
	
	private final Res res;
	
	public TutorialItemDisclaimer(Context context, Res res) {
		super(context);
		this.res = res;
		
		// MainView adds this without layout params, so it brings its own.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		Res.setBG(this, new ColorDrawable(CommonView.BACKGROUND_COLOR));
		// Touches never reach the main view underneath.
		setClickable(true);
		
		// Margins and padding go through the shared Res scale, so they match the tutorial pages.
		int space = res.s(20);
		
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.leftMargin = p.rightMargin = p.bottomMargin = space;
		
		TextView btn = SaveMeasurementView.createBtnView(context, res, ID_BTN, R.string.tut_button_got_it, 0xffe51c23, R.drawable.btn_cancel_bgr_p, R.drawable.btn_cancel_bgr, FontUtils.getRobotoLightCached(context));
		btn.setLayoutParams(p);
		btn.setOnClickListener(this);
		addView(btn);
		
		p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The text is laid out from the top; the button sits at the bottom with the same side
		// margins.
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(p);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(space, space, space, space);
		addView(ll);
		
		TutorialContainer.addText(ll, res, R.string.disclaimer, 30);
		TutorialContainer.addText(ll, res, R.string.tut_message_disclaimer, 18);
		TutorialContainer.addText(ll, res, R.string.tut_message_disclaimer2, 18);
	}
	
	@Override
	public void onClick(View v) {
		((MainView)getParent()).onDisclaimerShown();
	}
}
