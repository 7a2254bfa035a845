/*
 * Shows the default profile's measurement history as a list that animates its rows and can switch
 * to an empty-state label. Background threads query the database and post cursors, wrapped in
 * CursorW or DeleteW, back through onHNMessage. onHNMessage hands them to initLayout for a fresh
 * load or to moveRows after a delete. A tap opens a FullMeasurementView over the activity's main
 * layout, and a long press asks to delete the row, fades it out, deletes in the background, then
 * slides the remaining rows into place. The fields fmv and isInAnim, and the list's enabled state,
 * are shared by these paths so that only one overlay exists and the list ignores taps while rows
 * move.
 */
package com.drabevik.hydra.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.TagHolder;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.DBCloseable;
import com.drabevik.hydra.android.db.dao.DBForceExecThread;
import com.drabevik.hydra.android.db.dao.DBLameThread;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.db.dao.ProfileW;
import com.drabevik.hydra.android.misc.PulseDrawer;
import com.drabevik.hydra.android.misc.SimpleBPMTextView;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryView extends BasicView implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Set when onBuildInterface has already started a load, so the onResume that follows skips a
	 * second LoadHistory and clears the flag.
	 */
	private boolean skipOnResumeLoad = false;
	private ListView listView;
	/**
	 * Overlay opened by a row tap; while non-null, further taps are ignored and back closes it
	 * instead of leaving the view.
	 */
	private FullMeasurementView fmv;
	
	private HistoryAdapter adapter;
	private TextView tvNoResults;
	/**
	 * True while the overlay's open or close animation runs; showFullMeasurement and
	 * hideFullMeasurementView both return early while it is set.
	 */
	private boolean isInAnim;
	private AlertDialog dlgDelete;
	/**
	 * Item id to pre-delete top position of each visible surviving row, refilled by moveRows on
	 * every delete and read back after relayout to find how far each row moved.
	 */
	private final HashMap<Long, Integer> itemIdTopMap = new HashMap<Long, Integer>();
	
	public HistoryView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onBuildInterface() {
		// A true result from the superclass ends the build here, and no load is started.
		if (super.onBuildInterface()) {
			return true;
		}
		
		setDefaultBackground();
		
		new LoadHistory(getActivity()).start();
		// onResume normally follows the build, and without this flag it would start a duplicate
		// load.
		skipOnResumeLoad = true;
		
		return false;
	}
	
	/**
	 * Runs on the UI thread with the wrapper posted by a load thread. A closed database, or a
	 * missing or empty cursor, closes the wrapper and replaces the list with the no-results label.
	 * Otherwise the cursor goes to the adapter, either a new one or by changeCursor, which closes
	 * the previous cursor. The ListView is created and added once and reused on later loads.
	 */
	private void initLayout(CursorW w) {
		final Context ctx = getContext();
		Res r = getRes();
		
		Cursor c = w.getCursor();
		if (!getActivity().acquireDBHelper().isOpen() || w == null || c == null || c.getCount() <= 0) {
			if (w != null) {
				w.close();
			}
			removeListView();
			showNoResults(false);
			return;
		}
		
		if (adapter == null) {
			adapter = new HistoryAdapter(ctx, w.getCursor(), r);
		} else {
			adapter.changeCursor(w.getCursor());
		}
		
		if (listView == null) {
			listView = new ListView(ctx);
			listView.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			));
			
			listView.setDividerHeight(0);
			listView.setSelector(CommonUtils.getSelectorDrawable());
			listView.setOnItemLongClickListener(this);
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);
			addView(listView);
		} else {
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * changeCursor(null) closes the adapter's cursor before the adapter reference is dropped, so
	 * no cursor is left open once the list is gone.
	 */
	private void removeListView() {
		if (listView != null) {
			removeView(listView);
			listView = null;
		}
		
		if (adapter != null) {
			adapter.changeCursor(null);
			adapter = null;
		}
	}
	
	/**
	 * Removes any earlier label first, so repeated calls never stack two labels. With anim set,
	 * the new label fades in from transparent over 200 ms.
	 */
	private void showNoResults(boolean anim) {
		removeNoResults();
		
		Context ctx = getContext();
		Res r = getRes();
		
		int side = r.s(15);
		
		RelativeLayout.LayoutParams lpNoResults = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		lpNoResults.addRule(RelativeLayout.CENTER_IN_PARENT);
		lpNoResults.leftMargin = lpNoResults.rightMargin = side;
		
		tvNoResults = new TextView(ctx);
		tvNoResults.setLayoutParams(lpNoResults);
		tvNoResults.setTextColor(COLOR_TEXT_DARK);
		r.ts(tvNoResults, 22);
		tvNoResults.setTypeface(FontUtils.getRobotoLightCached(ctx));
		tvNoResults.setText(ctx.getString(R.string.no_measurements));
		addView(tvNoResults);
		
		if (anim) {
			final ObjectAnimator anim2 = ObjectAnimator.ofFloat(
					tvNoResults,
					"alpha",
					0f, 1f
			);
			anim2.setInterpolator(new LinearInterpolator());
			anim2.setDuration(200);
			anim2.addListener(new AnimatorListenerAdapter() {
				
				// onAnimationEnd can be delivered more than once; hasEnded makes the handler act
				// only on the first call.
				private boolean hasEnded = false;
				private boolean canceled = false;
				
				@Override
				public void onAnimationCancel(Animator animation) {
					canceled = true;
				}
				
				@Override public void onAnimationEnd(Animator animation) {
					if (hasEnded) {
						return;
					}
					
					hasEnded = true;
					
					// A cancelled fade would leave the label partly transparent, so full opacity
					// is forced on the next frame if the label still exists.
					if (canceled) {
						post(new Runnable() {
							@Override
							public void run() {
								if (tvNoResults != null) {
									tvNoResults.setAlpha(1f);
								}
							}
						});
					}
				}
			});
			
			anim2.start();
		}
	}
	
	private void removeNoResults() {
		if (tvNoResults != null) {
			removeView(tvNoResults);
			tvNoResults = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume reloads the history, except the one right after the build, which only clears
		// the flag.
		if (!skipOnResumeLoad) {
			new LoadHistory(getActivity()).start();
		} else {
			skipOnResumeLoad = false;
		}
		
		if (fmv != null) {
			fmv.onResume();
		}
	}
	
	@Override
	public void onPause() {
		// Dismisses any pending delete confirmation before the overlay and superclass are paused.
		closeDeleteDlg();
		if (fmv != null) {
			fmv.onPause();
		}
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Closes the adapter's cursor through changeCursor(null) when the view is destroyed.
		if (adapter != null && adapter.getCursor() != null) {
			adapter.changeCursor(null);
		}
		
		if (fmv != null) {
			fmv.onDestroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onBackPressed() {
		// Back is always consumed: an open overlay is closed first, and only without one does the
		// activity animate to the main view.
		if (fmv != null) {
			hideFullMeasurementView();
			return true;
		}
		
		getActivity().animateToView(MainActivity.ID_VIEW_HISTORY, MainActivity.ID_VIEW_MAIN, null, true);
		
		return true;
	}

	@Override
	public boolean onHNMessage(Message m, int what) {
		// History loads come from both LoadHistory and LoadHistoryWearForce.
		if (m.what == MainActivity.HANDLER_MSG_HISTORY_LOADED) { // LoadHistory
			initLayout((CursorW) m.obj);
			return true;
		}
		
		if (m.what == MainActivity.HANDLER_MSG_HISTORY_DELETED) { // DeleteMeasurement
			moveRows((DeleteW) m.obj);
			return true;
		}
		
		if (m.what == MainActivity.HANDLER_MSG_WEAR_FORCED_REFRESH) {
			if (isLive()) {
				// A null payload becomes -1, which LoadHistoryWearForce treats as "reload whatever
				// the default profile is".
				Long profileId = -1L;
				if (m.obj != null) {
					profileId = (Long)m.obj;
				}
				
				new LoadHistoryWearForce(getActivity(), profileId).start();
			}
			
			return true;
		}
		
		return false;
	}
	
	//#### CALLBACKS
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's row id is the measurement id later passed to DeleteMeasurement.
		showDeleteDialog(view, id);
		
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showFullMeasurement(view, id);
	}
	
	private void showFullMeasurement(View clicked, long id) {
		// Ignored with no list, during an overlay animation, or when an overlay is already open,
		// so at most one FullMeasurementView exists.
		if (adapter == null || listView == null || isInAnim || fmv != null) {
			return;
		}
		
		// Keeps rows behind the overlay from taking taps; hideFullMeasurementView re-enables the
		// list.
		listView.setEnabled(false);
		
		fmv = new FullMeasurementView(getContext(), clicked);
		fmv.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));
		
		// The overlay goes into the activity's main layout rather than this view, so it covers the
		// whole screen.
		getActivity().getMainLayout().addView(fmv);
		
		AnimatorSet anim = new AnimatorSet();
		anim.setInterpolator(new LinearInterpolator());
		// Grows from zero scale at 30% opacity to full size and opacity over 300 ms.
		anim.setDuration(300);
		
		ObjectAnimator oaX = ObjectAnimator.ofFloat(fmv, "scaleX", 0f, 1f);
		ObjectAnimator oaY = ObjectAnimator.ofFloat(fmv, "scaleY", 0f, 1f);
		ObjectAnimator oaA = ObjectAnimator.ofFloat(fmv, "alpha", 0.3f, 1f);
		anim.playTogether(oaX, oaY, oaA);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				isInAnim = true;
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				isInAnim = false;
			}
		});
		
		anim.start();
	}
	
	private void hideFullMeasurementView() {
		// Closing is ignored while any overlay animation is running, so an open cannot be cut
		// short by a close.
		if (isInAnim || fmv == null) {
			return;
		}
		
		AnimatorSet anim = new AnimatorSet();
		anim.setInterpolator(new LinearInterpolator());
		anim.setDuration(300);
		
		// Slides the overlay down by r.s(100) while fading it out over 300 ms.
		ObjectAnimator oaY = ObjectAnimator.ofFloat(fmv, "translationY", 0f, getRes().s(100));
		ObjectAnimator oaA = ObjectAnimator.ofFloat(fmv, "alpha", 1f, 0f);
		anim.playTogether(oaY, oaA);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The overlay is paused and the list re-enabled as soon as the close starts, not
				// when it ends.
				fmv.onPause();
				isInAnim = true;
				listView.setEnabled(true);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				isInAnim = false;
				// Destroy, detach and clear happen only after the slide ends; clearing fmv is what
				// allows the next tap to open a new overlay.
				fmv.onDestroy();
				getActivity().getMainLayout().removeView(fmv);
				fmv = null;
			}
		});
		
		anim.start();
	}
	
	private void closeDeleteDlg() {
		if (dlgDelete != null) {
			dlgDelete.dismiss();
			dlgDelete = null;
		}
	}
	
	private void showDeleteDialog(final View v, final long id) {
		// Closes any open dialog first, so only one confirmation exists; "no" just dismisses it.
		closeDeleteDlg();
		
		Context ctx = getContext();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(R.string.delete_measurement_q)
			.setNegativeButton(android.R.string.no, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteMeasurement(v, id);
				}
			});
		
		dlgDelete = builder.create();
		dlgDelete.show();
	}
	
	/**
	 * Fades the confirmed row to transparent over 200 ms, then starts the background delete. The
	 * list stays disabled until moveRows or the empty-state path re-enables or removes it. count
	 * is taken before the delete starts. For example, with 5 rows the thread refetches the history
	 * and moveRows animates. With 1 row it skips the refetch, and the list is swapped for the
	 * fading-in label on the next frame.
	 */
	void deleteMeasurement(View v, long id) {
		if (adapter == null || listView == null) {
			return;
		}
		
		listView.setEnabled(false);
		
		final int count = adapter.getCount();
		
		ObjectAnimator deleteAnim = ObjectAnimator.ofFloat(
				v,
				"alpha",
				0f
		);
		deleteAnim.setInterpolator(new LinearInterpolator());
		deleteAnim.setDuration(200);
		deleteAnim.addListener(new AnimatorListenerAdapter() {
			// onAnimationEnd may fire more than once; the flag keeps a second delete thread from
			// starting.
			private boolean hasEnded = false;
			
			@Override public void onAnimationEnd(Animator animation) {
				if (hasEnded) {
					return;
				}
				
				hasEnded = true;
				
				if (count > 1) {
					new DeleteMeasurement(getActivity(), id, true).start();
				} else {
					new DeleteMeasurement(getActivity(), id, false).start();
					
					post(new Runnable() {
						@Override
						public void run() {
							removeListView();
							showNoResults(true);
						}
					});
				}
			}
		});
		
		deleteAnim.start();
	}
	
	/**
	 * Runs with the cursor refetched after a delete. An empty result replaces the list with the
	 * label. Otherwise the current tops of visible rows are recorded, the cursor is swapped, and
	 * the next pre-draw offsets each moved row back to its old place with translationY before
	 * animating it to 0. Rows that were not visible before are placed one row height (plus
	 * divider) away from their new top. If the deleted row was at or above them they start below,
	 * otherwise above. Example: row height 100, deleted row top 200, a newly shown row at top 400
	 * starts at 500 and slides up by 100.
	 */
	private void moveRows(DeleteW w) {
		if (w.getCursor() == null || w.getCursor().getCount() <= 0) {
			removeListView();
			showNoResults(true);
			return;
		}
		
		final int firstVisiblePosition = listView.getFirstVisiblePosition();
		final int childCount = listView.getChildCount();
		
		itemIdTopMap.clear();
		int deletedTop = 0;
		for (int i = 0; i < childCount; i++) {
			View child = listView.getChildAt(i);
			
			long itemId = adapter.getItemId(firstVisiblePosition + i);
			if (itemId != w.getId()) {
				itemIdTopMap.put(itemId, child.getTop());
			} else {
				// The faded view will be recycled for another row after the swap, so its alpha is
				// restored now.
				child.setAlpha(1f);
				deletedTop = child.getTop();
			}
		}
		
		adapter.changeCursor(w.getCursor());
		// With no rows left, or no surviving visible row recorded, nothing can be animated, so the
		// list is simply re-enabled.
		if (adapter.getCount() <= 0 || itemIdTopMap.size() <= 0) {
			listView.setEnabled(true);
			return;
		}
		
		final ViewTreeObserver observer = listView.getViewTreeObserver();
		final int deletedTop2 = deletedTop;
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed on its first call, so the offsets are applied only to the first layout
				// after the cursor swap.
				observer.removeOnPreDrawListener(this);
				
				boolean listEnable = true;
				
				int firstVisiblePosition = listView.getFirstVisiblePosition();
				final int childCount = listView.getChildCount();
				
				ArrayList<Animator> animators = new ArrayList<Animator>();
				
				for (int i = 0; i < childCount; i++) {
					final View child = listView.getChildAt(i);
					
					long itemId = adapter.getItemId(firstVisiblePosition + i);
					Integer startTop = itemIdTopMap.get(itemId);
					int top = child.getTop();
					
					if (startTop == null) {
						int childHeight = child.getHeight() + listView.getDividerHeight();
						
						if (deletedTop2 <= top) {
							startTop = top + childHeight;
						} else {
							startTop = top - childHeight;
						}
					}
					
					// Example: a row that was at top 300 and is now at 150 gets delta 150, so it
					// is first drawn where it was and then slides up.
					int delta = startTop - top;
					if (delta != 0) {
						child.setTranslationY(delta);
						
						ObjectAnimator av = ObjectAnimator.ofFloat(
								child,
								"translationY",
								0
						);
						
						// Only the first moving row's animator re-enables the list, on the next
						// frame after it ends; all animators share the 200 ms duration.
						if (listEnable) {
							listEnable = false;
							
							av.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator a) {
									child.post(new Runnable() {
										@Override
										public void run() {
											listView.setEnabled(true);
										}
									});
								}
							});
						}
						
						animators.add(av);
					}
				}
				
				// No row moved, so no animator will re-enable the list and it is re-enabled on the
				// next frame instead.
				if (listEnable) {
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setEnabled(true);
						}
					});
				} else {
					AnimatorSet as = new AnimatorSet();
					as.playTogether(animators);
					as.setInterpolator(new AccelerateDecelerateInterpolator());
					as.setDuration(200);
					as.start();
				}
				
				// Returning true lets this frame draw with the offsets already applied.
				return true;
			}
		});
	}
	
	@Override
	public void onBeforeAnimation() {
		super.onBeforeAnimation();
		
		// Paired with Res.uncacheView in onAfterAnimation, around the view-switch animation.
		if (listView != null) {
			Res.cacheView(listView);
		}
	}
	
	@Override
	public void onAfterAnimation(boolean flush) {
		if (listView != null) {
			Res.uncacheView(listView);
		}
		super.onAfterAnimation(flush);
	}
	
	public void onLocationPermission(boolean granted) {
		// The permission result only matters to an open overlay; with none it is dropped.
		if (fmv != null) {
			fmv.onLocationPermission(granted);
		}
	}
	
	@Override public int getViewTypeId() { return MainActivity.ID_VIEW_HISTORY; }
	
	/**
	 * Reads the default profile's history on a background thread. When sendToHandler returns
	 * false, the cursor is closed here. Otherwise ownership passes to initLayout through the
	 * handler message.
	 */
	private static class LoadHistory extends DBLameThread {
		
		public LoadHistory(MainActivity ma) {
			super(ma);
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			Cursor cursor = HistoryDAO.getHistoryForDefaultProfile(dbHelper);
			if (!sendToHandler(MainActivity.HANDLER_MSG_HISTORY_LOADED, new CursorW(cursor), 0) && cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Holds a cursor that may be null. close() nulls the field, so a second call does nothing.
	 */
	private static class CursorW implements DBCloseable {
		private Cursor c;
		
		public CursorW(Cursor c) {
			this.c = c;
		}
		
		public Cursor getCursor() {
			return c;
		}

		@Override
		public void close() {
			if (c != null) {
				c.close();
				c = null;
			}
		}
	}
	
	/**
	 * Reloads only when the default profile exists and its id matches, or the id is -1. Otherwise
	 * nothing is posted and the shown list stays as it was.
	 */
	private static class LoadHistoryWearForce extends DBLameThread {
		
		private final long id;
		
		public LoadHistoryWearForce(MainActivity ma, long id) {
			super(ma);
			
			this.id = id;
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			ProfileW defaultProfile = ProfileDAO.getDefaultProfile(dbHelper);
			if (defaultProfile != null && (defaultProfile.getId() == id || id == -1)) {
				Cursor cursor = HistoryDAO.getHistoryForDefaultProfile(dbHelper);
				if (!sendToHandler(MainActivity.HANDLER_MSG_HISTORY_LOADED, new CursorW(cursor), 0) && cursor != null) {
					cursor.close();
				}
			}
		}
	}
	
	/**
	 * Carries the deleted measurement's id with the refreshed cursor, so moveRows can tell the
	 * removed row apart while recording positions.
	 */
	private static class DeleteW extends CursorW {
		private final long id;
		
		public DeleteW(Cursor c, long id) {
			super(c);
			
			this.id = id;
		}
		
		public long getId() {
			return id;
		}
	}
	
	/**
	 * Deletes the measurement, calls ProfileDAO.updateDefaultAccessed, and refetches the history
	 * only when fetchAll is set. It always sends HANDLER_MSG_HISTORY_DELETED_ALERT with the id,
	 * including when it was the last row.
	 */
	private static class DeleteMeasurement extends DBForceExecThread {
		private final long id;
		private boolean fetchAll;
		
		public DeleteMeasurement(MainActivity ma, long id, boolean fetchAll) {
			super(ma);
			
			this.id = id;
			this.fetchAll = fetchAll;
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			HistoryDAO.deleteMeasurement(dbHelper, id);
			
			ProfileDAO.updateDefaultAccessed(dbHelper);
			
			if (fetchAll) {
				Cursor cursor = HistoryDAO.getHistoryForDefaultProfile(dbHelper);
				sendToHandler(MainActivity.HANDLER_MSG_HISTORY_DELETED, new DeleteW(cursor, id), 0);
			}
			
			sendToHandler(MainActivity.HANDLER_MSG_HISTORY_DELETED_ALERT, id, 0);
		}
	}
	
	//###### ADAPTER
	public static class HistoryAdapter extends CursorAdapter {
		/**
		 * Top padding of every row and also the left padding of the "bpm" label.
		 */
		private final int hTopPad;
		private final int hBottomPad;
		private final String dateFormat;
		private final Res r;
		
		private static final int ID_BPM = 31410;
		private static final int ID_DATE = 31411;
		private static final int ID_DRAWER = 31412;
		
		public HistoryAdapter(Context context, Cursor cursor, Res r) {
			super(context, cursor, 0);
			
			this.r = r;
			
			hTopPad = r.s(5);
			hBottomPad = r.s(15);
			// Picked once when the adapter is built, from the device's 24-hour setting; a new
			// setting applies only once a new adapter is created.
			dateFormat = (DateFormat.is24HourFormat(context)) ? "dd MMM kk:mm" : "dd MMM h:mm aa";
		}
		
		/**
		 * Filled by calcBPMTopPad on the first newView and reused for every later row; -1 means
		 * not measured yet.
		 */
		private int bpmTopPad = -1;
		private int bpmAscent = -1;
		private int iconH = -1;
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			HistoryUIHolder holder = new HistoryUIHolder();
			
			int side = r.s(DEFAULT_MARGIN);
			
			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));
			
			rl.setPadding(0, hTopPad, 0, 0);
			
	        RelativeLayout.LayoutParams lpBPM = new RelativeLayout.LayoutParams(
	        		ViewGroup.LayoutParams.WRAP_CONTENT,
	        		ViewGroup.LayoutParams.WRAP_CONTENT
	        );
	        lpBPM.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        lpBPM.addRule(Dir.ALIGN_PARENT_LEFT);
	        Dir.setLeftMargin(lpBPM, side);
			
	        int bpmSize = r.s(getBPMTextSize());
			SimpleBPMTextView tvBPM = new SimpleBPMTextView(context);
			tvBPM.setId(ID_BPM);
			tvBPM.setLayoutParams(lpBPM);
			tvBPM.setTextColor(COLOR_TEXT_DARK);
			tvBPM.setRawTextSize(bpmSize);
			tvBPM.setTypeface(FontUtils.getRobotoThin(context));
			rl.addView(tvBPM);
			
			holder.tvBPM = tvBPM;

	        boolean smallTextSize = (ScreenInfo.getSize() == Configuration.SCREENLAYOUT_SIZE_SMALL);
	        
			// measured once and reused for every row
			if (bpmTopPad < 0 || bpmAscent < 0 || iconH < 0) {
				int[] bpmArr = calcBPMTopPad(context, r, smallTextSize);
				bpmTopPad = bpmArr[0];
				bpmAscent = bpmArr[1];
				iconH = bpmArr[2];
			}
			
			RelativeLayout.LayoutParams lpBPMTxt = new RelativeLayout.LayoutParams(
	        		ViewGroup.LayoutParams.WRAP_CONTENT,
	        		ViewGroup.LayoutParams.WRAP_CONTENT
	        );
			lpBPMTxt.addRule(Dir.RIGHT_OF, ID_BPM);
			
			TextView tvBPMTxt = new TextView(context);
			tvBPMTxt.setLayoutParams(lpBPMTxt);
			tvBPMTxt.setTextColor(COLOR_TEXT_DARK);
			r.ts(tvBPMTxt, 18);
			tvBPMTxt.setTypeface(FontUtils.getRobotoLightCached(context));
			// Top padding from calcBPMTopPad moves the smaller label down toward the large
			// number's baseline.
			tvBPMTxt.setPadding(hTopPad, bpmTopPad, 0, 0);
			tvBPMTxt.setText(context.getString(R.string.bpm).toLowerCase());
			rl.addView(tvBPMTxt);
			
			// ID_DATE
			RelativeLayout.LayoutParams lpDate = new RelativeLayout.LayoutParams(
	        		ViewGroup.LayoutParams.WRAP_CONTENT,
	        		ViewGroup.LayoutParams.WRAP_CONTENT
	        );
			lpDate.addRule(Dir.ALIGN_PARENT_RIGHT);
			lpDate.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			Dir.setRightMargin(lpDate, side);
	        
			TextView tvDate = new TextView(context);
			tvDate.setId(ID_DATE);
			tvDate.setLayoutParams(lpDate);
			tvDate.setTextColor(COLOR_TEXT_DARK);
			r.ts(tvDate, smallTextSize ? 12 : 14);
			tvDate.setTypeface(FontUtils.getRobotoLightCached(context));
			// Example: a BPM ascent of 60 moves the date down by 6.
			tvDate.setPadding(0, (int)(bpmAscent * 0.1f), 0, 0);
	        
			rl.addView(tvDate);
			holder.tvDate = tvDate;
			
			// ACTIVITY
			final RelativeLayout.LayoutParams lpAct = new RelativeLayout.LayoutParams((int)(iconH / 1.067), iconH);
			lpAct.addRule(Dir.ALIGN_PARENT_RIGHT);
			lpAct.addRule(RelativeLayout.BELOW, ID_DATE);
			lpAct.topMargin = r.s(smallTextSize ? 1 : 3);
			Dir.setRightMargin(lpAct, side);
			
			final View vActivity = new View(context);
			vActivity.setLayoutParams(lpAct);
			rl.addView(vActivity);
			holder.activity = vActivity;
			
			RelativeLayout.LayoutParams lpPD = new RelativeLayout.LayoutParams(
	        		ViewGroup.LayoutParams.MATCH_PARENT,
	        		r.s(50)
	        );
			lpPD.addRule(RelativeLayout.BELOW, ID_BPM);
			lpPD.bottomMargin = hBottomPad;
			
			PulseDrawer pd = new PulseDrawer(context);
			pd.setId(ID_DRAWER);
			pd.setLayoutParams(lpPD);
	        pd.setHasTimeScale(false);
	        pd.setLeftOffset(r.s(25));
	        pd.setPulseWidth(r.s(1));
			rl.addView(pd);
			holder.drawer = pd;
			
			RelativeLayout.LayoutParams lpSep = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					r.s(1)
            );
	        // The separator hangs below the pulse drawer, so it is the row's last element.
	        lpSep.addRule(RelativeLayout.BELOW, ID_DRAWER);
	        Dir.setRightMargin(lpSep, side);
	        
			View vSep = new View(context);
			vSep.setLayoutParams(lpSep);
			Res.setBG(vSep, new ColorDrawable(0xFFEFEFEF));
			rl.addView(vSep);
			holder.separator = vSep;
			
			rl.setTag(new TagHolder(holder, null));
			return rl;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Object tagCheck = view.getTag();
			if (tagCheck == null) {
				return;
			}
			
			HistoryUIHolder holder = ((TagHolder)tagCheck).getUIHolder();
			MeasurementW measurement = MeasurementW.extractMeasurement(cursor);
			view.setTag(new TagHolder(holder, measurement));
			
			holder.tvBPM.setText(String.valueOf(measurement.getBpm()));
			holder.tvDate.setText(DateFormat.format(dateFormat, measurement.getDate()));
			
			int actId = Utils.getActivityOnIcon(measurement.getActivity());
			// A positive id shows a copy of the icon drawable with the colour filter applied, so
			// the filter lands on the copy rather than on the drawable from getDrawable. Otherwise
			// the icon view is set to GONE.
			if (actId > 0) {
				if (holder.activity.getVisibility() != View.VISIBLE) {
					holder.activity.setVisibility(View.VISIBLE);
				}
				
				BitmapDrawable bd = (BitmapDrawable) r.getDrawable(actId);
				Drawable td = r.createBitmapDrawable(bd.getBitmap());
				td.setColorFilter(0xFF191919, PorterDuff.Mode.SRC_IN);
				Res.setBG(holder.activity, td);
			} else {
				holder.activity.setVisibility(View.GONE);
			}
			
			String seq = measurement.getSeq();
			// A null or empty stored sequence is replaced by a default one built from the BPM
			// value.
			if (TextUtils.isEmpty(seq)) {
				seq = CommonUtils.getDefaultPulseSequence(measurement.getBpm());
			}
			holder.drawer.setPulseSequence(seq);
			
			// the last row has no separator
			if (cursor.getPosition() == cursor.getCount() - 1) {
				// The visibility is checked before setting it, so a bind that changes nothing does
				// not request a relayout.
				if (holder.separator.getVisibility() != View.GONE) {
					holder.separator.setVisibility(View.GONE);
				}
			} else {
				if (holder.separator.getVisibility() != View.VISIBLE){
					holder.separator.setVisibility(View.VISIBLE);
				}
			}
		}
		
		/**
		 * 46 on small screens and 54 otherwise; calcBPMTopPad and newView both pass it through
		 * r.s.
		 */
		private static int getBPMTextSize() {
			if (ScreenInfo.getSize() == Configuration.SCREENLAYOUT_SIZE_SMALL) {
				return 46;
			}
			
			return 54;
		}
		
		/**
		 * Measures font ascents to get three values: the label's top padding, the BPM ascent and
		 * the icon height. Paint.ascent is negative, so it is made positive for the BPM font but
		 * added as is for the others. Example, non-small: a BPM ascent of 50 and a label ascent of
		 * -17 give padding 50 - 18.19 = 31. With a date ascent of -13, the value is 50 - 8.5 - 13
		 * = 28.5, and the icon is that minus r.s(3), truncated.
		 */
		private static int[] calcBPMTopPad(Context ctx, Res r, boolean smallTextSize) {
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setDither(true);
			p.setTypeface(FontUtils.getRobotoLightCached(ctx));
			p.setTextSize(r.s(18));
			float labelAscent = p.ascent();
			
			p.setTextSize(r.s(getBPMTextSize()));
			p.setTypeface(FontUtils.getRobotoThin(ctx));
			float ascent = Math.abs(p.ascent());
			
			p.setTextSize(r.s(smallTextSize ? 12 : 14));
			float dateAscent = (ascent - (smallTextSize ? ascent * 0.05f : ascent * 0.17f)) + p.ascent();
			int iconDelta = (smallTextSize) ? 1 : 3;
			
			// top padding of the "bpm" label, ascent of the BPM text, activity icon height
			return new int[] {
					(int)Math.max(ascent + (labelAscent * 1.07f), 0),
					(int)ascent,
					(int)(dateAscent - r.s(iconDelta))
			};
		}
		
		/**
		 * Child views of one row, kept in the row's tag so bindView fills them without searching
		 * the layout.
		 */
		public static class HistoryUIHolder {
			SimpleBPMTextView tvBPM;
			TextView tvDate;
			View activity;
			PulseDrawer drawer;
			View separator;
		}
	}
	//###### /ADAPTER
}
