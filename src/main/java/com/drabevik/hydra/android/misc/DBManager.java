/*
 * Creates and migrates the SQLite database in numbered steps: onCreate and onUpgrade both run one
 * loop that invokes each upgrade_to_N method from the old version up to DB_VERSION. Each step runs
 * its SQL in array order through execSql. Adding a version means raising DB_VERSION and adding the
 * next public step.
 */
package com.drabevik.hydra.android.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabevik.hydra.android.R;

import java.lang.reflect.Method;

public class DBManager extends SQLiteOpenHelper {
	
	private static final int DB_VERSION = 1;	
	/**
	 * Kept so upgrade steps can read string resources for seed rows.
	 */
	private Context ctx;
	
	public DBManager(Context context) {
		super(context, "db", null, DB_VERSION);
		ctx = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Starting from version 0 makes a fresh install run every step, the same way an upgrade
		// does.
		onUpgrade(db, 0, DB_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if (oldVersion == newVersion) return;
				
		 // Each step runs the public upgrade_to_N method, found by reflection
		 while (oldVersion < newVersion) {
			 try {
				 String methodName = "upgrade_to_" + (oldVersion + 1);		
				 // getMethod finds only public methods, so each step must be public and take one
				 // SQLiteDatabase parameter; a missing step ends in the exception below.
				 Method m = getClass().getMethod(methodName,  new Class[] {SQLiteDatabase.class});
				 m.invoke(this, db);
				
				 oldVersion++;
			
			 } catch (Exception ex) {
				 throw new RuntimeException("Could not upgrade database from " + oldVersion + " to " + (oldVersion + 1) + " " + ex.toString());
			 }
		 }

		
	}
	
	private void execSql(SQLiteDatabase db, String[] sql) {
		
		for (int x = 0, cnt = sql.length; x < cnt; x++) {
			db.execSQL(sql[x]);
		}
		
	}
// UPGRADE FUNKCII ///////	
	public void upgrade_to_1(SQLiteDatabase db) {
		
		String[] sql = {
			"CREATE TABLE history ("
				+ "history_id INTEGER NOT NULL PRIMARY KEY, "
				+ "profile_id INTEGER NOT NULL DEFAULT 0, "
				+ "history_date INTEGER NOT NULL DEFAULT 0, "
				+ "history_bpm INTEGER NOT NULL DEFAULT 0"
			+ ")",
			"CREATE INDEX history_profile_id ON history (profile_id)",
			
			"CREATE TABLE profiles ("
				+ "profile_id INTEGER NOT NULL PRIMARY KEY, "
				+ "profile_name TEXT NOT NULL DEFAULT '', "
				+ "profile_access INTEGER NOT NULL DEFAULT 0, "
				+ "profile_default INTEGER NOT NULL DEFAULT 0"
			+ ")",
			
			"CREATE INDEX profiles_profile_default ON profiles (profile_default)"
		};
		
		execSql(db, sql);

		ContentValues values = new ContentValues();
		values.put("profile_name", ctx.getString(R.string.profile_default));
		// Seeds one profile marked as default, stamped with the current time in milliseconds.
		values.put("profile_access", System.currentTimeMillis());
		values.put("profile_default", 1);
		db.insert("profiles", null, values);
		
	}

}
