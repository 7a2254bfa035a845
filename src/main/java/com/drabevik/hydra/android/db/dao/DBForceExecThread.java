/*
 * Runs subclass database work on a background thread, holding a strong activity reference until
 * run acquires a DBHelper, calls doInBackground and releases it in finally.
 */
package com.drabevik.hydra.android.db.dao;

import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.db.DBHelper;

public abstract class DBForceExecThread extends Thread {
	private MainActivity act;

	public DBForceExecThread(MainActivity activity) {
		act = activity;
	}

	@Override
	public void run() {
		if (act != null) {
			try {
				DBHelper dbHelper = act.acquireDBHelper();
				if (dbHelper != null) {
					doInBackground(dbHelper);
				}
			} finally {
				act.releaseDB();
				act = null;
			}
		}
	}

	/**
	 * Valid only while run executes; act is nulled afterwards.
	 */
	protected void sendToHandler(int what, Object obj, int delay) {
		act.sendMessagesToHandler(what, obj, delay);
	}

	protected abstract void doInBackground(DBHelper dbHelper);
}
