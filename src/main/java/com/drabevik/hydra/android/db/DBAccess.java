/*
 * Shares one DBHelper across callers through a lazily created singleton: each getDBHelper call
 * adds a reference, and releaseDB closes and drops the helper once the count falls back to zero.
 */
package com.drabevik.hydra.android.db;

import android.content.Context;

public class DBAccess {
	private int refCount = 0;
	private DBHelper dbHelper;
	private static DBAccess dbAccess;

	private DBAccess() {}

	public static synchronized DBAccess getInstance() {
		if (dbAccess == null) {
			dbAccess = new DBAccess();
		}

		return dbAccess;
	}

	public DBHelper getDBHelper(Context ctx) {
		synchronized (this) {
			// A helper is built only at count zero; a null ctx leaves it null but still counts the
			// reference.
			if (dbHelper == null && ctx != null && refCount == 0) {
				dbHelper = new DBHelper(ctx);
			}
			refCount++;
		}

		return dbHelper;
	}

	public void releaseDB() {
		synchronized (this) {
			refCount--;
			
			if (refCount == 0) {
				if (dbHelper != null) {
					dbHelper.close();
					dbHelper = null;
				}
			}
		}
	}
}
