/*
 * Shows the profiles stored in the SQLite "profiles" table as a scrollable list. Each row has a
 * tick for the default profile, an editable name, the last access time and a count of that
 * profile's "history" rows. resume builds the layout once and fills it from getListProfiles; later
 * resumes only recount the active row's history. A row is in edit mode when its touch interceptor
 * is GONE, and activeProfileViewStopEditMode reverses that and saves the name. Selecting a profile
 * sets inBackAction, which makes new-profile clicks, delete dialogs, edits and further selections
 * do nothing until the next resume.
 */
package com.drabevik.hydra.android;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabevik.hydra.android.misc.DeviceButton;

import java.text.DateFormat;
import java.util.Date;

public class ViewProfiles extends ViewBase implements TextView.OnEditorActionListener, DialogInterface.OnClickListener {

	/**
	 * Ids of the top-level children, used as anchors for the RelativeLayout BELOW and ABOVE rules
	 * in resume.
	 */
	private static final int PROFILE_HEADER_ID = 1;
	private static final int PROFILE_NEW_ID = 2;
	private static final int PROFILE_INFO_ID = 3;

	/**
	 * Ids shared by every profile row, so lookups must call findViewById on a specific row, never
	 * on this view.
	 */
	private static final int PROFILE_DELETE_BUTTON = 200;
	public static final int PROFILE_TICK_ID = 201;
	public static final int PROFILE_EDIT_ID = 202;
	private static final int PROFILE_INTERCEPTOR_ID = 203;
	private static final int PROFILE_ACCESS_TIME_ID = 204;
	private static final int PROFILE_ITEMS_ID = 205;

	/**
	 * Fade durations in milliseconds: fade-in for a new row, fade-out for a deleted one.
	 */
	private static final long ALPHA_ANIMATION_DURATION = 1000;
	private static final long ALPHA_ANIMATION_DURATION_DELETE = 700;

	private DateFormat dateTimeFormat;

	private ProfilesScrollView scrollView;
	/**
	 * Row that currently shows the tick and that edit-mode and selection calls act on; null after
	 * deactivateCurrentProfileView.
	 */
	private LinearLayout activeProfileView = null;
	private Typeface labelFont;
	/**
	 * Name captured when editing starts, restored if the edit ends blank.
	 */
	private String lastEditValue = null;
	private LinearLayout scrollViewContainer;
	/**
	 * Set by profileSelected and cleared only in resume.
	 */
	private boolean inBackAction = false;

	/**
	 * Static, so it outlives this view; profileSaveDefault compares it with a row's id to skip
	 * database writes when the default is unchanged.
	 */
	private static long activeProfileId = 0;

	/**
	 * Row waiting for the delete dialog's answer; set before the dialog is shown and read by
	 * onClick(DialogInterface, int).
	 */
	private LinearLayout currentDeleteProfileView;


	/* CONSTRUCTOR */

