/*
 * Builds the settings panel: a header with a close button and a scrolling list of rows, each
 * holding a SimpleImageTextView that cycles through fixed values on a tap. Each row's starting
 * choice is read from AppSettings, and onSITVChange writes the new value back at once. The flash
 * row depends on the chosen camera, so it is shown or hidden again whenever the camera changes.
 * Turning location on may first go through a permission request, which onLocationPermissionGranted
 * finishes later. onStartHideAnimation fades the panel before the activity removes it.
 */
package com.drabevik.hydra.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.misc.SimpleImageTextView;
import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.drabevik.hydra.android.utils.FontUtils;

/**
 * The settings panel MainActivity lays over the current view; each row cycles one setting and
 * stores it at once.
 */
public class SettingsView extends BasicView implements View.OnClickListener, SimpleImageTextView.ISITVCallback {
	/**
	 * View ids matched in onClick and onSITVChange; close, header and the GDPR row are told apart
	 * by id, the cycling rows by their tag.
	 */
	private static final int ID_CLOSE		= 3141600;
	private static final int ID_SOUNDS		= 3141601;
	private static final int ID_AUTO_STOP	= 3141602;
	private static final int ID_CAMERA		= 3141603;
	private static final int ID_FLASH		= 3141604;
	private static final int ID_LOCATION	= 3141605;
	private static final int ID_GDPR		= 3141606;
	private static final int ID_HEADER		= 3141607;
	
	/**
	 * Heights in dp, scaled by Res.s.
	 */
	private static final int HEADER_HEIGHT	= 56;
	private static final int ROW_HEIGHT		= 56;
	
	// The values of the on/off rows, in the order they cycle.
	private static final int[] ON_OFF		= {1, 0};
	/**
	 * Labels for ON_OFF by index. Index 0 shows "on" and stands for value 1, so a stored true maps
	 * to index 0.
	 */
	private static final int[] ON_OFF_TEXT	= {R.string.on, R.string.off};
	
	/**
	 * Kept to find their rows again: flashView for showing or hiding it, locationView for the
	 * permission path.
	 */
	private SimpleImageTextView flashView;
	private SimpleImageTextView locationView;
	/**
	 * Set only when a tap on the location row asked for permission, so only that request completes
	 * the switch.
	 */
	private boolean locationRequested = false;
	
	public SettingsView(Context context) {
		super(context);
	}
	
	@Override
	public int getViewTypeId() {
		return 3; // the navigation's "more" entry
	}
	
	@Override
	public boolean onHNMessage(Message msg, int what) {
		return false;
	}
	
