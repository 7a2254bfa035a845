/*
 * Same acquire, work, release sequence as a database worker thread, but the activity is held
 * weakly, so a collected activity makes run do nothing and sendToHandler return false.
 */
package com.drabevik.hydra.android.db.dao;

import com.drabevik.hydra.android.MainActivity;
import com.drabevik.hydra.android.db.DBHelper;

import java.lang.ref.WeakReference;

public abstract class DBLameThread extends Thread {
	private final WeakReference<MainActivity> refActivity;
	
	public DBLameThread(MainActivity activity) {
		refActivity = new WeakReference<MainActivity>(activity);
	}

	@Override
	public void run() {
		MainActivity activity = refActivity.get();
		
		if (activity != null) {
			try {
				DBHelper dbHelper = activity.acquireDBHelper();
				if (dbHelper != null) {
					doInBackground(dbHelper);
				}
			} finally {
				activity.releaseDB();
				// Clearing after release makes any later sendToHandler call return false.
				refActivity.clear();
			}
		}
	}

	protected boolean sendToHandler(int what, Object obj, int delay) {
		MainActivity activity = refActivity.get();
		
		if (activity != null) {
			activity.sendMessagesToHandler(what, obj, delay);
			return true;
		}
		return false;
	}

	protected abstract void doInBackground(DBHelper dbHelper);
}
