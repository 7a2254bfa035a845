/*
 * Lists the stored profiles and lets the user make one the default, or add, rename, reset or
 * delete one, with each database change run on a background thread that reports back through the
 * activity's handler. Loads start in onBuildInterface and onResume; their results arrive in
 * onHNMessage and are pushed into ProfilesAdapter, and change messages trigger a fresh load while
 * the view is live. Names are typed into an EditNameView that grows over a dim layer; editView,
 * dimView, editAnim and isHiding together track that box, and removeEditNameView clears all four.
 * At most one dialog is kept open, through dlg.
 */
package com.drabevik.hydra.android.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.Dir;
import com.lanrano.helper.Res;
import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.R;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.DBForceExecThread;
import com.drabevik.hydra.android.db.dao.DBLameThread;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.db.dao.ProfileW;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.drabevik.hydra.android.utils.FontUtils;
import com.drabevik.hydra.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProfilesView extends BasicView implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener, EditNameView.IEditNameCB {
	
	/**
	 * Sent once a tapped profile is stored as the default; only this view reads it.
	 */
	private static final int HANDLER_MSG_DEFAULT_SET = 35;
	
	/**
	 * Set by onBuildInterface so that the onResume right after it does not load a second time;
	 * that onResume clears it.
	 */
	private boolean skipOnResumeLoad = false;
	private ListView listView;
	private ProfilesAdapter adapter;
	private View btnAdd;
	/**
	 * Exists only while a name box is up; it is null at the same times as editView.
	 */
	private View dimView;
	private EditNameView editView;
	/**
	 * The show or hide animation now running; an end callback acts only if its own set is still
	 * this one.
	 */
	private AnimatorSet editAnim;
	/**
	 * True from hideEditNameView until removeEditNameView, which blocks a second hide or save
	 * while the box shrinks.
	 */
	private boolean isHiding;
	/**
	 * The open actions or confirm dialog; it is dismissed before another one opens and on pause.
	 */
	private AlertDialog dlg;
	
	public ProfilesView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onBuildInterface() {
		// When the base class returns true, nothing below is built and true is passed on.
		if (super.onBuildInterface()) {
			return true;
		}
		
		setDefaultBackground();
		
		Context ctx = getContext();
		Res r = getRes();
		int side = r.s(DEFAULT_MARGIN);
		int btnSize = r.s(48);
		
		adapter = new ProfilesAdapter(ctx, r);
		
		listView = new ListView(ctx);
		listView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));
		listView.setDividerHeight(0);
		listView.setSelector(CommonUtils.getSelectorDrawable());
		// The bottom padding keeps the last row clear of the add button.
		listView.setPadding(0, 0, 0, btnSize + 2 * side);
		listView.setClipToPadding(false);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(adapter);
		addView(listView);
		
		RelativeLayout.LayoutParams lpAdd = new RelativeLayout.LayoutParams(btnSize, btnSize);
		lpAdd.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lpAdd.addRule(Dir.ALIGN_PARENT_RIGHT);
		lpAdd.bottomMargin = side;
		Dir.setRightMargin(lpAdd, side);
		
		btnAdd = new View(ctx);
		btnAdd.setLayoutParams(lpAdd);
		Res.setBG(btnAdd, r.getDrawable(R.drawable.plus_icon));
		btnAdd.setContentDescription(ctx.getString(R.string.add_profile));
		btnAdd.setOnClickListener(this);
		addView(btnAdd);
		
		// LoadProfiles reports through HANDLER_MSG_PROFILES_FETCHED, which onHNMessage hands to
		// the adapter.
		new LoadProfiles(getActivity()).start();
		// As in the history, the load started here stands for the onResume that follows.
		skipOnResumeLoad = true;
		
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (!skipOnResumeLoad) {
			new LoadProfiles(getActivity()).start();
		} else {
			skipOnResumeLoad = false;
		}
	}
	
	@Override
	public void onPause() {
		// The dialogs and the name box are dropped at once, without the hide animation, so nothing
		// is left half-open when the view comes back.
		closeDlg();
		removeEditNameView();
		
		super.onPause();
	}
	
	@Override
	public boolean onBackPressed() {
		// Back first closes an open name box, animated; only when none is open does it go to the
		// main view.
		if (editView != null) {
			hideEditNameView();
			return true;
		}
		
		getActivity().animateToView(MainActivity.ID_VIEW_PROFILE, MainActivity.ID_VIEW_MAIN, null, true);
		
		return true;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean onHNMessage(Message m, int what) {
		if (m.what == MainActivity.HANDLER_MSG_PROFILES_FETCHED) {
			// The adapter keeps the list object it is given, replacing its own.
			adapter.setProfiles((List<ProfileW>) m.obj);
			return true;
		}
		
		if (m.what == HANDLER_MSG_DEFAULT_SET) {
			// m.obj is the Long id that SetDefaultProfile sent after its write.
			getActivity().mainViewReloadProfile((Long) m.obj);
			return true;
		}
		
		// HANDLER_MSG_AFTER_NEW_PROFILE to HANDLER_MSG_PROFILE_RESET: a profile was added, deleted, renamed or reset; a paused view reloads on
		// resume.
		if (m.what >= MainActivity.HANDLER_MSG_AFTER_NEW_PROFILE && m.what <= MainActivity.HANDLER_MSG_PROFILE_RESET) {
			if (isLive()) {
				new LoadProfiles(getActivity()).start();
			}
			return true;
		}
		
		return false;
	}
	
	//#### CALLBACKS
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap on the current default does nothing. The id is the adapter's stable id, which is
		// the profile id.
		if (adapter.getItem(position).isDefault()) {
			return;
		}
		
		// The tick moves at once; the main view reloads once the database has the new default.
		adapter.setDefault(id);
		new SetDefaultProfile(getActivity(), id).start();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showActionsDialog(view, adapter.getItem(position));
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Only btnAdd registers this listener, so any click here opens an empty box; the id -1
		// later tells onSaveEdit to insert.
		showEditNameView(btnAdd, -1, null, R.string.add_profile);
	}
	
	@Override
	public void onSaveEdit(long profileId, String name) {
		// Ignored once the box is gone or while it hides, so a double confirm cannot start two
		// writes.
		if (editView == null || isHiding) {
			return;
		}
		
		// A negative id comes from the add button.
		if (profileId < 0) {
			// The name goes to the thread, and the hide below starts shrinking the box at once,
			// without waiting for the write.
			new InsertProfile(getActivity(), name).start();
		} else {
			new EditProfile(getActivity(), profileId, name).start();
		}
		
		hideEditNameView();
	}
	
	@Override
	public void onCancelEdit() {
		hideEditNameView();
	}
	
	private void closeDlg() {
		if (dlg != null) {
			dlg.dismiss();
			dlg = null;
		}
	}
	
	/**
	 * Item order is edit, reset, delete; which 0, 1 and any other value map to them.
	 */
	private void showActionsDialog(final View v, final ProfileW p) {
		closeDlg();
		
		Context ctx = getContext();
		CharSequence[] actions = new CharSequence[] {
				ctx.getString(R.string.edit),
				ctx.getString(R.string.reset),
				ctx.getString(R.string.delete)
		};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.choose_action)
			.setItems(actions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A tap on a list item closes the dialog itself, so dlg is only cleared and
					// not dismissed.
					dlg = null;
					if (which == 0) {
						showEditNameView(v, p.getId(), p.getName(), R.string.edit);
					} else if (which == 1) {
						// Reset and delete threads are built here but started only when
						// showConfirmDialog gets a yes.
						showConfirmDialog(p.getName(), R.string.reset_p, new ResetProfile(getActivity(), p.getId()));
					} else {
						showConfirmDialog(p.getName(), R.string.delete_p, new DeleteProfile(getActivity(), p.getId()));
					}
				}
			});
		
		dlg = builder.create();
		dlg.show();
	}
	
	/**
	 * The action thread is only started when the user confirms.
	 */
	private void showConfirmDialog(String title, int msgId, final Thread action) {
		closeDlg();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title)
			.setMessage(msgId)
			.setNegativeButton(android.R.string.no, null)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A dialog button also closes the dialog, so each thread built for it is
					// started at most once.
					action.start();
				}
			});
		
		dlg = builder.create();
		dlg.show();
	}
	
	//#### EDIT NAME
	/**
	 * The box grows out of the view that opened it, over a dimmed screen; a tap on the dim cancels.
	 */
	private void showEditNameView(View from, long profileId, String name, int titleId) {
		// Only one box at a time; a second open is ignored until removeEditNameView has run.
		if (editView != null) {
			return;
		}
		
		Context ctx = getContext();
		
		dimView = new View(ctx);
		dimView.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		));
		Res.setBG(dimView, new ColorDrawable(0x99000000));
		// The dim layer and the box both start transparent and appear through animateEditNameView.
		dimView.setAlpha(0f);
		dimView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelEdit();
			}
		});
		addView(dimView);
		
		// Window positions minus this view's own give the center of from in this view's
		// coordinates. For example, a 48-wide button at window x 900 in a view at x 0 gives 900 +
		// 24 = 924.
		int[] loc = new int[2];
		int[] own = new int[2];
		from.getLocationInWindow(loc);
		getLocationInWindow(own);
		
		editView = new EditNameView(ctx, getRes(), this, profileId);
		// The box is sized against this view's current height, so the view must already be laid
		// out.
		editView.initLayoutParams(getHeight());
		editView.buildInterface(titleId, name);
		editView.setInitAnimLocation(new int[] {
				loc[0] - own[0] + from.getWidth() / 2,
				loc[1] - own[1] + from.getHeight() / 2
		});
		editView.setAlpha(0f);
		addView(editView);
		
		// The pivot needs the box's laid out position, known only at the next pre-draw.
		final EditNameView ev = editView;
		ev.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				ev.getViewTreeObserver().removeOnPreDrawListener(this);
				
				// The show is skipped if the box was replaced or a hide began before the first
				// draw.
				if (ev == editView && !isHiding) {
					animateEditNameView(true);
				}
				// Returning true lets the current frame draw as planned.
				return true;
			}
		});
	}
	
	private void hideEditNameView() {
		if (editView == null || isHiding) {
			return;
		}
		
		// Set before the animation starts, so onSaveEdit and further hides are ignored from now
		// on.
		isHiding = true;
		editView.forceHideKeyboard();
		animateEditNameView(false);
	}
	
	private void animateEditNameView(final boolean show) {
		final EditNameView ev = editView;
		
		// The pivot is the stored start point relative to the box's left and top, so the box grows
		// out of, and shrinks back into, the view that opened it.
		int[] loc = ev.getInitViewLocation();
		ev.setPivotX(loc[0] - ev.getLeft());
		ev.setPivotY(loc[1] - ev.getTop());
		
		// A show still running is dropped, and the hide goes on from where it stopped; the dropped
		// show's end callback sees it is no longer current.
		AnimatorSet old = editAnim;
		editAnim = null;
		if (old != null) {
			// Canceling a set also runs its onAnimationEnd; editAnim was nulled first, so that
			// callback sees it is stale and returns.
			old.cancel();
		}
		
		if (show) {
			// A show starts from zero scale; a hide starts from whatever scale and alpha the box
			// has now.
			ev.setScaleX(0f);
			ev.setScaleY(0f);
		}
		// Each ObjectAnimator below has one value, so it runs from the property's current value; a
		// hide begun halfway through a show shrinks from that point.
		float to = show ? 1f : 0f;
		
		final AnimatorSet anim = new AnimatorSet();
		anim.setDuration(ANIMATION_TIME);
		anim.playTogether(
				ObjectAnimator.ofFloat(ev, "scaleX", to),
				ObjectAnimator.ofFloat(ev, "scaleY", to),
				ObjectAnimator.ofFloat(ev, "alpha", to),
				ObjectAnimator.ofFloat(dimView, "alpha", to)
		);
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A set that was replaced or canceled, or one whose box was removed, does nothing.
				if (anim != editAnim || ev != editView) {
					return;
				}
				
				editAnim = null;
				
				if (show) {
					// The keyboard opens only once the box has fully grown.
					ev.forceShowKeyboard();
				} else {
					removeEditNameView();
				}
			}
		});
		
		editAnim = anim;
		anim.start();
	}
	
	private void removeEditNameView() {
		// Canceling after nulling editAnim makes the end callback return early, so it cannot show
		// the keyboard or remove the box a second time.
		AnimatorSet old = editAnim;
		editAnim = null;
		if (old != null) {
			old.cancel();
		}
		
		if (editView != null) {
			editView.release();
			removeView(editView);
			removeView(dimView);
			editView = null;
			dimView = null;
		}
		
		// Reset even when there was no box, so the next box can be hidden again.
		isHiding = false;
	}
	
	@Override
	public void onBeforeAnimation() {
		super.onBeforeAnimation();
		
		if (listView != null) {
			// Applied only for the length of a view transition; onAfterAnimation undoes it before
			// the base class runs.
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
	
	@Override public int getViewTypeId() { return MainActivity.ID_VIEW_PROFILE; }
	
	/**
	 * Sent with HANDLER_MSG_AFTER_NEW_PROFILE and HANDLER_MSG_AFTER_DELETE_PROFILE (the main view loads currentDefault) and HANDLER_MSG_AFTER_EDIT_PROFILE (id renamed to name).
	 */
	public static class ProfileMsgObj {
		/**
		 * The profile that was added, deleted or renamed.
		 */
		public long id;
		/**
		 * The profile that is now the default, or -1 for a rename or when no default was found
		 * after a delete.
		 */
		public long currentDefault;
		public String name;
		
		public ProfileMsgObj(long id, long currentDefault, String name) {
			this.id = id;
			this.currentDefault = currentDefault;
			this.name = name;
		}
	}
	
	//###### DB THREADS
	private static class LoadProfiles extends DBLameThread {
		
		public LoadProfiles(MainActivity ma) {
			super(ma);
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			// Runs off the UI thread; the list ends up as m.obj in onHNMessage.
			sendToHandler(MainActivity.HANDLER_MSG_PROFILES_FETCHED, ProfileDAO.getProfilesInfo(dbHelper), 0);
		}
	}
	
	private static class InsertProfile extends DBForceExecThread {
		private final String name;
		
		public InsertProfile(MainActivity ma, String name) {
			super(ma);
			
			this.name = name;
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			// The new profile is made the default by the insert itself.
			long id = ProfileDAO.insertNewProfile(dbHelper, name);
			// A negative id sends nothing, so no reload is triggered.
			if (id >= 0) {
				sendToHandler(MainActivity.HANDLER_MSG_AFTER_NEW_PROFILE, new ProfileMsgObj(id, id, name), 0);
			}
		}
	}
	
	private static class EditProfile extends DBForceExecThread {
		private final long id;
		private final String name;
		
		public EditProfile(MainActivity ma, long id, String name) {
			super(ma);
			
			this.id = id;
			this.name = name;
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			ProfileDAO.editProfile(dbHelper, id, name);
			// Sent whatever editProfile did; the default is passed as -1 because a rename does not
			// change it.
			sendToHandler(MainActivity.HANDLER_MSG_AFTER_EDIT_PROFILE, new ProfileMsgObj(id, -1, name), 0);
		}
	}
	
	private static class ResetProfile extends DBForceExecThread {
		private final long id;
		
		public ResetProfile(MainActivity ma, long id) {
			super(ma);
			
			this.id = id;
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			ProfileDAO.resetProfile(dbHelper, id);
			// This what is the upper bound of the range that onHNMessage reloads on.
			sendToHandler(MainActivity.HANDLER_MSG_PROFILE_RESET, id, 0);
		}
	}
	
	private static class DeleteProfile extends DBForceExecThread {
		private final long id;
		
		public DeleteProfile(MainActivity ma, long id) {
			super(ma);
			
			this.id = id;
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			// The last profile is refused by ProfileDAO; nothing changed then, so nothing is sent.
			if (ProfileDAO.deleteProfile(dbHelper, id)) {
				// The default is read after the delete, so it reflects any change the delete made
				// to it.
				ProfileW def = ProfileDAO.getDefaultProfile(dbHelper);
				sendToHandler(MainActivity.HANDLER_MSG_AFTER_DELETE_PROFILE,
						new ProfileMsgObj(id, def != null ? def.getId() : -1, null), 0);
			}
		}
	}
	
	private static class SetDefaultProfile extends DBForceExecThread {
		private final long id;
		
		public SetDefaultProfile(MainActivity ma, long id) {
			super(ma);
			
			this.id = id;
		}
		
		@Override
		protected void doInBackground(DBHelper dbHelper) {
			ProfileDAO.setDefaultProfile(dbHelper, id);
			// The id is boxed to a Long, which onHNMessage casts back before the main view
			// reloads.
			sendToHandler(HANDLER_MSG_DEFAULT_SET, id, 0);
		}
	}
	
	//###### ADAPTER
	private static class ProfilesAdapter extends BaseAdapter {
		/**
		 * View ids used only for the RelativeLayout rules inside a single row.
		 */
		private static final int ID_TICK = 31420;
		private static final int ID_NAME = 31421;
		private static final int ID_ITEMS = 31422;
		private static final int ID_USED = 31423;
		
		private final Context ctx;
		private final Res r;
		/**
		 * Starts empty so getCount is 0 before the first load arrives.
		 */
		private List<ProfileW> profiles = new ArrayList<ProfileW>();
		
		public ProfilesAdapter(Context ctx, Res r) {
			this.ctx = ctx;
			this.r = r;
		}
		
		void setProfiles(List<ProfileW> profiles) {
			this.profiles = profiles;
			notifyDataSetChanged();
		}
		
		/**
		 * Ticks only id and clears every other profile in the current list, before the database
		 * write has finished.
		 */
		void setDefault(long id) {
			for (ProfileW p : profiles) {
				p.setIsDefault(p.getId() == id);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return profiles.size();
		}
		
		@Override
		public ProfileW getItem(int position) {
			return profiles.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return profiles.get(position).getId();
		}
		
		@Override
		public boolean hasStableIds() {
			// Ids are profile ids, so a row keeps its identity across reloads.
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its RowHolder in its tag, so views are built only by newRow.
			View row = convertView != null ? convertView : newRow();
			RowHolder h = (RowHolder) row.getTag();
			ProfileW p = profiles.get(position);
			
			h.tvName.setText(p.getName());
			h.tvItems.setText(ctx.getString(R.string.items_in_history, String.valueOf(p.getHistoryRecords())));
			h.tvUsed.setText(ctx.getString(R.string.used, Utils.getTimeString(ctx, p.getAccessed())));
			Res.setBG(h.tick, r.getDrawable(p.isDefault() ? R.drawable.tick_icon : R.drawable.tick_box));
			// the last row has no separator
			h.separator.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
			
			return row;
		}
		
		private View newRow() {
			RowHolder h = new RowHolder();
			int side = r.s(DEFAULT_MARGIN);
			
			RelativeLayout rl = new RelativeLayout(ctx);
			rl.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			));
			// The 15 of top padding matches tvUsed's bottom margin of 15, so the text sits evenly
			// between separators.
			rl.setPadding(0, r.s(15), 0, 0);
			
			RelativeLayout.LayoutParams lpTick = new RelativeLayout.LayoutParams(r.s(24), r.s(24));
			lpTick.addRule(Dir.ALIGN_PARENT_LEFT);
			lpTick.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpTick.topMargin = r.s(4);
			Dir.setLeftMargin(lpTick, side);
			
			h.tick = new View(ctx);
			h.tick.setId(ID_TICK);
			h.tick.setLayoutParams(lpTick);
			rl.addView(h.tick);
			
			h.tvName = addText(rl, ID_NAME, 0, 22, COLOR_TEXT_DARK);
			h.tvItems = addText(rl, ID_ITEMS, ID_NAME, 14, 0xFF818181);
			h.tvUsed = addText(rl, ID_USED, ID_ITEMS, 14, 0xFF818181);
			((RelativeLayout.LayoutParams) h.tvUsed.getLayoutParams()).bottomMargin = r.s(15);
			
			RelativeLayout.LayoutParams lpSep = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					r.s(1)
			);
			// The separator hangs below the last text line and has a margin only on the right.
			lpSep.addRule(RelativeLayout.BELOW, ID_USED);
			Dir.setRightMargin(lpSep, side);
			
			h.separator = new View(ctx);
			h.separator.setLayoutParams(lpSep);
			Res.setBG(h.separator, new ColorDrawable(0xFFEFEFEF));
			rl.addView(h.separator);
			
			rl.setTag(h);
			return rl;
		}
		
		private TextView addText(RelativeLayout rl, int id, int belowId, int size, int color) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
			);
			// Each text sits right of the tick and, except the name, below the text before it; a
			// belowId of 0 pins it to the top.
			lp.addRule(Dir.RIGHT_OF, ID_TICK);
			if (belowId != 0) {
				lp.addRule(RelativeLayout.BELOW, belowId);
			}
			Dir.setLeftMargin(lp, r.s(15));
			Dir.setRightMargin(lp, r.s(DEFAULT_MARGIN));
			
			TextView tv = new TextView(ctx);
			tv.setId(id);
			tv.setLayoutParams(lp);
			tv.setTextColor(color);
			r.ts(tv, size);
			tv.setTypeface(FontUtils.getRobotoLightCached(ctx));
			tv.setSingleLine(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			rl.addView(tv);
			
			return tv;
		}
		
		/**
		 * Holds one row's views so getView can fill them without looking them up.
		 */
		private static class RowHolder {
			View tick;
			TextView tvName;
			TextView tvItems;
			TextView tvUsed;
			View separator;
		}
	}
	//###### /ADAPTER
}