	@Override
	public boolean onBuildInterface() {
		// When the base class's build returns true, nothing of this panel is added.
		if (super.onBuildInterface()) {
			return true;
		}
		
		setDefaultBackground();
		// Touches must not reach the views underneath.
		setClickable(true);
		
		Context ctx = getContext();
		Res r = getRes();
		
		// The header gets an id so the scroll view can be placed below it.
		RelativeLayout header = new RelativeLayout(ctx);
		header.setId(ID_HEADER);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(MATCH_PARENT, r.s(HEADER_HEIGHT));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		header.setLayoutParams(lp);
		addView(header);
		
		ImageView close = new ImageView(ctx);
		close.setId(ID_CLOSE);
		close.setScaleType(ImageView.ScaleType.CENTER);
		close.setImageDrawable(r.getDrawable(R.drawable.close));
		close.setContentDescription(ctx.getString(R.string.close));
		close.setOnClickListener(this);
		Res.setBG(close, CommonUtils.getSelectorDrawable());
		lp = new RelativeLayout.LayoutParams(r.s(HEADER_HEIGHT), r.s(HEADER_HEIGHT));
		lp.addRule(Dir.ALIGN_PARENT_LEFT);
		close.setLayoutParams(lp);
		header.addView(close);
		
		TextView title = createLabel(R.string.more);
		r.ts(title, 21);
		lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		lp.addRule(Dir.RIGHT_OF, ID_CLOSE);
		Dir.setLeftMargin(lp, r.s(10));
		title.setLayoutParams(lp);
		header.addView(title);
		
		ScrollView scroll = new ScrollView(ctx);
		lp = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		lp.addRule(RelativeLayout.BELOW, ID_HEADER);
		scroll.setLayoutParams(lp);
		addView(scroll);
		
		LinearLayout list = new LinearLayout(ctx);
		list.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(list);
		
		// The index is 0 when the stored flag is true, matching ON_OFF, where index 0 is value 1.
		addRow(list, ID_SOUNDS, R.string.sounds, ON_OFF, ON_OFF_TEXT,
				new int[] {R.drawable.sound_on, R.drawable.sound_off}, AppSettings.getHasSound(ctx) ? 0 : 1);
		
		addRow(list, ID_AUTO_STOP, R.string.autostop, ON_OFF, ON_OFF_TEXT,
				new int[] {R.drawable.on, R.drawable.off}, AppSettings.getHasAutoStop(ctx) ? 0 : 1);
		
		// Only the inputs initMeasuringInterfaces found are offered: 1 rear, 0 front, -1 sensor.
		int[] ids = new int[3], texts = new int[3], icons = new int[3];
		// count grows as each available input is added, so the three arrays stay packed from index
		// 0.
		int count = 0;
		if (AppSettings.getRearCameraId(ctx) >= 0) {
			ids[count] = 1; texts[count] = R.string.rear; icons[count++] = R.drawable.rear_cam;
		}
		if (AppSettings.getFrontCameraId(ctx) >= 0) {
			ids[count] = 0; texts[count] = R.string.front; icons[count++] = R.drawable.front_cam;
		}
		if (AppSettings.getHWSensorType(ctx) >= 0) {
			ids[count] = -1; texts[count] = R.string.sensor; icons[count++] = R.drawable.sensor;
		}
		// No camera row at all when no input was found.
		if (count > 0) {
			// Values below -1 are treated as the sensor. If the stored input is not among those
			// offered, idx stays 0. For example, with rear and sensor offered and -1 stored, ids
			// is {1, -1} and idx becomes 1.
			int camera = Math.max(-1, AppSettings.getCameraId(ctx));
			int idx = 0;
			for (int i = 0; i < count; i++)
				if (ids[i] == camera)
					idx = i;
			
			// Trimmed copies, so the widget gets exactly count entries.
			int[] cIds = new int[count], cTexts = new int[count], cIcons = new int[count];
			System.arraycopy(ids, 0, cIds, 0, count);
			System.arraycopy(texts, 0, cTexts, 0, count);
			System.arraycopy(icons, 0, cIcons, 0, count);
			addRow(list, ID_CAMERA, R.string.camera, cIds, cTexts, cIcons, idx);
		}
		
		// Starts at index 0. updateFlashRow needs the row to exist as flashView's parent, and it
		// then sets the real index and visibility.
		flashView = addRow(list, ID_FLASH, R.string.flash, ON_OFF, ON_OFF_TEXT,
				new int[] {R.drawable.on, R.drawable.off}, 0);
		updateFlashRow();
		
		locationView = addRow(list, ID_LOCATION, R.string.save_location, ON_OFF, ON_OFF_TEXT,
				new int[] {R.drawable.pin, R.drawable.off}, AppSettings.getHasLocation(ctx) ? 0 : 1);
		
		// A plain row with no widget; onClick finds it by id.
		if (getActivity().canChangeConsent()) {
			RelativeLayout row = createRow(list, R.string.gdpr);
			row.setId(ID_GDPR);
		}
		
		return false;
	}
	
