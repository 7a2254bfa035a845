/*
 * Exercises ProfileDAO and HistoryDAO directly on a new database, outside any activity. open
 * starts each test with AppRun.newDatabase and a helper, and close releases that helper
 * afterwards. A new database holds a default profile with id 0 named "Profile". A reading stored
 * with profile -1 lands under whichever profile is the default at that moment.
 */
package com.drabevik.hydra.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.drabevik.hydra.android.AppRun;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.db.dao.ProfileW;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	private DBHelper db;

	@Before
	public void open() {
		AppRun.newDatabase();
		db = DBAccess.getInstance().getDBHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		DBAccess.getInstance().releaseDB();
	}

	@Test
	public void newDatabaseHasTheDefaultProfile() {
		ProfileW p = ProfileDAO.getDefaultProfile(db);
		assertNotNull(p);
		assertEquals(0, p.getId());
		assertEquals("Profile", p.getName());
	}

	@Test
	public void measurementIsListedAsLastAndDeleted() {
		// Profile -1 stores both readings under the default, profile 0; the one with time 2000 is
		// the later.
		HistoryDAO.insertHistory(db, -1, 1000, 60, 1, "", null, "old");
		HistoryDAO.insertHistory(db, -1, 2000, 72, 3, "", null, "after run");

		MeasurementW last = HistoryDAO.getLastMeasurement(db, 0);
		assertEquals(72, last.getBpm());
		assertEquals(3, last.getActivity());
		assertEquals("after run", last.getNote());
		// Stored without a place, the reading reads back with latitude -1000.
		assertEquals(-1000, last.getLatitude(), 0);
		// Matching looks at profile, time, bpm, activity and the empty string field together.
		assertTrue(HistoryDAO.hasHistoryMatch(db, 0, 2000, 72, 3, ""));

		Cursor c = HistoryDAO.getHistoryForDefaultProfile(db);
		// Both readings are listed and the first row is the newest one.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(last.getId(), MeasurementW.extractMeasurement(c).getId());
		c.close();

		HistoryDAO.deleteMeasurement(db, last.getId());
		// Once the newest is deleted, the earlier reading of 60 is the last.
		assertEquals(60, HistoryDAO.getLastMeasurement(db, 0).getBpm());
	}

	@Test
	public void profilesAreAddedRenamedResetAndDeleted() {
		// The new profile becomes the default, so the reading with -1 goes to it.
		long id = ProfileDAO.insertNewProfile(db, "Ann");
		assertEquals(id, ProfileDAO.getDefaultProfile(db).getId());
		HistoryDAO.insertHistory(db, -1, 1000, 80, 0, "", null, null);

		// editProfile returns the number of profiles it renamed: 1.
		assertEquals(1, ProfileDAO.editProfile(db, id, "Anna"));
		List<ProfileW> all = ProfileDAO.getProfilesInfo(db);
		assertEquals(2, all.size());
		// Entry 1 is the new profile with its one reading, and profile 0 has lost the default
		// mark.
		assertEquals("Anna", all.get(1).getName());
		assertEquals(1, all.get(1).getHistoryRecords());
		assertFalse(all.get(0).isDefault());

		ProfileDAO.resetProfile(db, id);
		// Reset leaves the profile with no readings.
		assertNull(HistoryDAO.getLastMeasurement(db, id));

		ProfileDAO.setDefaultProfile(db, 0);
		assertEquals(0, ProfileDAO.getDefaultProfile(db).getId());

		// Deleting the default hands the mark to the next profile; the last one stays.
		assertTrue(ProfileDAO.deleteProfile(db, 0));
		assertEquals(id, ProfileDAO.getDefaultProfile(db).getId());
		// The last remaining profile cannot be deleted; deleteProfile answers false and the count
		// stays 1.
		assertFalse(ProfileDAO.deleteProfile(db, id));
		assertEquals(1, ProfileDAO.getProfilesInfo(db).size());
	}
}