	public ViewProfiles(Context context) {
		super(context);
		((MainActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setBackgroundResource(R.drawable.background);
		// Handwriting-style font used for every name field.
		labelFont=Typeface.createFromAsset(context.getAssets(), "fonts/bestmarker.ttf");
		dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	}

	public static long getActiveProfileId() {
		return activeProfileId;
	}
	public static void setActiveProfileId(long profileId) {
		activeProfileId=profileId;
	}

	public void resume() {
		super.resume();
		// Views are built only on the first resume of this instance; later resumes reuse the
		// existing rows.
		if (scrollViewContainer == null) {
			Context ctx = getContext();
			// Sizes are dip values scaled by density, e.g. 15 at density 2.0 gives 30 px.
			int paddingHorizontal = (int) (15 * density);
			int paddingTop = (int) (20 * density);
			setPadding(paddingHorizontal, paddingTop, paddingHorizontal, 0);

			ImageView profileHeader = new ImageView(ctx);
			profileHeader.setId(PROFILE_HEADER_ID);
			profileHeader.setImageResource(R.drawable.profile_header);
			RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			headerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			profileHeader.setLayoutParams(headerParams);
			addView(profileHeader);

			TextView infoLabel = new TextView(ctx);
			RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			infoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			infoParams.addRule(RelativeLayout.BELOW,PROFILE_HEADER_ID);
			infoParams.setMargins(0, (int)(5 * density), 0, (int)(5 * density));
			infoLabel.setLayoutParams(infoParams);
			infoLabel.setTextColor(0xB2818181);
			infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
			infoLabel.setGravity(Gravity.CENTER_HORIZONTAL); 
			infoLabel.setText(R.string.profile_info);
			infoLabel.setId(PROFILE_INFO_ID);
			addView(infoLabel);

			scrollView = new ProfilesScrollView(ctx);
			scrollView.setBackgroundResource(R.drawable.container);
			RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			scrollParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			scrollParams.addRule(RelativeLayout.BELOW,PROFILE_INFO_ID);
			// Places the scroll area between the info label and the new-profile button, so it
			// stretches with the screen height.
			scrollParams.addRule(RelativeLayout.ABOVE,PROFILE_NEW_ID);
			scrollParams.setMargins(0, 0, 0,paddingTop);
			scrollView.setLayoutParams(scrollParams);
			scrollView.setVerticalScrollBarEnabled(false);
			scrollViewContainer = new LinearLayout(ctx);
			scrollViewContainer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
			scrollViewContainer.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(scrollViewContainer);

			DeviceButton newProfile = new DeviceButton(ctx, density, 0, R.drawable.symbol_new_profile, 0, R.raw.click_down, R.raw.click_up);
			RelativeLayout.LayoutParams newProfileParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			newProfileParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			newProfileParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Bottom margin is 50 dip plus the top padding, e.g. 100 + 40 = 140 px at density 2.0.
			newProfileParams.setMargins(0, 0, 0, (int)(50 * density) + paddingTop);
			newProfile.setLayoutParams(newProfileParams);
			int padding = 5;
			newProfile.setImagePadding(padding, padding, padding, padding);
			newProfile.setId(PROFILE_NEW_ID);
			if (getActivity().getOSVersion() == 3) {
				newProfile.setSize(100, 42);
			}
			newProfile.setOnClickListener(this);
			addView(newProfile);
			addView(scrollView);
			// Called here so the rows are filled only once, right after the container is created.
			loadProfiles(ctx);
		}
		// Recount the active profile's history on every resume, so its row shows the current
		// number of entries.
		if (activeProfileId > 0) {
			updateItemsInHistory(activeProfileId);
		}
		// Clears the flag set by profileSelected so the list accepts input again.
		inBackAction = false;
	}

	public void pause() {
		// Saves any pending name edit and hides the keyboard before the view pauses.
		activeProfileViewStopEditMode(true);
		super.pause();
	}

	/**
	 * Click handler for the new-profile button, the only view given this listener. Inserts a row
	 * with no name, flagged default and stamped now.
	 */
	public void onClick(View view) {
		if (scrollView != null && !inBackAction) {
			SQLiteDatabase db = getDB();
			ContentValues values = new ContentValues();
			long accessTime = System.currentTimeMillis();
			values.put("profile_default", 1);
			values.put("profile_access", accessTime);

			// The returned row id becomes the view tag as a Long; getTag casts and findViewWithTag
			// lookups depend on that type.
			long id = db.insert("profiles", null, values);

			LinearLayout template = newProfileTemplate(getContext());
			template.setTag(id);

			setLastAccessTime(template, accessTime);
			setItemsInHistory(template, 0);

			// Inserted at index 0 so the newest profile comes first, matching the ORDER BY
			// profile_id DESC used when loading.
			scrollViewContainer.addView(template, 0);

			AlphaAnimation anim = new AlphaAnimation(0.0f , 1.0f);
			anim.setDuration(ALPHA_ANIMATION_DURATION);
			template.startAnimation(anim);
			// Starting the edit also makes the row active, which clears profile_default on every
			// other row through profileSaveDefault.
			profileViewStartEditMode(template);
		}
	}

	/**
	 * Back first leaves edit mode if a name is being edited; otherwise it loads ViewMain. Always
	 * reports the key as handled.
	 */
	public boolean handleBackButton() {
		if (profileViewIsInEditMode()) {
			activeProfileViewStopEditMode(true);
		} else {
			loadView(ViewMain.class, false, false, false);
		}
		return true;
	}

	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		// Handles back before the input method sees it. If the keyboard is up during an edit, the
		// edit is ended without an explicit hide call, and the event is still passed on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (input.isActive() && profileViewIsInEditMode()) {
				activeProfileViewStopEditMode(false);
			}
		}
		return super.dispatchKeyEventPreIme(event);
	}

	/**
	 * Edit mode is defined only by the active row's interceptor being GONE.
	 */
	private boolean profileViewIsInEditMode() {
		if (activeProfileView != null) {
			EditInterfaceTouchInterceptor editInterfaceTouchInterceptor = (EditInterfaceTouchInterceptor) activeProfileView.findViewById(PROFILE_INTERCEPTOR_ID);
			if (editInterfaceTouchInterceptor.getVisibility() == View.GONE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cursor column indexes follow the SELECT order in getListProfiles: 0 id, 1 name, 2 access
	 * time, 3 default flag, 4 history count.
	 */
	private void loadProfiles(Context ctx) {
		Cursor cursor = getListProfiles();
		while (cursor.moveToNext()) {
			LinearLayout template = newProfileTemplate(ctx);
			template.setTag(cursor.getLong(0));
			setProfileText(template, cursor.getString(1));
			setLastAccessTime(template, cursor.getLong(2));
			setItemsInHistory(template, cursor.getInt(4));
			// A row flagged default in the database gets the tick and becomes the active row.
			if (cursor.getInt(3) == 1) {
				setActiveProfileView(template);
			}
			scrollViewContainer.addView(template);
		}
		cursor.close();
	}

	/**
	 * Builds one row: the name and delete line, then the access-time and history-count labels.
	 * setTag and the text setters must be called afterwards.
	 */
	private LinearLayout newProfileTemplate(Context ctx) {
		LinearLayout template = new LinearLayout(ctx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		int margin = (int)(8 * density);
		params.setMargins(0, margin, 0, margin);
		template.setLayoutParams(params);
		template.setOrientation(LinearLayout.VERTICAL);

		LinearLayout mainInterface = newProfileMainInterface(ctx);
		template.addView(mainInterface);

		TextView accessTime = new TextView(ctx);
		accessTime.setTextColor(0xFF818181);
		LinearLayout.LayoutParams accessTimeParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Doubles the 8 dip row margin to 16 dip to indent the two info labels.
		margin =  margin * 2;
		accessTimeParams.setMargins(margin, 0, margin, 0);
		accessTime.setLayoutParams(accessTimeParams);
		accessTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
		accessTime.setId(PROFILE_ACCESS_TIME_ID);
		template.addView(accessTime);

		TextView items = new TextView(ctx);
		items.setTextColor(0xFF818181);
		LinearLayout.LayoutParams itemsParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		itemsParams.setMargins(margin, 0, margin, 0);
		items.setLayoutParams(itemsParams);
		items.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
		items.setId(PROFILE_ITEMS_ID);
		template.addView(items);
		return template;
	}

	private LinearLayout newProfileMainInterface(Context ctx) {
		LinearLayout mainInterface = new LinearLayout(ctx);
		mainInterface.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

		DeviceButton deleteButton = new DeviceButton(ctx, density, 0, R.drawable.symbol_delete, 0, R.raw.click_down, R.raw.click_up);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
		params.setMargins(0, 0, (int)(5 * density), 0);
		deleteButton.setLayoutParams(params);
		deleteButton.setId(PROFILE_DELETE_BUTTON);
		deleteButton.setSize(32, 32);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Walks from the button to its line and then to the whole row, which
				// askDeleteProfile expects.
				askDeleteProfile((LinearLayout)view.getParent().getParent());
			}
		});

		RelativeLayout editInterface = newProfileEditInterface(ctx);
		mainInterface.addView(editInterface);
		mainInterface.addView(deleteButton);

		return mainInterface;
	}

	/**
	 * Ignored while a selection is pending. The title embeds the row's current name, and both
	 * dialog buttons go to onClick(DialogInterface, int).
	 */
	public void askDeleteProfile(LinearLayout profile) {
		if (!inBackAction) {
			Context ctx = getContext();
			EditText text = (EditText)profile.findViewById(PROFILE_EDIT_ID);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(ctx.getString(R.string.profile_delete_title, text.getText()));
			builder.setMessage(R.string.profile_delete_message);
			builder.setPositiveButton(android.R.string.yes, this);
			builder.setNegativeButton(android.R.string.no, this);
			currentDeleteProfileView = profile;
			builder.show();
		}
	}

	public void onClick(DialogInterface dialog, int which) {
		// Only "yes" deletes; after "no" the stored row stays set until the next dialog replaces
		// it.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			deleteProfile(currentDeleteProfileView);
			currentDeleteProfileView = null;
		}
	}

	/**
	 * The row's history rows are always deleted. If this is the only row, the row is reset rather
	 * than removed, so the list is never empty.
	 */
	private void deleteProfile(LinearLayout profile) {
		boolean wasActive = false;
		// Deactivating ends any edit on this row and clears activeProfileView; otherwise an edit
		// on another row is saved first.
		if (activeProfileView != null && activeProfileView == profile) {
			deactivateCurrentProfileView();
			wasActive = true;
		} else {
			activeProfileViewStopEditMode(true);
		}
		long id = (Long) profile.getTag();
		SQLiteDatabase db = getDB();
		db.delete("history", "profile_id = " + id, null);
		// With fewer than 2 children this is the last row. It keeps its id and gets the default
		// name, the current time and 0 items, and becomes active again.
		if (scrollViewContainer.getChildCount() < 2) {
			String profileName = getContext().getString(R.string.profile_default);
			long accessTime = System.currentTimeMillis();

			ContentValues values = new ContentValues();
			values.put("profile_name", profileName);
			values.put("profile_access", accessTime);

			db.update("profiles", values, "profile_id = " + id, null);

			setProfileText(profile, profileName);
			setLastAccessTime(profile, accessTime);
			setItemsInHistory(profile, 0);
			setActiveProfileView(profile);
		} else {
			// Otherwise the database row is deleted at once and the view fades out.
			db.delete("profiles", "profile_id = " + id, null);
			AlphaAnimation anim = new AlphaAnimation(1.0f , 0.0f);
			anim.setDuration(ALPHA_ANIMATION_DURATION_DELETE);
			// Keeps the faded row invisible until the handler removes it.
			anim.setFillAfter(true);
			profile.startAnimation(anim);
			Message msg = Message.obtain();
			msg.obj = profile;
			// arg1 tells the handler whether the removed row was active, so it can choose another
			// row to hold the tick.
			msg.arg1 = wasActive ? 1 : 0;
			// Waits 50 ms longer than the fade, 750 ms in total, before removing the view.
			deleteAnimationFinished.sendMessageDelayed(msg, ALPHA_ANIMATION_DURATION_DELETE + 50);
		}
	}

	/**
	 * The label's height comes from the background drawable's intrinsic height. Weight 1 lets the
	 * label fill the width beside the delete button.
	 */
	private RelativeLayout newProfileEditInterface(Context ctx) {
		RelativeLayout editInterfaceContainer = new RelativeLayout(ctx);
		LinearLayout editInterface = new LinearLayout(ctx);
		editInterface.setBackgroundResource(R.drawable.profile_label);
		int height = editInterface.getBackground().getIntrinsicHeight();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,height);
		params.weight = 1;
		int margin = (int)(5 * density);
		params.setMargins(margin, 0, margin, 0);      
		editInterfaceContainer.setLayoutParams(params);
		editInterface.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		editInterface.setPadding(editInterface.getPaddingLeft(), 0, editInterface.getPaddingRight(), 0);
		editInterfaceContainer.addView(editInterface);

		RelativeLayout editTick = newProfileEditTick(ctx);
		editInterface.addView(editTick);

		EditText editText = newProfileEditText(ctx);
		editInterface.addView(editText);

		EditInterfaceTouchInterceptor editInterfaceTouchInterceptor = new EditInterfaceTouchInterceptor(ctx, this);
		editInterfaceTouchInterceptor.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		editInterfaceTouchInterceptor.setId(PROFILE_INTERCEPTOR_ID);
		editInterfaceTouchInterceptor.setFocusable(true);
		// Added last, so it lies over the label and receives its touches; edit mode sets it to
		// GONE.
		editInterfaceContainer.addView(editInterfaceTouchInterceptor);

		return editInterfaceContainer;
	}

	/**
	 * Two stacked images: tick-off is always shown, and tick-on with PROFILE_TICK_ID is shown over
	 * it for the active row.
	 */
	private RelativeLayout newProfileEditTick(Context ctx) {
		RelativeLayout editTick = new RelativeLayout(ctx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		params.setMargins(0, (int)(11 * density), 0, 0);
		editTick.setLayoutParams(params);

		ImageView tickOff = new ImageView(ctx);
		tickOff.setImageResource(R.drawable.profile_tick_off);
		editTick.addView(tickOff);

		ImageView tickOn = new ImageView(ctx);
		tickOn.setId(PROFILE_TICK_ID);
		tickOn.setImageResource(R.drawable.profile_tick_on);
		tickOn.setVisibility(View.INVISIBLE);
		editTick.addView(tickOn);

		return editTick;
	}

	private EditText newProfileEditText(Context ctx) {
		ProfileEditText editText = new ProfileEditText(ctx);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		params.setMargins(0, (int)(1 * density), 0, 0);
		editText.setLayoutParams(params);
		editText.setTypeface(labelFont);
		editText.setBackgroundDrawable(null);
		editText.setPadding((int)(5 * density), 0, 0, 0);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
		// The Done action goes to onEditorAction, which selects the active profile.
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		editText.setId(PROFILE_EDIT_ID);
		// Disabled until profileViewStartEditMode enables it.
		editText.setEnabled(false);
		editText.setTextColor(Color.BLACK);
		editText.setOnEditorActionListener(this);
		InputFilter[] filterArray = new InputFilter[1];
		// Names are limited to 16 characters.
		filterArray[0] = new InputFilter.LengthFilter(16);
		editText.setFilters(filterArray);
		return editText;
	}

	private void updateItemsInHistory(long profileId) {
		// Counts the history rows for one profile, then updates its row if the row is found by its
		// Long tag.
		Cursor cursor = getDB().rawQuery("SELECT COUNT(*) FROM history WHERE profile_id = " + profileId, null);
		if (cursor.moveToNext()) {
			LinearLayout template = (LinearLayout) scrollViewContainer.findViewWithTag(profileId);
			if (template != null) {
				setItemsInHistory(template, cursor.getInt(0));
			}
		}
		cursor.close();
	}

	/**
	 * A correlated subquery gives each profile its history count as column 4.
	 */
	private Cursor getListProfiles() {
		return getDB().rawQuery(
				"SELECT profile_id, profile_name, profile_access, profile_default, " +
						"(SELECT COUNT(*) FROM history WHERE history.profile_id = profiles.profile_id) as history_items" +
						" FROM profiles" +
						" ORDER BY profile_id DESC",
						null);
	}

	/**
	 * Hides the tick, saves any pending edit and clears the active row; activeProfileId is left
	 * unchanged.
	 */
	public void deactivateCurrentProfileView() {
		if (activeProfileView != null) {
			ImageView tick = (ImageView) activeProfileView.findViewById(PROFILE_TICK_ID);
			tick.setVisibility(View.INVISIBLE);
			activeProfileViewStopEditMode(true);
			activeProfileView = null;
		}
	}

	public void setActiveProfileView(LinearLayout activeProfile) {
		activeProfileView = activeProfile;
		ImageView tick = (ImageView) activeProfile.findViewById(PROFILE_TICK_ID);
		tick.setVisibility(View.VISIBLE);
		// Sets the tick image back to full opacity (0-255 scale).
		tick.setAlpha(255);
		// Persists this row as the default profile.
		profileSaveDefault(activeProfile);
	}

	public boolean profileViewIsActive(LinearLayout profile) {
		return profile == activeProfileView;
	}

	/**
	 * Any editor action selects the active row, whichever field raised it, and consumes the event.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		profileSelected(activeProfileView);
		return true;
	}

	public void profileViewStartEditMode(LinearLayout profile) {
		if (!inBackAction) {
			// Deactivating first saves an edit still open on another row before this row becomes
			// active.
			deactivateCurrentProfileView();
			setActiveProfileView(profile);
			EditInterfaceTouchInterceptor editInterfaceTouchInterceptor = (EditInterfaceTouchInterceptor) activeProfileView.findViewById(PROFILE_INTERCEPTOR_ID);
			// Entering is skipped if the row is already in edit mode, so lastEditValue keeps the
			// name from the first entry.
			if (editInterfaceTouchInterceptor.getVisibility() != View.GONE) {
				editInterfaceTouchInterceptor.setVisibility(View.GONE);
				EditText text = (EditText) profile.findViewById(PROFILE_EDIT_ID);
				text.setEnabled(true);
				text.requestFocus();
				lastEditValue = text.getText().toString();
				// Scrolling is disabled while a name is edited.
				scrollView.setEnabled(false);
				InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				input.showSoftInput(text, InputMethodManager.SHOW_FORCED);
			}
		}
	}

	public boolean isInBackAction() {
		return inBackAction;
	}

	/**
	 * Picks the name to keep: the trimmed text if not empty, else the name from before the edit if
	 * that was not empty, else the profile_default string. For example, "Work" cleared to spaces
	 * reverts to "Work", and a new row left blank gets the default name.
	 */
	public void activeProfileViewStopEditMode(boolean hideKeyboard) {
		if (activeProfileView != null) {
			EditInterfaceTouchInterceptor editInterfaceTouchInterceptor = (EditInterfaceTouchInterceptor) activeProfileView.findViewById(PROFILE_INTERCEPTOR_ID);
			if (editInterfaceTouchInterceptor.getVisibility() == View.GONE) {
				editInterfaceTouchInterceptor.setVisibility(View.VISIBLE);
				scrollView.setEnabled(true);
				if (hideKeyboard) {
					InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(getWindowToken(), 0);
				}
				EditText text = (EditText) activeProfileView.findViewById(PROFILE_EDIT_ID);
				text.setEnabled(false);

				String newValue = null;
				String currentValue = text.getText().toString();
				// A name that was empty when editing began counts as no previous name.
				if (lastEditValue != null && lastEditValue.equals("")) {
					lastEditValue = null;
				}
				if (currentValue != null) {
					currentValue = currentValue.trim();
					if (currentValue.equals("")) {
						if (lastEditValue != null) {
							newValue = lastEditValue;
						} else {
							newValue = getContext().getString(R.string.profile_default);
						}
					} else {
						newValue = currentValue;
					}
				} else {
					if (lastEditValue != null) {
						newValue = lastEditValue;
					} else {
						newValue = getContext().getString(R.string.profile_default);
					}
				}

				// Replaces the field's content so the field shows the name that is saved.
				Editable ed = text.getText();
				ed.clear();
				ed.insert(0, newValue);

				lastEditValue = null;
				long id = (Long) activeProfileView.getTag();
				SQLiteDatabase db = getDB();
				ContentValues values = new ContentValues();
				values.put("profile_name", text.getText().toString());
				// Saves the resolved name for the row whose id is the active row's tag.
				db.update("profiles", values, "profile_id = ?", new String[]{"" + id});
			}
		}
	}

	public void profileSelected(LinearLayout profile) {
		if (!inBackAction) {
			// Set before anything else so repeated taps in the next 250 ms are ignored.
			inBackAction = true;
			deactivateCurrentProfileView();
			setActiveProfileView(profile);
			// After 250 ms, handleBackButton runs; edit mode has already ended, so it loads
			// ViewMain.
			selectedProfileHandler.sendEmptyMessageDelayed(0, 250);
		}
	}

	private void setLastAccessTime(LinearLayout template, long time) {
		TextView accessTime = (TextView) template.findViewById(PROFILE_ACCESS_TIME_ID);
		// Uses the SHORT date and time format of the default locale set in the constructor.
		String dateTime = dateTimeFormat.format(new Date(time));
		accessTime.setText(getContext().getString(R.string.profile_last_access, dateTime));
	}

	private void profileSaveDefault(LinearLayout template) {
		long id = (Long) template.getTag();
		// When the id changes, the flag is cleared on every flagged row and then set on this one,
		// leaving one flagged row.
		if (activeProfileId != id) {
			activeProfileId = id;
			ContentValues values = new ContentValues();
			values.put("profile_default", 0);
			SQLiteDatabase db = getDB();
			db.update("profiles", values, "profile_default = 1", null);
			ContentValues currentValues = new ContentValues();
			currentValues.put("profile_default", 1);
			db.update("profiles", currentValues, "profile_id = " + id, null);
		}
	}

	private void setItemsInHistory(LinearLayout template, int items) {
		TextView itemsInHistory = (TextView) template.findViewById(PROFILE_ITEMS_ID);
		// Exactly one item uses the singular string; any other count, including 0, is formatted
		// into the plural string.
		if (items == 1) {
			itemsInHistory.setText(R.string.profile_history_item);
		} else {
			itemsInHistory.setText(getContext().getString(R.string.profile_history_items, items));
		}
	}

	private void setProfileText(LinearLayout template, String name) {
		TextView text = (TextView) template.findViewById(PROFILE_EDIT_ID);
		text.setText(name);
	}

	/**
	 * Runs after the fade. If the removed row was active, the tick moves to the row that takes its
	 * index, or to the one before it if the last row was removed.
	 */
	private Handler deleteAnimationFinished = new Handler() {
		public void handleMessage(Message msg) {
			
			int index = -1;
			if (msg.arg1 == 1) {
				// The index must be read before removal. For example, with 3 rows, deleting the
				// active row at index 2 leaves 2 children, so index 2 becomes 1.
				index = scrollViewContainer.indexOfChild((View) msg.obj);
			}
			scrollViewContainer.removeView((View) msg.obj);
			if (index > -1) {
				int children = scrollViewContainer.getChildCount();
				if (index == children) {
					index--;
				}
				if (index < children && index >= 0) {
					setActiveProfileView((LinearLayout) scrollViewContainer.getChildAt(index));
				}
			}
		}
	};

	/**
	 * Runs the back action that profileSelected schedules.
	 */
	private Handler selectedProfileHandler = new Handler() {
		public void handleMessage(Message msg) {
			handleBackButton();
		}
	};
}
