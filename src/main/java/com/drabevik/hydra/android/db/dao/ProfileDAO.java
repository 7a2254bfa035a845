/*
 * Static profile operations on the profiles table through a caller-supplied DBHelper. Creation and
 * switching clear every default flag before setting one, and deletion picks a successor default
 * when the deleted row held it, removing that profile's history through HistoryDAO in the same
 * transaction. Lookups return -1 or null when nothing matches.
 */
package com.drabevik.hydra.android.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabevik.hydra.android.db.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfileDAO {

	/**
	 * A negative id maps to the default profile; a non-negative one is returned only if that row
	 * exists, e.g. 7 with no row 7 gives -1.
	 */
	public static long getProfileOrDefault(DBHelper dbHelper, long profileId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		if (profileId < 0) {
			ProfileW pd = ProfileDAO.getDefaultProfile(dbHelper);
			if (pd != null) {
				return pd.getId();
			}
		} else {
			Cursor c = null;

			try {
				c = db.query(DBHelper.TABLE_PROFILES, new String[] {
					DBHelper.KEY_PROFILE_ID
				}, DBHelper.KEY_PROFILE_ID + "=" + profileId, null, null, null, null);

				if (c != null && c.moveToFirst()) {
					return c.getLong(0);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		return -1;
	}

	/**
	 * Returns null when no row carries the default flag.
	 */
	public static ProfileW getDefaultProfile(DBHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ProfileW r = null;
		Cursor c = null;
		try {
			c = db.query(DBHelper.TABLE_PROFILES, new String[] {
				DBHelper.KEY_PROFILE_ID,
				DBHelper.KEY_PROFILE_NAME
			}, DBHelper.KEY_PROFILE_DEFAULT + "=1", null, null, null, null);

			if (c != null && c.moveToFirst()) {
				r = new ProfileW(c.getLong(0), c.getString(1));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return r;
	}

	/**
	 * No ordering is given, so the id is whichever row SQLite yields first; -1 when the table is
	 * empty.
	 */
	public static long getFirstProfileId(DBHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor c = null;
		try {
			c = db.query(DBHelper.TABLE_PROFILES, new String[] {
				DBHelper.KEY_PROFILE_ID
			}, null, null, null, null, null, "1");

			if (c != null && c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return -1;
	}

	/**
	 * Stamps the current time on the default profile only.
	 */
	public static void updateDefaultAccessed(DBHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(DBHelper.KEY_PROFILE_ACCESSED, System.currentTimeMillis());

		db.update(DBHelper.TABLE_PROFILES, cv,
				DBHelper.KEY_PROFILE_DEFAULT + "=1", null);
	}

	public static long insertNewProfile(DBHelper dbHelper, String name) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		long r = -1;

		// Clearing the old default and inserting the new row in one transaction means a failed
		// insert rolls back and keeps the old default.
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.KEY_PROFILE_DEFAULT, 0);
			db.update(DBHelper.TABLE_PROFILES, cv,
					DBHelper.KEY_PROFILE_DEFAULT + "=1", null);

			cv = new ContentValues();
			cv.put(DBHelper.KEY_PROFILE_DEFAULT, 1);
			cv.put(DBHelper.KEY_PROFILE_ACCESSED, System.currentTimeMillis());
			cv.put(DBHelper.KEY_PROFILE_NAME, name);

			r = db.insertOrThrow(DBHelper.TABLE_PROFILES, null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			r = -1;
		} finally {
			db.endTransaction();
		}

		return r;
	}

	/**
	 * Refuses to delete the last profile and returns false; otherwise removes the profile and its
	 * history and, when no other profile is default, promotes the nearest lower id, else the
	 * nearest higher one. E.g. ids 1, 3, 5 with default 3: deleting 3 makes 1 default.
	 */
	public static boolean deleteProfile(DBHelper dbHelper, long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor c = null;
		long idAnyOther = -1;

		try {
			c = db.query(DBHelper.TABLE_PROFILES, new String[] {
				DBHelper.KEY_PROFILE_ID
			}, DBHelper.KEY_PROFILE_ID + "!=" + id, null, null, null, null, "1");

			if (c != null && c.moveToFirst()) {
				idAnyOther = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		if (idAnyOther < 0) {
			return false;
		}

		// If another profile already holds the default flag it stays default and idNext remains
		// -1, so no flag is moved.
		long idDefaultOther = -1;
		try {
			c = db.query(DBHelper.TABLE_PROFILES, new String[] {
				DBHelper.KEY_PROFILE_ID
			}, DBHelper.KEY_PROFILE_ID + "!=" + id + " and " + DBHelper.KEY_PROFILE_DEFAULT + "=1",
			null, null, null, null);

			if (c != null && c.moveToFirst()) {
				idDefaultOther = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
				c = null;
			}
		}

		long idNext = -1;
		if (idDefaultOther < 0) {
			try {
				c = db.query(DBHelper.TABLE_PROFILES, new String[] {
					DBHelper.KEY_PROFILE_ID
				}, DBHelper.KEY_PROFILE_ID + "<" + id, null, null, null, DBHelper.KEY_PROFILE_ID + " desc", "1");

				if (c != null && c.moveToFirst()) {
					idNext = c.getLong(0);
				}
			} finally {
				if (c != null) {
					c.close();
					c = null;
				}
			}

			// With only higher ids left, e.g. deleting 0 from ids 0 and 4, the next higher id is
			// chosen.
			if (idNext < 0) {
				try {
					c = db.query(DBHelper.TABLE_PROFILES, new String[] {
						DBHelper.KEY_PROFILE_ID
					}, DBHelper.KEY_PROFILE_ID + ">" + id, null, null, null, DBHelper.KEY_PROFILE_ID, "1");

					if (c != null && c.moveToFirst()) {
						idNext = c.getLong(0);
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}

			if (idNext < 0) {
				return false;
			}
		}

		// History removal, profile deletion and the new default commit together; an exception
		// rolls all of them back and propagates.
		db.beginTransaction();
		try {
			HistoryDAO.deleteMeasurements(dbHelper, id);
			db.delete(DBHelper.TABLE_PROFILES,
					DBHelper.KEY_PROFILE_ID + "=" + id, null);

			if (idNext >= 0) {
				ContentValues cv = new ContentValues();
				cv.put(DBHelper.KEY_PROFILE_DEFAULT, 1);
				db.update(DBHelper.TABLE_PROFILES, cv,
						DBHelper.KEY_PROFILE_ID + "=" + idNext, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * Empties the profile's history and refreshes its access time in one transaction, keeping the
	 * profile row.
	 */
	public static void resetProfile(DBHelper dbHelper, long profileId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			HistoryDAO.deleteMeasurements(dbHelper, profileId);

			ContentValues cv = new ContentValues();
			cv.put(DBHelper.KEY_PROFILE_ACCESSED, System.currentTimeMillis());

			db.update(DBHelper.TABLE_PROFILES, cv, DBHelper.KEY_PROFILE_ID
					+ "=" + profileId, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Clears every default flag and then sets it on profileId; if no row has that id, the commit
	 * leaves no default profile.
	 */
	public static void setDefaultProfile(DBHelper dbHelper, long profileId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(DBHelper.KEY_PROFILE_DEFAULT, 0);
			db.update(DBHelper.TABLE_PROFILES, cv,
					DBHelper.KEY_PROFILE_DEFAULT + "=1", null);

			cv = new ContentValues();
			cv.put(DBHelper.KEY_PROFILE_DEFAULT, 1);
			db.update(DBHelper.TABLE_PROFILES, cv,
					DBHelper.KEY_PROFILE_ID + "=" + profileId, null);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the number of rows updated: 1 for an existing id, 0 otherwise.
	 */
	public static int editProfile(DBHelper dbHelper, long profileId, String name) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put(DBHelper.KEY_PROFILE_NAME, name);

		return db.update(DBHelper.TABLE_PROFILES, cv, DBHelper.KEY_PROFILE_ID
				+ "=" + profileId, null);
	}

	/**
	 * The left join keeps profiles without history, which get count 0 and a null max date; rows
	 * are ordered by profile id.
	 */
	public static List<ProfileW> getProfilesInfo(DBHelper dbHelper) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		List<ProfileW> r = new ArrayList<ProfileW>();

		Cursor c = null;
		try {
			c = db.rawQuery("select p." + DBHelper.KEY_PROFILE_ID
					+ ",p." + DBHelper.KEY_PROFILE_NAME
					+ ",p." + DBHelper.KEY_PROFILE_ACCESSED
					+ ",p." + DBHelper.KEY_PROFILE_DEFAULT
					+ ",count(h." + DBHelper.KEY_HISTORY_ID
					+ "),max(" + DBHelper.KEY_HISTORY_DATE + ")"
					+ " from " + DBHelper.TABLE_PROFILES + " as p left join "
					+ DBHelper.TABLE_HISTORY + " as h on p." + DBHelper.KEY_PROFILE_ID
					+ "=h." + DBHelper.KEY_PROFILE_ID
					+ " group by p." + DBHelper.KEY_PROFILE_ID
					+ " order by p." + DBHelper.KEY_PROFILE_ID, null);

			if (c != null) {
				while (c.moveToNext()) {
					long id = c.getLong(0);
					String name = c.getString(1);
					long acc = c.getLong(2);
					int def = c.getInt(3);
					long cnt = c.getLong(4);
					long last = c.getLong(5);

					// Only flag value 1 counts as default.
					r.add(new ProfileW(id, name, def == 1, acc, cnt, last));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return r;
	}
}
