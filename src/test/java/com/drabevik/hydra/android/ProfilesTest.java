/*
 * Drives the profiles screen through the running activity and checks each action it offers against
 * what ProfileDAO and HistoryDAO then read from the database. Each test calls start() first: it
 * sets a and db, which every helper and releaseDb rely on. The helpers nav, tap, longPress,
 * confirm and typeAndSave act on the profile list, the latest alert dialog and the name editor, in
 * that order of use. One test adds a second profile, switches the default between rows, renames it
 * and resets its history; the other checks that deleting the only profile leaves it in place.
 */
package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.db.dao.ProfileW;
import com.drabevik.hydra.android.views.EditNameView;
import com.drabevik.hydra.android.views.NavigationView;
import com.drabevik.hydra.android.views.ProfilesView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	/**
	 * Id of the save control inside the name editor; typeAndSave looks it up within that editor's
	 * view.
	 */
	private static final int ID_SAVE = 3141503;
	/**
	 * Id of the main screen's greeting text, read by assertWelcome.
	 */
	private static final int ID_WELCOME = 3141590;

	private MainWearActivity a;
	private DBHelper db;

	@After
	public void releaseDb() {
		// db is only set once start() has run, so a test that failed earlier does not release a
		// helper it never took.
		if (db != null)
			DBAccess.getInstance().releaseDB();
	}

	/** Starts the app on its main screen. */
	private void start() {
		AppRun.pastFirstRun();
		a = AppRun.start();
		// The helper comes from the activity's context and is held for the whole test, then
		// released in releaseDb.
		db = DBAccess.getInstance().getDBHelper(a);
	}

	/** Taps an entry of the navigation bar; for the profiles entry, returns the screen's list. */
	private ListView nav(int entry) {
		AppRun.click(a.findViewById(entry));
		AppRun.idle(1000);
		ProfilesView pv = AppRun.find(a.getWindow().getDecorView(), ProfilesView.class);
		// Any screen but the profiles one yields null, so callers such as nav(ID_HOME) ignore the
		// result.
		return pv != null && pv.isShown() ? AppRun.find(pv, ListView.class) : null;
	}

	private void tap(ListView list, int pos) {
		// The row view comes from the list's own adapter, so the click listener gets the same
		// view, position and id a real tap would pass.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		AppRun.idle(1000);
	}

	private void longPress(ListView list, int pos, int action) {
		// The long-click listener is called directly, then item number action of the dialog it
		// opened is chosen; the tests use 0 to rename, 1 to reset history and 2 to delete.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
		AppRun.idle(1000);
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(1000);
	}

	private void typeAndSave(String name) {
		EditNameView ev = AppRun.find(a.getWindow().getDecorView(), EditNameView.class);
		EditText edit = AppRun.find(ev, EditText.class);
		// a text field that starts sentences with a capital
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, edit.getInputType());
		edit.setText(name);
		AppRun.click(ev.findViewById(ID_SAVE));
		AppRun.idle(1000);
	}

	/** The main screen greets the profile over its last reading. */
	private void assertWelcome(String name) {
		TextView welcome = a.findViewById(ID_WELCOME);
		assertTrue(welcome.isShown());
		assertTrue(welcome.getText().toString(), welcome.getText().toString().contains(name));
	}

	@Test
	public void addMakeDefaultRenameAndReset() {
		start();
		ListView list = nav(NavigationView.ID_PROFILE);
		// A fresh app holds only the default profile.
		assertEquals(1, list.getCount());

		ArrayList<View> plus = new ArrayList<>();
		// The add control is found by its content description, since it has no text of its own.
		list.getRootView().findViewsWithText(plus, "Add profile", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		AppRun.click(plus.get(0));
		typeAndSave("Anna");
		assertEquals(2, list.getCount());
		// Adding a profile makes it the default, so the default read back is the new one.
		ProfileW anna = ProfileDAO.getDefaultProfile(db);
		assertEquals("Anna", anna.getName());
		// One reading under Anna gives her row its "1 in history" count and the home screen a last
		// reading to greet her over.
		HistoryDAO.insertHistory(db, anna.getId(), System.currentTimeMillis(), 66, 1, "", null, null);

		// The first profile and then Anna again are made the default by tapping their rows.
		tap(list, 0);
		// The first profile has id 0.
		assertEquals(0, ProfileDAO.getDefaultProfile(db).getId());
		tap(list, 1);
		assertEquals(anna.getId(), ProfileDAO.getDefaultProfile(db).getId());
		nav(NavigationView.ID_HOME);
		assertWelcome("Anna");

		list = nav(NavigationView.ID_PROFILE);
		// Row 1 is Anna; action 0 opens the name editor again, this time to rename.
		longPress(list, 1, 0);
		typeAndSave("Bea");
		assertNotNull(AppRun.findText(list, "Bea"));
		// Row 1 of the list and entry 1 of getProfilesInfo are the same profile; renaming keeps
		// anna.getId() valid.
		assertEquals("Bea", ProfileDAO.getProfilesInfo(db).get(1).getName());
		nav(NavigationView.ID_HOME);
		assertWelcome("Bea");

		list = nav(NavigationView.ID_PROFILE);
		assertNotNull(AppRun.findText(list, "1 in history"));
		longPress(list, 1, 1);
		confirm();
		// Reset removes the profile's readings but keeps the profile, so its id still answers with
		// no measurement.
		assertNull(HistoryDAO.getLastMeasurement(db, anna.getId()));
		assertNull(AppRun.findText(list, "1 in history"));
	}

	@Test
	public void lastProfileIsNotDeleted() {
		start();
		ListView list = nav(NavigationView.ID_PROFILE);
		// Delete, action 2, on the sole row; after confirming, the row count and the default
		// profile both remain.
		longPress(list, 0, 2);
		confirm();
		assertEquals(1, list.getCount());
		assertNotNull(ProfileDAO.getDefaultProfile(db));
	}
}
