/*
 * Shows the first-run tutorial one page at a time, rebuilding all its children whenever the page
 * changes. Pages 0 and 1 advance on a tap on their content. Page 2 asks for the camera or
 * body-sensor permission, depending on the chosen input. Page 3 ends with a button that hands
 * control back to MainView. The host must forward the permission result to onPermissionResponse
 * and back presses to onBackPressed; page is the only state.
 */
package com.drabevik.hydra.android.views.tutorial;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.hydra.android.CommonActivity;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.views.CommonMainView;
import com.drabevik.hydra.android.views.CommonView;
import com.drabevik.hydra.android.views.MainView;
import com.drabevik.hydra.android.views.SaveMeasurementView;

/**
 * First-run pages over the main view: welcome, how it works, the permission page and the tips.
 * The first two pages move on when tapped; the permission page moves on when the answer arrives;
 * the last page's button completes the tutorial.
 */
public class TutorialContainer extends RelativeLayout implements View.OnClickListener {
	/**
	 * Id of the bottom button; onClick tells it apart from the page content by this id.
	 */
	private static final int ID_BTN = 3141700;
	
	/**
	 * Page indexes: 0 welcome, 1 how it works, 2 permission, 3 tips.
	 */
	private static final int PAGE_PERMISSION = 2;
	private static final int PAGE_LAST = 3;
	
	private final MainView mainView;
	private final Res res;
	private int page;
	
	public TutorialContainer(MainView mainView, Res res) {
		super(mainView.getContext());
		this.mainView = mainView;
		this.res = res;
		
		Res.setBG(this, new ColorDrawable(CommonView.BACKGROUND_COLOR));
		// Touches never reach the main view underneath.
		setClickable(true);
		
		showPage(0);
	}
	
	private void showPage(int page) {
		this.page = page;
		// The old page's views go, including its button.
		removeAllViews();
		
		Context ctx = getContext();
		int space = res.s(20);
		// Stays 0 on pages without a button.
		int btnText = 0;
		
		LinearLayout ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);
		ll.setPadding(space, space, space, space);
		
		if (page == 0) {
			addText(ll, res, R.string.tut_title_welcome, 30);
			addImage(ll, R.drawable.learn_more);
			addText(ll, res, R.string.tut_learn_more, 18);
			// Only pages 0 and 1 make the content clickable, so a tap here moves on by one page.
			ll.setOnClickListener(this);
		} else if (page == 1) {
			addText(ll, res, R.string.tut_title_how_it_works, 30);
			addText(ll, res, R.string.tut_message_hiw_h1, 18);
			addImage(ll, R.drawable.tut_hiw_must_resize);
			addText(ll, res, R.string.tut_message_hiw_h2, 18);
			ll.setOnClickListener(this);
		} else if (page == PAGE_PERMISSION) {
			// A negative camera id means the hardware sensor is the input, so the text, and later
			// the request, are for the sensor.
			boolean hwSensor = AppSettings.getCameraId(ctx) < 0;
			addText(ll, res, hwSensor ? R.string.tut_message_sensor : R.string.tut_message_camera, 18);
			btnText = hwSensor ? R.string.tut_button_sensor : R.string.tut_button_camera;
		} else {
			addText(ll, res, R.string.tut_title_warning, 30);
			addImage(ll, R.drawable.caution);
			addImage(ll, R.drawable.tut_warning_must_resize);
			addImage(ll, R.drawable.bulb);
			addText(ll, res, R.string.title_bright_place, 20);
			addText(ll, res, R.string.message_bright_place, 16);
			addImage(ll, R.drawable.hard_press);
			addText(ll, res, R.string.title_hard_press, 20);
			addText(ll, res, R.string.message_hard_press, 16);
			addImage(ll, R.drawable.sitting_dude);
			addText(ll, res, R.string.title_stand_still, 20);
			addText(ll, res, R.string.message_stand_still, 16);
			btnText = R.string.tut_button_got_it;
		}
		
		// Without a button the scroll view fills the container; with one it is placed above it.
		LayoutParams sp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		if (btnText != 0) {
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			p.leftMargin = p.rightMargin = p.bottomMargin = space;
			
			TextView btn = SaveMeasurementView.createBtnView(ctx, res, ID_BTN, btnText, 0xffe51c23, R.drawable.btn_cancel_bgr_p, R.drawable.btn_cancel_bgr, FontUtils.getRobotoLightCached(ctx));
			btn.setLayoutParams(p);
			btn.setOnClickListener(this);
			addView(btn);
			
			sp.addRule(RelativeLayout.ABOVE, ID_BTN);
		}
		
		ScrollView sv = new ScrollView(ctx);
		sv.setLayoutParams(sp);
		// The content fills the viewport height, so on pages 0 and 1 a tap on empty space below
		// the text still advances.
		sv.setFillViewport(true);
		sv.addView(ll);
		addView(sv);
	}
	
	public static void addText(LinearLayout ll, Res res, int textResId, int size) {
		TextView tv = new TextView(ll.getContext());
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextColor(CommonView.COLOR_TEXT_DARK);
		tv.setTypeface(FontUtils.getRobotoLightCached(ll.getContext()));
		res.ts(tv, size);
		tv.setText(textResId);
		tv.setPadding(0, res.s(8), 0, 0);
		ll.addView(tv);
	}
	
	private void addImage(LinearLayout ll, int drawableId) {
		ImageView iv = new ImageView(getContext());
		iv.setImageDrawable(res.getDrawable(drawableId));
		iv.setAdjustViewBounds(true);
		iv.setPadding(0, res.s(16), 0, 0);
		ll.addView(iv);
	}
	
	@Override
	public void onClick(View v) {
		// Anything but the button is the content of page 0 or 1, so this leads to page 1 or 2.
		if (v.getId() != ID_BTN) {
			showPage(page + 1);
		} else if (page == PAGE_PERMISSION) {
			// Same test as in showPage, so the request matches the text on the page.
			if (AppSettings.getCameraId(getContext()) < 0)
				mainView.getActivity().requestPermissions(new String[] { CommonMainView.getHeartRatePermission() }, CommonActivity.BODY_PERMISSION_REQUEST_CODE);
			else
				mainView.getActivity().requestPermissions(new String[] { Manifest.permission.CAMERA }, CommonActivity.CAMERA_PERMISSION_REQUEST_CODE);
		} else {
			// Reached only from the button on the last page.
			mainView.onTutorialCompleted();
		}
	}
	
	/** The answer to the permission page's request, granted or not, moves on to the tips. */
	public void onPermissionResponse() {
		// Ignored on other pages, so a late answer does not move the tutorial.
		if (page == PAGE_PERMISSION)
			showPage(PAGE_LAST);
	}
	
	/** Back goes to the previous page; on the first page it is left to the activity. */
	public boolean onBackPressed() {
		// Pages are rebuilt from scratch, so going back shows the page as it first appeared.
		if (page > 0) {
			showPage(page - 1);
			return true;
		}
		return false;
	}
}
