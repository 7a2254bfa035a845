/*
 * Builds one printable page for a measurement as a view tree of fixed 842 by 595 size. The page
 * has a white background, the app name and the beat count across the top, a thin rule under the
 * name, the date and an optional address along the bottom, and a PulseDrawView of pulse rows in
 * between. Corners swap sides when Dir.isRTL() is true. The constructor measures and lays out the
 * whole page itself, so it can be drawn right after construction. getNumCount then gives the row
 * number the next page should continue from.
 */
package com.drabevik.hydra.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.utils.FontUtils;

public class PdfPageLayout extends RelativeLayout {
	
	private final PulseDrawView pdv;
	
	/**
	 * pageIndex is the page index; startNumber is the number to continue the row numbering from.
	 */
	public PdfPageLayout (Context context, MeasurementW item, int pageIndex, int startNumber) {
		super(context);
		Res.setBG(this, new ColorDrawable(Color.WHITE));
		
		// The page is sized in pixels by hand. The 50 margins on each side leave 742 for the
		// chart, which is the width PulseDrawView assumes in its PDF constructor.
		setLayoutParams(new ViewGroup.LayoutParams(842, 595));
		
		final String address = item.getAddress();

	    TextView app_name_top = new TextView(getContext());
		// Ids 1 to 3 exist so the RelativeLayout rules below can refer to these views: the rule
		// line sits BELOW id 1, and the chart sits between ids 2 and 3.
		app_name_top.setId(1);
		app_name_top.setMaxWidth(400);
		app_name_top.setEllipsize(TruncateAt.END);
		app_name_top.setTypeface(FontUtils.getRobotoLightCached(getContext()));
		app_name_top.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
		app_name_top.setSingleLine();
		app_name_top.setTextColor(Color.BLACK);
		app_name_top.setText(getContext().getString(R.string.app_name));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Left and right are mirrored for right-to-left locales, and the beat count and the
		// address take whichever side the name and the date leave free.
		if(Dir.isRTL()) {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp1.rightMargin = 50;
		} else {
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.leftMargin = 50;
		}
		lp1.topMargin = 50;
		app_name_top.setLayoutParams(lp1);
		addView(app_name_top);
		
		TextView bpm_top = new TextView(getContext());
		bpm_top.setTypeface(FontUtils.getRobotoLightCached(getContext()));
		bpm_top.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
		bpm_top.setSingleLine();
		bpm_top.setTextColor(Color.BLACK);
		
		// The unit suffix after the number is shrunk to a quarter size. The span starts at the
		// number's digit count, so for 72 it covers everything from index 2 to the end.
		String bpm = (item.getBpm() + getContext().getString(R.string.bpm));
	    SpannableString ss1 = new SpannableString(bpm);
	    ss1.setSpan(new RelativeSizeSpan(0.25f), String.valueOf(item.getBpm()).length(), bpm.length(), 0);
	    bpm_top.setText(ss1);
	    
		RelativeLayout.LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		if(Dir.isRTL()) {
			lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp2.leftMargin = 50;
		} else {
			lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp2.rightMargin = 50;
		}
		lp2.topMargin = 50;
		bpm_top.setLayoutParams(lp2);
		addView(bpm_top);

		View line = new View(getContext());
		line.setId(2);
		Res.setBG(line, new ColorDrawable(Color.BLACK));
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT , 1);
		lp3.addRule(RelativeLayout.BELOW, app_name_top.getId());
		lp3.topMargin = 10;
		lp3.rightMargin = 50;
		lp3.leftMargin = 50;
		line.setLayoutParams(lp3);
		addView(line);
		
		TextView datetime = new TextView(getContext());
		datetime.setId(3);
		datetime.setMaxWidth(200);
		datetime.setEllipsize(TruncateAt.END);
		datetime.setTypeface(FontUtils.getRobotoLightCached(getContext()));
		datetime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
		datetime.setSingleLine();
		datetime.setTextColor(Color.BLACK);
		datetime.setText(FullMeasurementView.getDateString(item.getDate()));
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if(Dir.isRTL()) {
			lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp4.rightMargin = 50;
		} else {
			lp4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp4.leftMargin = 50;
		}
		lp4.bottomMargin = 50;
		datetime.setLayoutParams(lp4);
		addView(datetime);
		
		// Without an address the bottom row holds only the date.
		if(address != null) {
			TextView address_v = new TextView(getContext());
			address_v.setTypeface(FontUtils.getRobotoLightCached(getContext()));
			address_v.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
			address_v.setSingleLine();
			address_v.setTextColor(Color.BLACK);
			address_v.setMaxWidth(550);
			address_v.setEllipsize(TruncateAt.END);
			address_v.setGravity(Gravity.LEFT);
			address_v.setText(address);
			RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if(Dir.isRTL()) {
				lp5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp5.leftMargin = 50;
			} else {
				lp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp5.rightMargin = 50;
			}
			lp5.bottomMargin = 50;
			address_v.setLayoutParams(lp5);
			addView(address_v);
		}
		
		// Each page shows four rows, so pageIndex 2 starts drawing at row 8, while startNumber
		// keeps the row numbering running across pages.
		pdv = new PulseDrawView(getContext(), item.getSeq(), pageIndex * 4, startNumber);
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(742, 395);
		lp6.addRule(RelativeLayout.BELOW, line.getId());
		lp6.addRule(RelativeLayout.ABOVE, datetime.getId());
		lp6.topMargin = 10;
		lp6.rightMargin = 50;
		lp6.leftMargin = 50;
		lp6.bottomMargin = 10;
		pdv.setLayoutParams(lp6);
		addView(pdv);
		
		// The chart is measured and laid out before the page itself, and both keep a drawing cache
		// so their drawn content is held as a bitmap.
		pdv.setDrawingCacheEnabled(true);

		pdv.measure(MeasureSpec.makeMeasureSpec(pdv.getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(pdv.getMeasuredHeight(), MeasureSpec.EXACTLY));

		pdv.layout(0, 0, pdv.getMeasuredWidth(), pdv.getMeasuredHeight());
		pdv.forceLayout();
		pdv.invalidate();
			
		// Measuring at exactly 842 by 595 and laying out at the origin gives every child its final
		// position now, instead of after a later layout pass.
		setDrawingCacheEnabled(true);
		measure(MeasureSpec.makeMeasureSpec(842, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(595, MeasureSpec.EXACTLY));

		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		invalidate();
	}
	
	/**
	 * Returns the running row number the chart reached; pass it as startNumber when building the
	 * following page.
	 */
	public int getNumCount() {
		return pdv.getNumCount();
	}

	
}