	private TextView createLabel(int textId) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(COLOR_TEXT_DARK);
		tv.setTypeface(FontUtils.getRobotoLightCached(getContext()));
		tv.setText(textId);
		return tv;
	}
	
	/**
	 * Each row is clickable as a whole and forwards to onClick.
	 */
	private RelativeLayout createRow(LinearLayout list, int labelId) {
		Res r = getRes();
		
		RelativeLayout row = new RelativeLayout(getContext());
		row.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, r.s(ROW_HEIGHT)));
		row.setPadding(r.s(16), 0, r.s(16), 0);
		row.setOnClickListener(this);
		Res.setBG(row, CommonUtils.getSelectorDrawable());
		
		TextView label = createLabel(labelId);
		r.ts(label, 18);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		lp.addRule(Dir.ALIGN_PARENT_LEFT);
		label.setLayoutParams(lp);
		row.addView(label);
		
		list.addView(row);
		return row;
	}
	
	/**
	 * ids, textIds and iconIds are parallel and must have the same length; idx selects the
	 * starting entry.
	 */
	private SimpleImageTextView addRow(LinearLayout list, int id, int labelId, int[] ids, int[] textIds, int[] iconIds, int idx) {
		Context ctx = getContext();
		Res r = getRes();
		
		String[] texts = new String[ids.length];
		Drawable[] icons = new Drawable[ids.length];
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ctx.getString(textIds[i]);
			// Mutated, as the widget fades each icon's alpha and rows share icons.
			icons[i] = r.getDrawable(iconIds[i]).mutate();
		}
		
		SimpleImageTextView sitv = new SimpleImageTextView(ctx, this, ids, texts, icons, r.s(18), COLOR_TEXT_DARK, r.s(12));
		sitv.setId(id);
		sitv.setIdx(idx);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		lp.addRule(Dir.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		sitv.setLayoutParams(lp);
		
		RelativeLayout row = createRow(list, labelId);
		// The tag lets onClick reach the widget from a tap anywhere on the row.
		row.setTag(sitv);
		row.addView(sitv);
		return sitv;
	}
	
	/**
	 * The flash row shows only while a camera with a flash is the chosen input.
	 */
	private void updateFlashRow() {
		Context ctx = getContext();
		// The flash state is stored per camera id, so it is read for the current choice.
		int camera = AppSettings.getCameraId(ctx);
		View row = (View)flashView.getParent();
		
		// A negative id means the sensor, which has no flash here, so the row is hidden.
		if (camera >= 0 && AppSettings.getHasFlash(ctx, camera)) {
			flashView.setIdx(AppSettings.isFlashEnabled(ctx, camera) ? 0 : 1);
			// Redraws so the index set just above shows.
			flashView.invalidate();
			row.setVisibility(View.VISIBLE);
		} else {
			row.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Close and GDPR are matched by id; any other row that carries a widget tag is cycled.
		if (v.getId() == ID_CLOSE) {
			getActivity().hideSettingsView();
		} else if (v.getId() == ID_GDPR) {
			getActivity().changeConsent();
		} else if (v.getTag() instanceof SimpleImageTextView) {
			SimpleImageTextView sitv = (SimpleImageTextView)v.getTag();
			
			// Location turns on only once the permission is there; onLocationPermissionGranted
			// completes it.
			if (sitv == locationView && !AppSettings.getHasLocation(getContext())
					&& !getActivity().hasLocationPermission()) {
				// The row stays off for now; the flag lets the permission callback finish the
				// change.
				locationRequested = true;
				getActivity().requestLocationPermission(false);
			} else {
				// Storing happens in onSITVChange, the callback handed to the widget when it was
				// built.
				sitv.showNext();
			}
		}
	}
	
	@Override
	public void onSITVChange(int viewId, int value) {
		// value is the ids entry of the new choice: 1 or 0 for on/off rows, and 1, 0 or -1 for the
		// camera row.
		Context ctx = getContext();
		
		switch (viewId) {
			case ID_SOUNDS:		AppSettings.setHasSound(ctx, value == 1); break;
			case ID_AUTO_STOP:	AppSettings.setHasAutoStop(ctx, value == 1); break;
			case ID_CAMERA:
				AppSettings.setCameraId(ctx, value);
				// The flash row depends on the camera just chosen.
				updateFlashRow();
				break;
			// Saved for the camera chosen at this moment.
			case ID_FLASH:		AppSettings.setFlashEnabled(ctx, AppSettings.getCameraId(ctx), value == 1); break;
			case ID_LOCATION:	AppSettings.setHasLocation(ctx, value == 1); break;
		}
	}
	
	public void onLocationPermissionGranted() {
		if (locationRequested) {
			// Cleared first, so a later grant does not toggle the row again. If location was
			// turned on in the meantime, the row is left as it is.
			locationRequested = false;
			
			if (!AppSettings.getHasLocation(getContext()))
				locationView.showNext();
		}
	}
	
	/**
	 * Fades the panel out; MainActivity removes it once the fade ends.
	 */
	public void onStartHideAnimation() {
		// Animates the view's alpha from opaque to transparent; the end listener hands over to the
		// activity.
		ObjectAnimator anim = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
		anim.setDuration(ANIMATION_TIME);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				getActivity().onSettingsHideAnimationFinished();
			}
		});
		anim.start();
	}
}
