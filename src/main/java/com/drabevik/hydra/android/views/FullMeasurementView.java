/*
 * Shows one stored heart-rate measurement, read from the tag of a list row, as a full-screen page
 * with a fixed header (back and share controls) above a scrolling body: the BPM figure, the date,
 * an optional map, a location bar, the pulse trace, an optional note and a disclaimer. The inner
 * MapSwitcher bar shows a reverse-geocoded address and lets the user remove the saved location or
 * capture a new one. Geocoding runs on a worker thread; results are written through HistoryDAO,
 * posted back to the UI thread and pushed into the row's TagHolder so the list stays in step.
 * Sharing renders PdfPageLayout pages and writes a PDF on KitKat and later, or JPEG files (zipped
 * when there are several) on older systems, into a cache folder. The file is then offered through
 * a FileProvider share chooser. Resume, pause and destroy are forwarded to the map, the location
 * provider and the pulse view.
 */
package com.drabevik.hydra.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.pdf.PdfDocument;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanrano.helper.Dir;
import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.anchor.BaseView;
import com.drabevik.hydra.android.HeartBeatLocationProvider;
import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.MapContainer;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.TagHolder;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FullMeasurementView extends BaseView implements View.OnClickListener {
	
	/**
	 * Location bar under the map. Its click action depends on the measurement: with coordinates a
	 * tap asks to delete the location, and without them a tap starts locating. While pBar exists
	 * the bar is in its loading state.
	 */
	class MapSwitcher extends LinearLayout {
		private final FullMeasurementView mv;
		private final TextView tvStreet;
		private final ImageView button;
		/**
		 * Progress spinner that exists only while a location is being found. setState and
		 * setNoLocationPermissionState remove it and set it back to null.
		 */
		private ProgressBar pBar;
		
		/**
		 * Lays out a pin icon, the street text and an action button in one row. The button image
		 * and the bar's click listener are left for setState to fill in.
		 */
		public MapSwitcher(FullMeasurementView mv, Res res) {
			super(mv.getContext());
			
			this.mv = mv;
			
			int p5, p10;
			p5 = res.s(5);
			p10 = res.s(10);
			
			setOrientation(HORIZONTAL);
			
			Res.setBG(this, new ColorDrawable(0x30aaaaaa));
			
			setPadding(p10, 0, p10, 0);
			
			ImageView pinImg = new ImageView(getContext());
			pinImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			pinImg.setImageDrawable(res.getDrawable(R.drawable.pin_promo));
			LayoutParams lp = new LayoutParams( //
					LayoutParams.WRAP_CONTENT, //
					LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			pinImg.setLayoutParams(lp);
			addView(pinImg);
			
			tvStreet = new TextView(getContext());
			tvStreet.setSingleLine();
			tvStreet.setEllipsize(TextUtils.TruncateAt.END);
			tvStreet.setTextColor(0xff000000);
			tvStreet.setTypeface(FontUtils.getRobotoLightCached(getContext()));
			
			// A width of 0 with weight 1 makes the street text take all the space between the icon
			// and the button, so long addresses are ellipsized at the end.
			lp = new LayoutParams( //
					0, //
					LayoutParams.WRAP_CONTENT, //
					1);
			lp.leftMargin = lp.rightMargin = p10;
			lp.topMargin = lp.bottomMargin = p10;
			tvStreet.setLayoutParams(lp);
			addView(tvStreet);
			
			button = new ImageView(getContext());
			button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			button.setPadding(p5, p5, p5, p5);
			lp = new LayoutParams( //
					LayoutParams.WRAP_CONTENT, //
					LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			button.setLayoutParams(lp);
			addView(button);
		}
		
		/**
		 * First undoes any loading state, then shows either the address or the save-location
		 * prompt. The address is fetched again when the stored locale or address is missing, or
		 * when the stored locale differs from the device language. For example, a stored "de" on a
		 * device set to "en" triggers a new lookup; otherwise the cached address is shown without
		 * a lookup.
		 */
		public void setState(final MeasurementW data) {
			if (pBar != null) {
				button.setVisibility(View.VISIBLE);
				removeView(pBar);
				pBar = null;
			}
			if (hasCoordinates(data)) {
				final String language = Locale.getDefault().getLanguage();
				if (data.getLocale() == null || data.getAddress() == null
						|| (data.getLocale() != null && !data.getLocale().equals(language))) {
					
					// The callback runs on the geocoding worker thread. The database write
					// therefore happens off the UI thread, and the text update is posted to this
					// bar.
					getAddressAsync(getContext(), data, new OnAddressReadyCallback() {
						
						@Override
						public void onAddress(final String address) {
							final String text;
							if (address != null) {
								// Only a non-null address is stored, together with the current
								// language. A failed lookup leaves the stored values as they are,
								// so the next setState call tries again.
								data.setAddress(address);
								data.setLocale(Locale.getDefault().getLanguage());
								HistoryDAO.updateAddressForMeasurement( //
										getActivity().acquireDBHelper(), //
										data.getId(), //
										data.getProfileId(), //
										data.getAddress(), //
										data.getLocale());
								
								text = address;
								
							} else {
								text = getContext().getString(R.string.unable_address);
							}
							MapSwitcher.this.post(new Runnable() {
								
								@Override
								public void run() {
									tvStreet.setText(text);
									// The row's tag is refreshed only after a successful lookup,
									// so the list shows the new address.
									if (address != null) {
										((TagHolder) listItem.getTag()).setMeasurement(data);
									}
								}
							});
						}
					});
				} else
					tvStreet.setText(data.getAddress());
				
				// With coordinates a tap on the whole bar leads to deleteLocation and the button
				// shows a close icon. Without coordinates a tap leads to addLocation and the
				// button shows a refresh icon.
				this.setOnClickListener(deleteLocationClickListener);
				button.setImageDrawable(res.getDrawable(R.drawable.close));
			} else {
				tvStreet.setText(getContext().getString(R.string.save_location));
				this.setOnClickListener(addLocationClickListener);
				button.setImageDrawable(res.getDrawable(R.drawable.refresh));
			}
		}
		
		/**
		 * Both listeners delegate to the outer view through mv.
		 */
		private OnClickListener deleteLocationClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mv.deleteLocation();
			}
		};
		
		private OnClickListener addLocationClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mv.addLocation();
			}
		};
		
		/**
		 * Does nothing if a spinner already exists, so repeated calls do not stack spinners. The
		 * click listener is cleared while locating, so a second request cannot be started until
		 * the state changes again.
		 */
		public void setLoadingState() {
			if (pBar != null)
				return;
			button.setVisibility(View.GONE);
			this.setOnClickListener(null);
			pBar = new ProgressBar(getContext());
			LayoutParams pLP = new LayoutParams( //
					res.s(20), //
					res.s(20));
			pLP.gravity = Gravity.CENTER_VERTICAL;
			pBar.setLayoutParams(pLP);
			addView(pBar);
			tvStreet.setText(getContext().getString(R.string.finding_location));
		}
		
		/**
		 * Used when location permission is refused. The add-location listener is set again, so
		 * tapping the bar retries addLocation.
		 */
		public void setNoLocationPermissionState() {
			button.setVisibility(View.VISIBLE);
			this.setOnClickListener(addLocationClickListener);
			tvStreet.setText(getContext().getString(R.string.unable_to_find_location));
			
			if (pBar != null) {
				removeView(pBar);
				pBar = null;
			}
		}
	}
	
	/**
	 * Ids used by the RelativeLayout rules and by onClick. ID_TITLE goes to the back ImageView on
	 * API 21+ and to the title text on older systems, so both routes end in the back handling.
	 */
	private static final int ID_HEADER = 1;
	private static final int ID_TITLE = 2;
	private static final int ID_TV_BPM = 3;
	private static final int ID_TV_DATE = 4;
	private static final int ID_MAP = 5;
	private static final int ID_SWITCHER = 6;
	private static final int ID_SHARE = 7;
	
	/**
	 * Sentinel stored in latitude and longitude to mean "no location". hasCoordinates compares
	 * both values against it.
	 */
	public static final int INVALID_LOCATION = -1000;
	/**
	 * Map height value, used for the map's layout height and as the end value of the grow
	 * animation in onLocation.
	 */
	public static final int MAP_HEIGHT = 180;
	
	/**
	 * Header height value, used for the header itself and for the square back and share buttons.
	 */
	private static final int PAGE_HEADER_HEIGHT = 56;
	
	/**
	 * Receives null when no address could be found. getAddressAsync calls it on its worker thread,
	 * not on the UI thread.
	 */
	interface OnAddressReadyCallback {
		public void onAddress(String address);
	}
	
	/**
	 * JPEG compression quality (0 to 100) used by sharePicture.
	 */
	private static final int JPG_QUALITY = 80;
	
	private final PulseDrawView pdv;
	/**
	 * The measurement object held by the list row's TagHolder. Changes made here are handed back
	 * to the row with setMeasurement.
	 */
	private final MeasurementW data;
	
	/**
	 * Field initializers run after super(context), so getContext is already set here. The context
	 * must be a MainActivity.
	 */
	private final Res res = getActivity().getRes();
	private RelativeLayout header;
	private ImageView back;
	private ImageView share;
	private MapSwitcher switcher;
	/**
	 * Non-null only from addLocation until the first location fix or onDestroy.
	 */
	private HeartBeatLocationProvider locationProvider;
	private RelativeLayout layout;
	
	private MapContainer map;
	
	/**
	 * List row whose tag is a TagHolder. It is both the source of data and the receiver of every
	 * update to it.
	 */
	private View listItem;
	
	public FullMeasurementView(Context context, View listItem) {
		super(context);
		
		Res.setBG(this, new ColorDrawable(Color.WHITE));
		
		this.listItem = listItem;
		// The row's tag must be a TagHolder; the cast fails otherwise.
		this.data = ((TagHolder) listItem.getTag()).getMeasurementW();
		
		// Single-state colour list used as the ripple colour when getStatefulBG builds a
		// RippleDrawable on API 21+.
		final ColorStateList csl = new ColorStateList( //
				new int[][] { //
				new int[] { android.R.attr.state_enabled } }, //
				new int[] { 0xffaaaaaa });
		
		// Consumes every touch so that touches do not fall through to views beneath this page.
		this.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		RelativeLayout.LayoutParams lp;
		
		header = new RelativeLayout(getContext());
		header.setId(ID_HEADER);
		Res.setBG(header, new ColorDrawable(Color.WHITE));
		
		lp = new RelativeLayout.LayoutParams( //
				LayoutParams.MATCH_PARENT, //
				res.s(PAGE_HEADER_HEIGHT));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		header.setLayoutParams(lp);
		this.addView(header);
		
		Drawable d = res.getDrawable(R.drawable.back);
		
		// On API 21+ the back arrow is its own ImageView with a ripple. On older systems the arrow
		// is drawn as a compound drawable on the title, which then handles the click itself.
		if (EnvInfo.getOSVersion() >= 21) {
			back = new ImageView(getContext());
			
			back.setFocusable(true);
			back.setId(ID_TITLE);
			back.setScaleType(ImageView.ScaleType.CENTER);
			back.setOnClickListener(this);
			back.setImageDrawable(d);
			
			lp = new RelativeLayout.LayoutParams( //
					res.s(PAGE_HEADER_HEIGHT), //
					res.s(PAGE_HEADER_HEIGHT));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(Dir.ALIGN_PARENT_LEFT);
			
			back.setLayoutParams(lp);
			
			header.addView(back);
			Res.setBG(back, getStatefulBG( //
					csl, //
					0xffaaaaaa, //
					0, //
					null, //
					null));
		}
		
		Typeface tf = FontUtils.getRobotoLightCached(getContext());
		
		TextView tvTitle = new TextView(getContext());
		
		tvTitle.setGravity(Gravity.CENTER_VERTICAL);
		tvTitle.setText(getContext().getString(R.string.history));
		tvTitle.setTextColor(0xff000000);
		tvTitle.setTypeface(tf);
		res.ts(tvTitle, 21);
		
		if (EnvInfo.getOSVersion() >= 21) {
			lp = new RelativeLayout.LayoutParams( //
					LayoutParams.WRAP_CONTENT, //
					res.s(PAGE_HEADER_HEIGHT));
			// back exists only when the earlier API 21 check created it, so the two version checks
			// must stay in step.
			lp.addRule(Dir.RIGHT_OF, back.getId());
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			Dir.setLeftMargin(lp, res.s(10));
			
			tvTitle.setLayoutParams(lp);
			
			header.addView(tvTitle);
			
		} else {
			tvTitle.setPadding(res.s(5), 0, 0, 0);
			tvTitle.setBackgroundColor(0xffffffff);
			tvTitle.setId(ID_TITLE);
			tvTitle.setOnClickListener(this);
			tvTitle.setFocusable(true);
			tvTitle.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			tvTitle.setCompoundDrawablePadding(res.s(10));
			tvTitle.setGravity(Gravity.CENTER_VERTICAL);
			
			lp = new RelativeLayout.LayoutParams( //
					LayoutParams.WRAP_CONTENT, //
					res.s(PAGE_HEADER_HEIGHT));
			lp.addRule(Dir.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			tvTitle.setLayoutParams(lp);
			
			header.addView(tvTitle);
			
			Res.setBG(tvTitle, getStatefulBG( //
					csl, //
					0xffaaaaaa, //
					0, //
					null, //
					null));
		}
		
		share = new ImageView(getContext());
		
		share.setFocusable(true);
		share.setId(ID_SHARE);
		share.setScaleType(ImageView.ScaleType.CENTER);
		share.setOnClickListener(this);
		share.setImageDrawable(res.getDrawable(R.drawable.share));
		
		Res.setBG(share, getStatefulBG( //
				csl, //
				0xffaaaaaa, //
				0, //
				null, //
				null));
		
		lp = new RelativeLayout.LayoutParams( //
				res.s(PAGE_HEADER_HEIGHT), //
				res.s(PAGE_HEADER_HEIGHT));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(Dir.ALIGN_PARENT_RIGHT);
		
		Dir.setRightMargin(lp, res.s(10));
		
		share.setLayoutParams(lp);
		header.addView(share);
		
		ScrollView scrollView = new ScrollView(getContext());
		lp = new RelativeLayout.LayoutParams( //
				LayoutParams.MATCH_PARENT, //
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, ID_HEADER);
		
		scrollView.setLayoutParams(lp);
		this.addView(scrollView);
		
		layout = new RelativeLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams( //
				ViewGroup.LayoutParams.MATCH_PARENT, //
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		scrollView.addView(layout);
		
		TextView tvBPM = new TextView(getContext());
		
		tvBPM.setId(ID_TV_BPM);
		tvBPM.setTextColor(0xff000000);
		tvBPM.setSingleLine();
		tvBPM.setGravity(Gravity.BOTTOM);
		tvBPM.setTypeface(FontUtils.getRobotoLightCached(getContext()));
		res.ts(tvBPM, 50);
		
		SpannableString ss;
		// The number is shown at full size and the unit suffix at a quarter of that size. For a
		// bpm of 72, the span starts at index 2 (the length of "72") and runs to the end of the
		// string.
		String s = data.getBpm() + getContext().getString(R.string.bpm);
		ss = new SpannableString(s);
		ss.setSpan( //
				new RelativeSizeSpan(0.25f), //
				String.valueOf(data.getBpm()).length(), //
				s.length(), 0);
		
		tvBPM.setText(ss);
		
		lp = new RelativeLayout.LayoutParams( //
				LayoutParams.WRAP_CONTENT, //
				res.s(80));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(Dir.ALIGN_PARENT_LEFT);
		lp.topMargin = res.s(8);
		Dir.setLeftMargin(lp, res.s(15));
		
		tvBPM.setLayoutParams(lp);
		
		layout.addView(tvBPM);
		
		TextView tvDate = new TextView(getContext());
		
		tvDate.setId(ID_TV_DATE);
		tvDate.setTextColor(0xff000000);
		tvDate.setSingleLine();
		tvDate.setTypeface(FontUtils.getRobotoLightCached(getContext()));
		tvDate.setGravity(Gravity.BOTTOM);
		res.ts(tvDate, 20);
		
		tvDate.setText(getDateString(data.getDate()));
		
		// An activity icon is drawn under the date only when Utils returns a non-zero resource.
		int icon = Utils.getActivityOnIcon(data.getActivity());
		if (icon != 0) {
			tvDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, res.getDrawable(icon));
		}
		
		lp = new RelativeLayout.LayoutParams( //
				LayoutParams.WRAP_CONTENT, //
				res.s(80));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(Dir.ALIGN_PARENT_RIGHT);
		lp.topMargin = res.s(1);
		Dir.setRightMargin(lp, res.s(15));
		
		tvDate.setLayoutParams(lp);
		
		layout.addView(tvDate);
		
		// The map is requested only for measurements with coordinates. loadMap also needs maps to
		// be available, so map can still be null afterwards.
		if (hasCoordinates(data))
			loadMap();
		
		// The location bar appears only on devices with location capabilities. Otherwise switcher
		// stays null and the pulse view is anchored under the BPM text.
		if (HeartBeatLocationProvider.hasLocationCapabilities(getContext())) {
			switcher = new MapSwitcher(this, res);
			
			switcher.setId(ID_SWITCHER);
			switcher.setState(data);
			
			lp = new RelativeLayout.LayoutParams( //
					LayoutParams.MATCH_PARENT, //
					LayoutParams.WRAP_CONTENT);
			
			// The bar sits under the map when one was built, otherwise under the BPM text.
			lp.addRule(RelativeLayout.BELOW, map == null ? ID_TV_BPM : ID_MAP);
			
			switcher.setLayoutParams(lp);
			
			layout.addView(switcher);
			
		}
		
		// The PULSE
		// -------------------------
		
		pdv = new PulseDrawView(getContext(), res, data.getSeq());
		
		// The pulse view uses the literal id 10 and the note uses 11. These must not clash with
		// the ID_ constants above.
		pdv.setId(10);
		lp = new RelativeLayout.LayoutParams( //
				LayoutParams.MATCH_PARENT, //
				LayoutParams.WRAP_CONTENT);
		
		lp.addRule(RelativeLayout.BELOW, switcher == null ? ID_TV_BPM : switcher.getId());
		lp.topMargin = res.s(10);
		lp.leftMargin = lp.rightMargin = res.s(10);
		lp.bottomMargin = res.s(10);
		
		pdv.setLayoutParams(lp);
		
		layout.addView(pdv);
		
		String note = data.getNote();
		TextView tvNote = null;
		if (note != null) {
			tvNote = new TextView(getContext());
			
			tvNote.setId(11);
			
			tvNote.setText(note);
			tvNote.setTypeface(FontUtils.getRobotoLightCached(getContext()), Typeface.BOLD);
			tvNote.setTextColor(0xff111111);
			res.ts(tvNote, 14);
			
			lp = new RelativeLayout.LayoutParams( //
					LayoutParams.MATCH_PARENT, //
					LayoutParams.WRAP_CONTENT);
			
			lp.addRule(RelativeLayout.BELOW, pdv.getId());
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.topMargin = res.s(15);
			lp.leftMargin = lp.rightMargin = res.s(25);
			
			tvNote.setLayoutParams(lp);
			
			layout.addView(tvNote);
		}
		
		TextView tvDisclaimer = new TextView(getContext());
		
		s = getContext().getString(R.string.tut_message_disclaimer) //
				+ "\n" //
				+ getContext().getString(R.string.tut_message_disclaimer2);
		tvDisclaimer.setText(s);
		tvDisclaimer.setTypeface(FontUtils.getRobotoLightCached(getContext()));
		tvDisclaimer.setTextColor(0xff111111);
		tvDisclaimer.setGravity(Gravity.CENTER);
		res.ts(tvDisclaimer, 12);
		
		lp = new RelativeLayout.LayoutParams( //
				LayoutParams.MATCH_PARENT, //
				LayoutParams.WRAP_CONTENT);
		
		// The disclaimer follows the note when there is one, otherwise the pulse view.
		lp.addRule(RelativeLayout.BELOW, tvNote == null ? pdv.getId() : tvNote.getId());
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.topMargin = lp.bottomMargin = res.s(25);
		lp.leftMargin = lp.rightMargin = res.s(25);
		
		tvDisclaimer.setLayoutParams(lp);
		
		layout.addView(tvDisclaimer);
		
		// Applies the insets once now; the call also installs the listener that re-applies them
		// later.
		setViewPadding(true);
	}
	
	@TargetApi(Build.VERSION_CODES.S)
	private void setViewPadding(boolean initial) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			Window w = getActivity().getWindow();
			if (w != null) {
				View decorView = w.getDecorView();
				WindowInsets insets = decorView.getRootWindowInsets();
				if (insets != null) {
					// Ignoring visibility keeps the status-bar space reserved even while the bar
					// is hidden.
					Insets sb = insets.getInsetsIgnoringVisibility(WindowInsets.Type.statusBars());
					DisplayCutout dc = insets.getDisplayCutout();
					
					int il, it, ir, ib;
					if (dc != null) {
						il = Math.max(sb.left, dc.getSafeInsetLeft());
						it = Math.max(sb.top, dc.getSafeInsetTop());
						ir = Math.max(sb.right, dc.getSafeInsetRight());
						ib = Math.max(sb.bottom, dc.getSafeInsetBottom());
					} else {
						il = sb.left;
						it = sb.top;
						ir = sb.right;
						ib = sb.bottom;
					}
					setPadding(il, it, ir, ib);
				}
			}
			
			if (initial) {
				setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					
					public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
						setViewPadding(false);
						return insets;
					}
				});
			}
		}
		
	}
	
	// ===============
	// == RESUME ==
	// ===============
	@Override
	public void onResume() {
		super.onResume();
		
		// A locating request still in progress is restarted; onPause stops it but keeps the
		// provider.
		if (locationProvider != null)
			locationProvider.startLocating();
		if (map != null)
			map.onResume();
		if (pdv != null)
			pdv.onResume();
	}
	
	// ===============
	// == PAUSE ==
	// ===============
	@Override
	public void onPause() {
		if (locationProvider != null)
			locationProvider.stopLocating();
		if (map != null)
			map.onPause();
		
		super.onPause();
	}
	
	// ===============
	// == DESTROY ==
	// ===============
	@Override
	public void onDestroy() {
		// References are cleared after release, so later lifecycle calls skip them.
		if (locationProvider != null) {
			locationProvider.onDestroy();
			locationProvider = null;
		}
		if (map != null) {
			map.onDestroy();
			map = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Adds a full-width map of height MAP_HEIGHT under the BPM text. Callers must allow for map
	 * staying null.
	 */
	private void loadMap() {
		// A map is built only when none exists yet and maps are available.
		if (map == null && MapContainer.hasMaps(getContext())) {
			map = new MapContainer(getContext(), getActivity().getSavedInstanceState(), data);
			
			map.setId(ID_MAP);
			RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams( //
					LayoutParams.MATCH_PARENT, //
					res.s(MAP_HEIGHT));
			mp.addRule(RelativeLayout.BELOW, ID_TV_BPM);
			mp.topMargin = res.s(15);
			map.setLayoutParams(mp);
			
			layout.addView(map);
		}
	}
	
	/**
	 * Null data counts as having no coordinates. Both latitude and longitude must differ from
	 * INVALID_LOCATION.
	 */
	private boolean hasCoordinates(MeasurementW data) {
		return data != null && (data.getLongitude() != INVALID_LOCATION && data.getLatitude() != INVALID_LOCATION);
	}
	
	@Override
	protected Animation getCustomAnimation(int orientation, int id) {
		return null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case ID_SHARE:
				shareMeasurement();
				break;
			case ID_TITLE:
				getActivity().handleBackKey();
				break;
		}
	}
	
	/**
	 * PulseDrawView decides how many PDF rows there are, and one PdfPageLayout is built per row.
	 * The running count is threaded through the pages: each page receives the previous total and
	 * reports the new one via getNumCount. Export runs in a posted Runnable after this click
	 * returns. It first makes sure the cache subfolder "measurements" exists, because every export
	 * file is written there.
	 */
	private void shareMeasurement() {
		final ArrayList<RelativeLayout> pages = new ArrayList<RelativeLayout>();
		
		int num = PulseDrawView.calculateNumberOfRowsInPDF(data.getSeq());
		int count = 0;
		
		// Loops i from 0 to num - 1. When num is 0 the list stays empty and export ends in the
		// error dialog.
		for (int i = 0; i <= num - 1; i++) {
			
			PdfPageLayout pageLayout = new PdfPageLayout(getContext(), data, i, count);
			count = pageLayout.getNumCount();
			pages.add(pageLayout);
		}
		
		FullMeasurementView.this.post(new Runnable() {
			
			@Override
			public void run() {
				File dir = new File(getContext().getCacheDir(), "measurements");
				if (!dir.exists())
					dir.mkdir();
				if (EnvInfo.getOSVersion() >= Build.VERSION_CODES.KITKAT)
					sharePDF(pages);
				else
					sharePicture(pages);
			}
		});
	}
	
	/**
	 * A single page becomes one JPEG. Several pages become one JPEG per page, numbered from 1,
	 * which are then packed into a single zip shared as application/zip. File names are built from
	 * the date string with the path separator replaced by "-", so a formatted date cannot create
	 * subfolders.
	 */
	private void sharePicture(ArrayList<RelativeLayout> pages) {
		if (pages != null && pages.size() > 0) {
			if (pages.size() == 1) {
				File f = null;
				
				View view = pages.get(0);
				// getScreenShot lays the page out at the requested size before drawing it.
				Bitmap bmp = getScreenShot(view, view.getMeasuredWidth(), view.getMeasuredHeight());
				FileOutputStream fos = null;
				
				if (bmp != null) {
					f = new File(getContext().getCacheDir(), "measurements" + File.separator + "Cardiograph " //
							+ getDateString(data.getDate()).replaceAll(File.separator, "-") + ".jpg");
					try {
						fos = new FileOutputStream(f);
						bmp.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, fos);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								// forget about it
							}
						}
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setType("image/jpeg");
					Uri screenshotUri = FileProvider.getUriForFile(getContext(), //
							"com.drabevik.hydra.android.fileprovider", //
							f);
					intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
					getContext().startActivity(Intent.createChooser(intent, "Open with:"));
				}
			} else {
				FileOutputStream fos = null;
				File[] files = new File[pages.size()];
				
				for (int i = 0; i < pages.size(); i++) {
					View view = pages.get(i);
					Bitmap bmp = getScreenShot(view, view.getMeasuredWidth(), view.getHeight());
					fos = null;
					
					files[i] = new File(getContext().getCacheDir(), "measurements" + File.separator + "Cardiograph " //
							+ getDateString(data.getDate()).replaceAll(File.separator, "-") + " " + (i + 1) + ".jpg");
					
					try {
						fos = new FileOutputStream(files[i]);
						bmp.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, fos);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {// forget about it
							}
						}
					}
				}
				
				File f = new File(getContext().getCacheDir(), "measurements" + File.separator + "Cardiograph " //
						+ getDateString(data.getDate()).replaceAll(File.separator, "-") + ".zip");
				
				BufferedInputStream origin = null;
				{
					try {
						FileOutputStream dest = new FileOutputStream(f);
						ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
						// Each page file is copied in 1024-byte chunks into its own zip entry,
						// named by the file name alone, without folders.
						byte[] buffer = new byte[1024];
						for (int i = 0; i < pages.size(); i++) {
							
							FileInputStream fi = new FileInputStream(files[i].getPath());
							origin = new BufferedInputStream(fi, 1024);
							
							ZipEntry entry = new ZipEntry(files[i].getName());
							out.putNextEntry(entry);
							int count;
							while ((count = origin.read(buffer, 0, 1024)) != -1) {
								out.write(buffer, 0, count);
							}
							origin.close();
						}
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (origin != null) {
							try {
								origin.close();
							} catch (IOException e) {// forget about it
							}
						}
					}
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("application/zip");
				
				Uri screenshotUri = FileProvider.getUriForFile(getContext(), //
						"com.drabevik.hydra.android.fileprovider", //
						f);
				intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
				getContext().startActivity(Intent.createChooser(intent, "Open with:"));
			}
			
		} else {
			showErrorInExporting(pages);
		}
	}
	
	@TargetApi(21)
	private void sharePDF(ArrayList<RelativeLayout> pages) {
		// Each layout becomes one PDF page, sized to the layout's current getWidth and getHeight
		// and numbered from 1. The layout draws itself straight onto the page canvas.
		if (pages != null && pages.size() > 0) {
			
			PdfDocument pdf = new PdfDocument();
			int pageNumber = 0;
			for (RelativeLayout relativeLayout : pages) {
				PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(relativeLayout.getWidth(), relativeLayout.getHeight(), //
						++pageNumber).create();
				PdfDocument.Page page = pdf.startPage(pageInfo);
				relativeLayout.draw(page.getCanvas());
				pdf.finishPage(page);
			}
			
			File f = new File(getContext().getCacheDir(), "measurements" + File.separator + "Cardiograph " //
					+ getDateString(data.getDate()).replaceAll(File.separator, "-") + ".pdf");
			
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				pdf.writeTo(fos);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (Exception e) {}
			}
			// Closes the document after writing, which releases its pages.
			pdf.close();
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("application/pdf");
			
			Uri screenshotUri = FileProvider.getUriForFile(getContext(), //
					"com.drabevik.hydra.android.fileprovider", //
					f);
			intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
			getContext().startActivity(Intent.createChooser(intent, "Open with:"));
			
		} else {
			showErrorInExporting(pages);
		}
	}
	
	/**
	 * Chooses code 1 for a null list, 2 for an empty list and -1 otherwise, and formats it into
	 * the export_error message.
	 */
	private void showErrorInExporting(ArrayList<RelativeLayout> pages) {
		int error = -1;
		if (pages == null)
			error = 1;
		else if (pages != null && pages.size() <= 0)
			error = 2;
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(getContext().getString(R.string.error));
		builder.setMessage(getContext().getString(R.string.export_error, error));
		builder.setNeutralButton(getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * Lays the view out at (0, 0) with the given size, then draws it into a new ARGB_8888 bitmap.
	 * The layout call makes the view draw at that size even when it is not attached to a window.
	 * Memory cost is 4 bytes per pixel, so 1000 by 1400 pixels takes about 5.6 MB.
	 */
	private Bitmap getScreenShot(View view, int width, int height) {
		
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmap);
		
		view.layout(0, 0, width, height);
		
		view.draw(canvas);
		
		return bitmap;
	}
	
	/**
	 * Formats the time as a short date and short time in the default locale. The result is also
	 * used in export file names.
	 */
	public static String getDateString(long millis) {
		Date date = new Date();
		date.setTime(millis);
		
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Drawable getStatefulBG( //
			ColorStateList csl, //
			int pressedColor, //
			int defaultColor, //
			Drawable content, //
			Drawable mask) {
		
		if (EnvInfo.getOSVersion() >= 21)
			return new RippleDrawable(csl, content, mask);
		
		StateListDrawable d = new StateListDrawable();
		
		d.addState( //
				new int[] { android.R.attr.state_pressed }, //
				new ColorDrawable(pressedColor));
		
		d.addState( //
				new int[] { android.R.attr.state_focused }, //
				new ColorDrawable(pressedColor));
		
		d.addState( //
				new int[] { android.R.attr.state_hovered }, //
				new ColorDrawable(pressedColor));
		
		d.addState( //
				new int[] { 0 }, //
				new ColorDrawable(defaultColor));
		
		return d;
	}
	
	/**
	 * Asks for confirmation; the remove action sits on the negative button and close on the
	 * positive one. On remove, the stored address and locale become null and both coordinates
	 * become INVALID_LOCATION. Then the in-memory data and the row tag are updated, the bar
	 * returns to its add-location state, and the map collapses. Nothing changes if no map exists.
	 */
	private void deleteLocation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(R.string.remove_location));
		builder.setMessage(getContext().getString(R.string.remove_location_sure));
		builder.setNegativeButton(getContext().getString(R.string.remove), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (map == null)
					return;
				
				HistoryDAO.updateLocationForMeasurement( //
						getActivity().acquireDBHelper(), //
						data.getId(), //
						data.getProfileId(), //
						null, //
						null, //
						INVALID_LOCATION, //
						INVALID_LOCATION);
				data.setLocationValues(INVALID_LOCATION, INVALID_LOCATION);
				data.setAddress(null);
				
				((TagHolder) listItem.getTag()).setMeasurement(data);
				
				switcher.setState(data);
				// The collapse animation starts here, but map is released right after. The
				// animation holds its own reference to the view.
				collapse(map);
				
				map.onPause();
				map.onDestroy();
				map = null;
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * With permission, creates a provider whose fixes are posted to the UI thread for onLocation;
	 * location errors are ignored. Without permission, it asks for it, and the answer comes back
	 * through onLocationPermission. In both cases the bar shows its loading state.
	 */
	private void addLocation() {
		if (getActivity().hasLocationPermission()) {
			locationProvider = new HeartBeatLocationProvider(getContext(), new HeartBeatLocationProvider.HeartBeatLocationListener() {
				
				@Override
				public void onNewLocation(final Location location) {
					FullMeasurementView.this.post(new Runnable() {
						
						@Override
						public void run() {
							onLocation(location);
						}
					});
				}
				
				@Override
				public void onLocationError(int error) {
				}
			});
			
			locationProvider.startLocating();
		} else {
			getActivity().requestLocationPermission(false);
		}
		
		switcher.setLoadingState();
	}
	
	private void onLocation(final Location location) {
		// Once locationProvider is null, any later fix, or a fix arriving after onDestroy, is
		// dropped.
		if (location != null && locationProvider != null) {
			if (locationProvider != null) {
				locationProvider.stopLocating();
				locationProvider.onDestroy();
				locationProvider = null;
			}
			// Coordinates are stored in memory right away; they reach the database only in the
			// geocoding callback below.
			data.setLocationValues(location.getLatitude(), location.getLongitude());
			
			getAddressAsync(getContext(), data, new OnAddressReadyCallback() {
				
				@Override
				public void onAddress(String address) {
					
					// On this path the address is stored even when null, together with the
					// coordinates and the current language.
					data.setAddress(address);
					data.setLocale(Locale.getDefault().getLanguage());
					
					HistoryDAO.updateLocationForMeasurement( //
							getActivity().acquireDBHelper(), //
							data.getId(), //
							data.getProfileId(), //
							data.getAddress(), //
							data.getLocale(), //
							data.getLatitude(), //
							data.getLongitude());
					
					post(new Runnable() {
						
						@Override
						public void run() {
							switcher.setState(data);
							((TagHolder) listItem.getTag()).setMeasurement(data);
						}
					});
				}
			});
			
			((TagHolder) listItem.getTag()).setMeasurement(data);
			// The map is built from the new coordinates, and the bar is re-anchored below it.
			loadMap();
			
			// The map stays hidden until the animation starts; from then on the update listener
			// grows its height from 0.
			map.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) switcher.getLayoutParams();
			
			lp.addRule(RelativeLayout.BELOW, ID_MAP);
			
			switcher.setState(data);
			
			// Animates from 0 to the map height over 500 ms with deceleration, driving the map's
			// layout height on each frame.
			final ValueAnimator anim = ValueAnimator.ofFloat(0, res.s(MAP_HEIGHT));
			anim.setDuration(500);
			anim.setInterpolator(new DecelerateInterpolator(1));
			anim.addListener(new AnimatorListenerAdapter() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					map.setVisibility(View.VISIBLE);
					Res.cacheView(map);
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					Res.uncacheView(map);
				}
			});
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// deleteLocation or onDestroy may null the map mid-animation, so further
					// updates are skipped.
					if (map == null)
						return;
					float f = (Float) animation.getAnimatedValue();
					map.getLayoutParams().height = (int) f;
					map.requestLayout();
				}
			});
			
			// Started in a posted Runnable, after the layout changes above have been queued.
			post(new Runnable() {
				
				@Override
				public void run() {
					anim.start();
				}
			});
		}
	}
	
	/**
	 * Starts a new thread per call and asks Geocoder for one result at the stored coordinates; an
	 * IOException leaves the address null. The address joins the first address line, the locality
	 * and the country, skipping missing parts. For example, "Main St 1", no locality and country
	 * "X" give "Main St 1, X". The callback always runs on the worker thread, including when the
	 * address is null.
	 */
	public static void getAddressAsync(final Context context, //
			final MeasurementW data, //
			final OnAddressReadyCallback callback) {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Geocoder gc = new Geocoder(context, Locale.getDefault());
				List<Address> addresses = null;
				
				try {
					addresses = gc.getFromLocation(data.getLatitude(), data.getLongitude(), 1);
				} catch (IOException e) {}
				
				String address = null;
				if (addresses != null && addresses.size() > 0) {
					
					int maxLineIndex = addresses.get(0).getMaxAddressLineIndex();
					String countryName = addresses.get(0).getCountryName();
					String locality = addresses.get(0).getLocality();
					// A max line index of -1 means the result has no address lines. Only the first
					// line is used.
					String addressLine = maxLineIndex == -1 ? null : addresses.get(0).getAddressLine(0);
					
					if (addressLine == null)
						addressLine = "";
					else
						addressLine = addressLine + ", ";
					if (locality == null)
						locality = "";
					else
						locality = locality + ", ";
					if (countryName == null)
						countryName = "";
					
					address = addressLine + locality + countryName;
				}
				
				if (callback != null) {
					callback.onAddress(address);
				}
			}
		}).start();
	}
	
	private MainActivity getActivity() {
		// Fails with ClassCastException if the context is not a MainActivity.
		return ((MainActivity) getContext());
	}
	
	/**
	 * Shrinks the view from its measured height to 0, then sets it to GONE. The duration in
	 * milliseconds equals the height in dp. For example, a 540 px view at density 3 is 180 dp, so
	 * it collapses in 180 ms.
	 */
	public static void collapse(final View view) {
		final int initialHeight = view.getMeasuredHeight();
		
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the final frame the view is hidden instead of sized to 0, so its layout
				// height keeps the last value it was given.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}
			
			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		
		a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
		view.startAnimation(a);
	}
	
	@Override
	public int getViewTypeId() {
		return 0;
	}
	
	@Override
	protected void initLayoutParams() {
	}
	
	@Override
	protected void onChangeOrientation(boolean portrait) {
	}
	
	@Override
	public boolean onHNMessage(Message msg, int what) {
		return false;
	}
	
	public void onLocationPermission(boolean granted) {
		// A granted permission retries addLocation; a refusal shows the error state, where tapping
		// the bar tries again.
		if (granted)
			addLocation();
		else
			switcher.setNoLocationPermissionState();
	}
}
