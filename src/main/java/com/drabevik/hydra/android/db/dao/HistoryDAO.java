/*
 * Static helpers that read and write history rows through a caller-supplied DBHelper. Inserts
 * resolve an unspecified profile id via ProfileDAO, reads map rows to MeasurementW using its
 * column list and index order, and the two update methods run on new threads without waiting.
 * Every method opens the writable database, so the helper must stay open while any of them,
 * including the background updates, is running.
 */
package com.drabevik.hydra.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.drabevik.hydra.android.db.DBHelper;

public class HistoryDAO {

	/**
	 * True if any row matches all five values exactly; only the id column is fetched, since
	 * presence is all that is checked.
	 */
	public static boolean hasHistoryMatch(DBHelper dbHelper, long profileId,
			long date, int bpm, int activity, String seq) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor c = null;

		try {
			c = db.query(DBHelper.TABLE_HISTORY, new String[] {
				DBHelper.KEY_HISTORY_ID
			}, DBHelper.KEY_HISTORY_PROFILE_ID + "=? and "
			+ DBHelper.KEY_HISTORY_DATE + "=? and "
			+ DBHelper.KEY_HISTORY_BPM + "=? and "
			+ DBHelper.KEY_HISTORY_ACTIVITY + "=? and "
			+ DBHelper.KEY_HISTORY_PULSE_SEQ + "=?",
			new String[] {
				String.valueOf(profileId),
				String.valueOf(date), String.valueOf(bpm),
				String.valueOf(activity), seq
			}, null, null, null);

			return c != null && c.moveToFirst();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public static void insertHistory(DBHelper dbHelper, long profileId,
			long date, int bpm, int activity, String seq, Location location,
			String note) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// A negative id means unspecified: use the default profile, else whatever
		// getFirstProfileId returns, else 0, the id onCreate gives the first profile; e.g. -1 with
		// no profiles at all yields 0.
		if (profileId < 0) {
			ProfileW pd = ProfileDAO.getDefaultProfile(dbHelper);
			if (pd != null) {
				profileId = pd.getId();
			} else {
				profileId = ProfileDAO.getFirstProfileId(dbHelper);

				if (profileId < 0) {
					profileId = 0;
				}
			}
		}

		ContentValues cv = new ContentValues();
		cv.put(DBHelper.KEY_HISTORY_PROFILE_ID, profileId);
		cv.put(DBHelper.KEY_HISTORY_DATE, date);
		cv.put(DBHelper.KEY_HISTORY_BPM, bpm);
		cv.put(DBHelper.KEY_HISTORY_ACTIVITY, activity);
		cv.put(DBHelper.KEY_HISTORY_PULSE_SEQ, seq);

		// Without a location the coordinate columns keep their -1000 default.
		if (location != null) {
			cv.put(DBHelper.KEY_HISTORY_LOCATION_LAT, location.getLatitude());
			cv.put(DBHelper.KEY_HISTORY_LOCATION_LON, location.getLongitude());
		}

		if (note != null) {
			cv.put(DBHelper.KEY_HISTORY_NOTE, note);
		}

		// Throws SQLException on failure instead of returning -1.
		db.insertOrThrow(DBHelper.TABLE_HISTORY, null, cv);
	}

	/**
	 * Returns an open cursor, newest first, that the caller must close, or null when no profile
	 * carries the default flag.
	 */
	public static Cursor getHistoryForDefaultProfile(DBHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ProfileW pd = ProfileDAO.getDefaultProfile(dbHelper);

		if (pd != null) {
			return db.query(DBHelper.TABLE_HISTORY,
					MeasurementW.getSQLColumns(),
					DBHelper.KEY_HISTORY_PROFILE_ID + "=" + pd.getId(),
					null, null, null, DBHelper.KEY_HISTORY_DATE + " desc");
		}

		return null;
	}

	/**
	 * Date descending with limit 1 yields the newest row of the profile, or null when it has none.
	 */
	public static MeasurementW getLastMeasurement(DBHelper dbHelper,
			long profileId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor c = null;
		MeasurementW r = null;

		try {
			c = db.query(DBHelper.TABLE_HISTORY,
					MeasurementW.getSQLColumns(),
					DBHelper.KEY_HISTORY_PROFILE_ID + "=" + profileId,
					null, null, null, DBHelper.KEY_HISTORY_DATE + " desc", "1");

			if (c != null && c.moveToFirst()) {
				r = new MeasurementW();
				r.populateValues(c);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return r;
	}

	/**
	 * Removes one row by id, whatever profile it belongs to.
	 */
	public static void deleteMeasurement(DBHelper dbHelper, long measurementId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete(DBHelper.TABLE_HISTORY, DBHelper.KEY_HISTORY_ID
				+ "=" + measurementId, null);
	}

	/**
	 * Removes every measurement of the profile; resetProfile and deleteProfile call this inside
	 * their own transaction on the same database.
	 */
	public static void deleteMeasurements(DBHelper dbHelper, long profileId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete(DBHelper.TABLE_HISTORY, DBHelper.KEY_HISTORY_PROFILE_ID
				+ "=" + profileId, null);
	}

	/**
	 * Returns at once; the update runs on a new thread and its outcome is not reported back to the
	 * caller.
	 */
	public static void updateLocationForMeasurement(final DBHelper dbHelper,
			final long measurementId, final long profileId,
			final String newAddress, final String newLocale, final double newLat, final double newLon) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				ContentValues cv = new ContentValues();
				cv.put(DBHelper.KEY_HISTORY_ADDRESS, newAddress);
				cv.put(DBHelper.KEY_HISTORY_LOCALE, newLocale);
				cv.put(DBHelper.KEY_HISTORY_LOCATION_LAT, newLat);
				cv.put(DBHelper.KEY_HISTORY_LOCATION_LON, newLon);

				// Matching on both id and profile leaves the row untouched if it belongs to
				// another profile.
				String where = DBHelper.KEY_HISTORY_ID + " = ? AND "
						+ DBHelper.KEY_HISTORY_PROFILE_ID + " = ? ";
				String[] whereArgs = new String[] {
					String.valueOf(measurementId),
					String.valueOf(profileId)
				};

				db.update(DBHelper.TABLE_HISTORY, cv, where, whereArgs);
			}
		}).start();
	}

	/**
	 * Like the location update but changes only address and locale, keeping the stored
	 * coordinates.
	 */
	public static void updateAddressForMeasurement(final DBHelper dbHelper,
			final long measurementId, final long profileId,
			final String newAddress, final String newLocale) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				SQLiteDatabase db = dbHelper.getWritableDatabase();

				ContentValues cv = new ContentValues();
				cv.put(DBHelper.KEY_HISTORY_ADDRESS, newAddress);
				cv.put(DBHelper.KEY_HISTORY_LOCALE, newLocale);

				String where = DBHelper.KEY_HISTORY_ID + " = ? AND "
						+ DBHelper.KEY_HISTORY_PROFILE_ID + " = ? ";
				String[] whereArgs = new String[] {
					String.valueOf(measurementId),
					String.valueOf(profileId)
				};

				db.update(DBHelper.TABLE_HISTORY, cv, where, whereArgs);
			}
		}).start();
	}
}
