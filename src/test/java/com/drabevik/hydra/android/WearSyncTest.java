package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.database.DatabaseUtils;
import android.net.Uri;

import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.misc.SimpleBPMTextView;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Data from the watch, as the Wearable data layer hands it to the service and the activity. Play
 * services is not on this host: every connection the app tries fails.
 */
@RunWith(RobolectricTestRunner.class)
public class WearSyncTest {

	/** A changed data item at a path, its content a DataMap as the watch sends it. */
	private static DataEvent changed(String path, DataMap map) {
		// The bytes are taken once, so getData returns the same array every time.
		final byte[] data = map.toByteArray();
		final DataItem item = new DataItem() {
			// The path is appended to the host, so it must start with "/".
			public Uri getUri() { return Uri.parse("wear://watch" + path); }
			public byte[] getData() { return data; }
			public DataItem setData(byte[] d) { throw new UnsupportedOperationException(); }
			public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
			public DataItem freeze() { return this; }
			public boolean isDataValid() { return true; }
		};
		return new DataEvent() {
			public DataItem getDataItem() { return item; }
			public int getType() { return TYPE_CHANGED; }
			public DataEvent freeze() { return this; }
			public boolean isDataValid() { return true; }
		};
	}

	/**
	 * A buffer of the given events. DataEventBuffer reads a DataHolder, whose class this JVM
	 * refuses to load (its bytecode fails verification), so the buffer is allocated without its
	 * constructor and iterates the events itself.
	 */
	private static class Buffer extends DataEventBuffer {
		private List<DataEvent> events;

		private Buffer() {
			// Never runs: of() allocates the buffer without calling any constructor. It is here
			// only because a superclass constructor must be named.
			super(null);
		}

		@Override
		public Iterator<DataEvent> iterator() {
			// Iteration uses the list, never the missing holder.
			return events.iterator();
		}

		static DataEventBuffer of(DataEvent event) throws ReflectiveOperationException {
			Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			// allocateInstance runs no constructor or field initializer, so events stays null
			// until the next line sets it.
			Buffer b = (Buffer)((sun.misc.Unsafe)f.get(null)).allocateInstance(Buffer.class);
			b.events = Collections.singletonList(event);
			return b;
		}
	}

	/**
	 * Delivers the event to the service as the data layer does, on a worker thread, while the main
	 * looper runs: the Play services client works there, and answers that it cannot connect.
	 */
	private static void deliver(WearDataListener s, DataEvent event) throws Exception {
		DataEventBuffer b = Buffer.of(event);
		// An exception thrown on the worker thread would not reach the test, so it is stored here
		// and rethrown after the join.
		Throwable[] failed = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				s.onDataChanged(b);
			} catch (Throwable e) {
				failed[0] = e;
			}
		});
		t.start();
		// The main looper keeps running while the service works, because its work posts there. The
		// 20 s bound turns a hang into a failure instead of a stuck build.
		long end = System.currentTimeMillis() + 20000;
		while (t.isAlive() && System.currentTimeMillis() < end)
			AppRun.idle(100);
		assertFalse("onDataChanged still waits", t.isAlive());
		if (failed[0] != null)
			throw new AssertionError(failed[0]);
	}

	private static WearDataListener service() {
		// A fresh database is made before the service opens one.
		AppRun.newDatabase();
		return Robolectric.buildService(WearDataListener.class).create().get();
	}

	@Test
	public void watchMeasurementIsStoredOnceUnderTheDefaultProfile() throws Exception {
		WearDataListener s = service();
		// The watch has no profile of its own: no w_pId.
		DataMap m = new DataMap();
		m.putLong("w_date", 1700000000000L);
		m.putInt("w_bpm", 64);
		m.putInt("w_activity", 2);
		m.putString("w_seq", CommonUtils.getDefaultPulseSequence(64));
		m.putString("w_note", "from the watch");
		deliver(s, changed("/wear_measure", m));
		// The same item arrives twice but must be stored once.
		deliver(s, changed("/wear_measure", m));

		DBHelper db = DBAccess.getInstance().getDBHelper(s);
		try {
			assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), DBHelper.TABLE_HISTORY));
			MeasurementW w = HistoryDAO.getLastMeasurement(db, ProfileDAO.getDefaultProfile(db).getId());
			assertEquals(64, w.getBpm());
			assertEquals("from the watch", w.getNote());
		} finally {
			DBAccess.getInstance().releaseDB();
		}
	}

	@Test
	public void failedConnectionOnRequestLeavesTheDatabaseUsable() throws Exception {
		WearDataListener s = service();
		deliver(s, changed("/req", new DataMap()));

		DBHelper held = DBAccess.getInstance().getDBHelper(s);
		assertNotNull(held);
		// Another holder comes and goes; the first one's helper stays open.
		DBAccess.getInstance().getDBHelper(s);
		DBAccess.getInstance().releaseDB();
		assertNotNull(ProfileDAO.getDefaultProfile(held));
		DBAccess.getInstance().releaseDB();
	}

	@Test
	public void watchCalibrationReloadsTheMainScreen() throws Exception {
		AppRun.pastFirstRun();
		MainWearActivity a = AppRun.start();
		DBHelper db = DBAccess.getInstance().getDBHelper(a);
		// Profile id -1 files the reading under the default profile.
		HistoryDAO.insertHistory(db, -1, System.currentTimeMillis(), 81, 1, "", null, null);
		DBAccess.getInstance().releaseDB();

		DataMap m = new DataMap();
		m.putBoolean("w_cal", true);
		// A calibration message with no reading makes the main screen reload its last reading, 81,
		// from the database.
		a.onDataChanged(Buffer.of(changed("/wear_measure", m)));
		AppRun.idle(1000);
		// The shown value is read from a private field by reflection.
		Field text = SimpleBPMTextView.class.getDeclaredField("text");
		text.setAccessible(true);
		assertEquals("81", text.get(AppRun.find(a.getWindow().getDecorView(), SimpleBPMTextView.class)));
	}
}
