/*
 * Defines the SQLite schema for profiles and their history measurements and builds or migrates it
 * through SQLiteOpenHelper. onCreate creates the version-1 tables and then replays the migration
 * steps up to DB_VERSION, so fresh and upgraded databases end with the same columns; onUpgrade
 * runs the same steps from the stored version. The public column constants are what the DAO
 * classes build their queries from.
 */
package com.drabevik.hydra.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabevik.hydra.android.R;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "db";
	/**
	 * Raising this needs a matching case in dbUpdate; a version with no case passes through the
	 * loop without changing the schema.
	 */
	private static final int DB_VERSION = 4;

	public static final String TABLE_PROFILES = "profiles";
	public static final String KEY_PROFILE_ID = "profile_id";
	public static final String KEY_PROFILE_NAME = "profile_name";
	public static final String KEY_PROFILE_ACCESSED = "profile_access";
	public static final String KEY_PROFILE_DEFAULT = "profile_default";

	public static final String TABLE_HISTORY = "history";
	public static final String KEY_HISTORY_ID = "history_id";
	public static final String KEY_HISTORY_DATE = "history_date";
	public static final String KEY_HISTORY_BPM = "history_bpm";
	public static final String KEY_HISTORY_ACTIVITY = "history_activity";
	public static final String KEY_HISTORY_ADDRESS = "history_address";
	public static final String KEY_HISTORY_LOCATION_LAT = "history_location_lat";
	public static final String KEY_HISTORY_LOCATION_LON = "history_location_lon";
	public static final String KEY_HISTORY_PULSE_SEQ = "history_seq";
	public static final String KEY_HISTORY_LOCALE = "history_locale";
	public static final String KEY_HISTORY_NOTE = "history_note";
	/**
	 * History rows reuse the profile id column name, which lets the join in
	 * ProfileDAO.getProfilesInfo compare p.profile_id with h.profile_id directly.
	 */
	public static final String KEY_HISTORY_PROFILE_ID = KEY_PROFILE_ID;

	private final Context context;
	/**
	 * Set by onOpen and cleared by close, so isOpen() answers without touching the database.
	 */
	private boolean isOpen;

	public DBHelper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
		context = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only the version-1 columns are created here; the later columns come from the dbUpdate
		// call below.
		db.execSQL("create table profiles ( "
				+ KEY_PROFILE_ID + " integer not null primary key autoincrement, "
				+ KEY_PROFILE_NAME + " text not null default '', "
				+ KEY_PROFILE_ACCESSED + " integer not null default 0, "
				+ KEY_PROFILE_DEFAULT + " integer not null default 0"
				+ ");"
		);

		db.execSQL("create index profiles_profile_default on profiles ("
				+ KEY_PROFILE_DEFAULT
		+ ")");

		db.execSQL("create table history ( "
				+ KEY_HISTORY_ID + " integer not null primary key autoincrement, "
				+ KEY_HISTORY_PROFILE_ID + " integer not null default 0, "
				+ KEY_HISTORY_DATE + " integer not null default 0, "
				+ KEY_HISTORY_BPM + " integer not null default 0"
				+ ");"
		);

		db.execSQL("create index history_profile_id on history ("
				+ KEY_HISTORY_PROFILE_ID
		+ ")");
		
		// Replays steps 2 through DB_VERSION; with DB_VERSION 4 the loop runs i = 2, 3, 4.
		dbUpdate(db, 1, DB_VERSION);

		// adding first profile
		ContentValues cv = new ContentValues();
		// The first profile gets explicit id 0 and the default flag, so a fresh database starts
		// with one default profile.
		cv.put(KEY_PROFILE_ID, 0);
		cv.put(KEY_PROFILE_NAME, context.getString(R.string.profile));
		cv.put(KEY_PROFILE_ACCESSED, System.currentTimeMillis());
		cv.put(KEY_PROFILE_DEFAULT, 1);

		db.insertOrThrow(TABLE_PROFILES, null, cv);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		isOpen = true;
	}

	@Override
	public synchronized void close() {
		isOpen = false;
		super.close();
	}
	
	public boolean isOpen() {
		return isOpen;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dbUpdate(db, oldVersion, newVersion);
	}

	/**
	 * Runs each step after oldVersion up to newVersion in order, e.g. 2 to 4 runs dbUpdateVer3
	 * then dbUpdateVer4; each step must run only once, since SQLite rejects adding a column that
	 * already exists.
	 */
	private static void dbUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			switch (i) {
			case 2:
				dbUpdateVer2(db);
				break;
				
			case 3:
				dbUpdateVer3(db);
				break;

			case 4:
				dbUpdateVer4(db);
				break;
			}
		}
	}
	
	private static void dbUpdateVer2(SQLiteDatabase db) {
		db.execSQL("alter table " + TABLE_HISTORY
				+ " add column " + KEY_HISTORY_PULSE_SEQ + " text not null default ''");

		db.execSQL("alter table " + TABLE_HISTORY
				+ " add column " + KEY_HISTORY_ACTIVITY + " integer not null default 0");
	}

	private static void dbUpdateVer3(SQLiteDatabase db) {
		// Existing rows, and rows inserted without a location, get -1000 for both coordinates.
		db.execSQL("alter table " + TABLE_HISTORY
				+ " add column " + KEY_HISTORY_LOCATION_LAT + " double not null default -1000");

		db.execSQL("alter table " + TABLE_HISTORY
				+ " add column " + KEY_HISTORY_LOCATION_LON + " double not null default -1000");

		// Address and locale have no default and allow null, so rows hold null until one of the
		// HistoryDAO update methods fills them.
		db.execSQL("alter table " + TABLE_HISTORY
				+ " add column " + KEY_HISTORY_ADDRESS + " text ");

		db.execSQL("alter table " + TABLE_HISTORY
				+ " add column " + KEY_HISTORY_LOCALE + " text(50) ");
	}

	private static void dbUpdateVer4(SQLiteDatabase db) {
		// Nullable; insertHistory sets it only for a non-null note.
		db.execSQL("alter table " + TABLE_HISTORY
				+ " add column " + KEY_HISTORY_NOTE + " text ");
	}
}
