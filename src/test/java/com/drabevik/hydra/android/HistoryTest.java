/*
 * Runs the history screens against a real database: measurements are inserted before the activity
 * starts, then the tests open the list and a measurement's page and check drawing, deletion, back
 * navigation, removing and re-adding a location, PDF sharing and trace layout. Two shadows replace
 * the Geocoder's lookup with one fixed address and PdfDocument's natives with a minimal writer.
 * Each helper that opens the database through DBAccess releases it again before returning.
 * HistoryDAO writes some fields on its own threads, so newestRowWhen polls until the wanted value
 * is there.
 */
package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.misc.PulseDrawer;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.drabevik.hydra.android.views.FullMeasurementView;
import com.drabevik.hydra.android.views.HistoryView;
import com.drabevik.hydra.android.views.MainView;
import com.drabevik.hydra.android.views.NavigationView;
import com.drabevik.hydra.android.views.PulseDrawView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Both shadows apply to every test here, so any Geocoder lookup in the app gets the one
 * KnownPlaces address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HistoryTest.KnownPlaces.class, HistoryTest.PdfWriter.class })
public class HistoryTest {
	/** The geocoder's answer: one address whose town tells north of 45° from south of it. */
	@Implements(Geocoder.class)
	public static class KnownPlaces {
		/**
		 * Ignores max and always answers a one-element list. The town splits at latitude 45: 48.2
		 * gives "Vienna" and 40.7 gives "New York", which lets the location test tell the saved
		 * fix from the re-added one.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "Main St 1");
			a.setLocality(lat > 45 ? "Vienna" : "New York");
			a.setCountryName("US");
			return Collections.singletonList(a);
		}
	}

	/**
	 * Robolectric has no native PDF writer (PdfDocument's natives answer 0, and the document
	 * counts as closed): this writes a bare PDF in its place.
	 */
	@Implements(PdfDocument.class)
	public static class PdfWriter {
		/**
		 * A nonzero handle, so the document does not count as closed.
		 */
		@Implementation
		protected long nativeCreateDocument() {
			return 1;
		}

		/**
		 * Likewise a nonzero page handle, so pages can be started and drawn.
		 */
		@Implementation
		protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
			return 1;
		}

		@Implementation
		protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws java.io.IOException {
			// Writes only a header line and an end marker, whatever was drawn; shareSendsThePdf
			// checks just the first four bytes.
			out.write("%PDF-1.4\n%%EOF\n".getBytes());
		}
	}

	/** Saves a measurement before the app starts (with a new database holder, as AppRun.start takes). */
	private static long insert(long date, int bpm, int activity, Location where, String note) {
		// A new holder, so the helper opens the database of this test's application rather than
		// one held from an earlier test.
		AppRun.newDatabase();
		DBHelper db = db();
		HistoryDAO.insertHistory(db, -1, date, bpm, activity, CommonUtils.getDefaultPulseSequence(bpm), where, note);
		// Reads back the newest row; with dates inserted in increasing order, as every caller here
		// does, that is the row just written.
		long id = HistoryDAO.getLastMeasurement(db, 0).getId();
		DBAccess.getInstance().releaseDB();
		return id;
	}

	private static DBHelper db() {
		return DBAccess.getInstance().getDBHelper(RuntimeEnvironment.getApplication());
	}

	private static int rowCount() {
		// Counts the default profile's history rows and closes the cursor before releasing the
		// database.
		Cursor c = HistoryDAO.getHistoryForDefaultProfile(db());
		int n = c.getCount();
		c.close();
		DBAccess.getInstance().releaseDB();
		return n;
	}

	/** The newest row once HistoryDAO's update threads have written what the test waits for. */
	private static MeasurementW newestRowWhen(Predicate<MeasurementW> written) throws InterruptedException {
		// Up to 50 tries of a read, a 20 ms sleep and 100 ms of looper time, about 6 s at most. If
		// the predicate never holds, the last row read is returned and the caller's assertions
		// fail on it.
		MeasurementW m = null;
		for (int i = 0; i < 50; i++) {
			m = HistoryDAO.getLastMeasurement(db(), 0);
			DBAccess.getInstance().releaseDB();
			if (written.test(m))
				break;
			Thread.sleep(20);
			AppRun.idle(100);
		}
		return m;
	}

	private static AlertDialog dialog() {
		// The latest dialog shown, which here is the delete or the remove-location confirmation.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	private static ListView openHistory(MainActivity a) {
		AppRun.click(a.findViewById(NavigationView.ID_HISTORY));
		AppRun.idle(1000);
		// The first ListView in the window is the history list.
		return AppRun.find(a.getWindow().getDecorView(), ListView.class);
	}

	private static FullMeasurementView openRow(MainActivity a, ListView list, int pos) {
		// Passes the row view, its position and the adapter's id, as a real tap on the row does;
		// getChildAt counts laid-out rows, which match positions while the list is at its top.
		list.performItemClick(list.getChildAt(pos), pos, list.getAdapter().getItemId(pos));
		AppRun.idle(1000);
		return AppRun.find(a.getWindow().getDecorView(), FullMeasurementView.class);
	}

	private static MeasurementW shownIn(View row) {
		// Each row's tag is a TagHolder with the measurement the row shows.
		return ((TagHolder)row.getTag()).getMeasurementW();
	}

	/** The map the page shows (a removed one stays behind, collapsed and hidden). */
	private static GoogleMap shownMap(View v) {
		// Hidden branches are skipped, so only the visible map is found.
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof MapView) {
			final GoogleMap[] map = new GoogleMap[1];
			((MapView)v).getMapAsync(m -> map[0] = m);
			AppRun.idle(100);
			return map[0];
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				GoogleMap m = shownMap(((ViewGroup)v).getChildAt(i));
				if (m != null)
					return m;
			}
		return null;
	}

	private static int mapCount(View v) {
		// Counts every MapView, hidden or not, so a re-added location can be shown to add a new
		// map rather than reuse the removed one.
		int n = v instanceof MapView ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				n += mapCount(((ViewGroup)v).getChildAt(i));
		return n;
	}

	private static void assertMarkerAt(GoogleMap map, double lat, double lon) {
		assertNotNull(map);
		// Exactly one marker, at the fix and titled with the inserted 72 BPM, with the camera
		// centred on its latitude at zoom 15.
		assertEquals(1, map.getMarkers().size());
		MarkerOptions marker = map.getMarkers().get(0);
		assertEquals(lat, marker.getPosition().latitude, 1e-9);
		assertEquals(lon, marker.getPosition().longitude, 1e-9);
		assertEquals("72BPM", marker.getTitle());
		assertEquals(lat, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(15, map.getCameraPosition().zoom, 0);
	}

	/** Native graphics: the main view places the last measurement by real text metrics. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savedMeasurementIsListedOpenedAndDeleted() {
		// Set before any start, so the app opens on its main screen.
		AppRun.pastFirstRun();
		// Rising dates make newer the last measurement; the activities are 1 and 3.
		long older = insert(1_000_000, 64, 1, null, "morning");
		long newer = insert(2_000_000, 72, 3, null, "after run");
		MainWearActivity a = AppRun.start();
		View root = a.getWindow().getDecorView();
		assertNotNull(root.findViewWithTag(newer)); // the main view's last measurement

		ListView list = openHistory(a);
		// The list shows the newest first.
		assertEquals(2, list.getChildCount());
		assertEquals(newer, shownIn(list.getChildAt(0)).getId());
		assertEquals(older, shownIn(list.getChildAt(1)).getId());

		FullMeasurementView page = openRow(a, list, 0);
		assertNotNull(AppRun.findText(page, "72BPM"));
		// Each draw of the trace writes the same second marks, not more and higher ones.
		PulseDrawer row = AppRun.find(page, PulseDrawer.class);
		final List<String> marks = new ArrayList<>();
		// This canvas records each drawText piece instead of drawing it. Drawing the trace twice
		// and comparing the lists shows that marks do not pile up between draws; the non-empty
		// check keeps that comparison from passing on nothing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				marks.add(text.substring(start, end));
			}
		};
		row.draw(canvas);
		List<String> first = new ArrayList<>(marks);
		marks.clear();
		row.draw(canvas);
		assertFalse(first.isEmpty());
		assertEquals(first, marks);
		assertNotNull(AppRun.findText(page, "after run"));
		assertNotNull(AppRun.findText(page, a.getString(R.string.tut_message_disclaimer)));
		TextView date = AppRun.findText(page, FullMeasurementView.getDateString(2_000_000));
		// Index 3 of the compound drawables is the bottom one: activity 3 shows the cardio icon
		// under the date.
		Drawable activity = date.getCompoundDrawables()[3];
		assertEquals(R.drawable.cardio, shadowOf(activity).getCreatedFromResId());

		AppRun.click(page.findViewById(2)); // the header's back arrow
		AppRun.idle(500);
		// The back arrow removes the measurement page.
		assertNull(AppRun.find(root, FullMeasurementView.class));

		// Calls the long-click listener directly with newer's id. The positive button of the
		// confirmation deletes, and the list reloads after the wait.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, newer);
		assertEquals(a.getString(R.string.delete_measurement_q), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(1500);
		assertEquals(1, list.getChildCount());
		assertEquals(older, shownIn(list.getChildAt(0)).getId());
		// The database confirms the delete as well as the list does.
		assertEquals(1, rowCount());
		assertEquals(older, HistoryDAO.getLastMeasurement(db(), 0).getId());
		DBAccess.getInstance().releaseDB();

		// What the activity's back callback runs (BaseActivity registers it on SDK 33+).
		a.handleBackKey();
		// After back, the history view is gone and the main view is visible again.
		AppRun.idle(1000);
		assertNull(AppRun.find(root, HistoryView.class));
		assertEquals(View.VISIBLE, AppRun.find(root, MainView.class).getVisibility());
		// the main view was told of the delete and shows the measurement that is now the last
		assertNotNull(root.findViewWithTag(older));
	}

	@Test
	public void locationIsShownRemovedAndAddedAgain() throws InterruptedException {
		AppRun.pastFirstRun();
		// The package manager reports location hardware for this test's application.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		// North of 45, so the geocoder answers Vienna.
		insert(2_000_000, 72, 3, AppRun.at(48.2, 16.37), null);
		MainWearActivity a = AppRun.start();
		FullMeasurementView page = openRow(a, openHistory(a), 0);

		// With a saved position: the map with its marker, and the address, which is then saved.
		assertMarkerAt(shownMap(page), 48.2, 16.37);
		// The address is geocoded and saved on another thread, so the row is polled until it has
		// one.
		MeasurementW row = newestRowWhen(m -> m.getAddress() != null);
		assertEquals("Main St 1, Vienna, US", row.getAddress());
		assertNotNull(AppRun.findText(page, "Main St 1, Vienna, US"));

		// Clicking the address text asks whether to remove the location.
		AppRun.click(AppRun.findText(page, "Vienna"));
		assertEquals(a.getString(R.string.remove_location_sure), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "remove"
		AppRun.idle(1000);
		// A removed location is stored as INVALID_LOCATION in both coordinates, with no address
		// and no shown map.
		row = newestRowWhen(m -> m.getLatitude() == FullMeasurementView.INVALID_LOCATION);
		assertEquals(FullMeasurementView.INVALID_LOCATION, row.getLongitude(), 0);
		assertNull(row.getAddress());
		assertNull(shownMap(page));

		// Adding one now asks for the permission; refused, the page says so.
		AppRun.click(AppRun.findText(page, a.getString(R.string.save_location)));
		// The permission is not held, so saving a location first asks for fine location.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
		a.onRequestPermissionsResult(CommonActivity.LOCATION_PERMISSION_REQUEST_CODE,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
		AppRun.idle(500);
		assertNotNull(AppRun.findText(page, a.getString(R.string.unable_to_find_location)));

		// Asked again and granted: the page looks for a position and saves the one found; the
		// first fix ends the search (the GPS and the passive provider both report it).
		int maps = mapCount(page);
		AppRun.click(AppRun.findText(page, a.getString(R.string.unable_to_find_location)));
		// Recorded as granted in the shadow application as well as answered, so the app's own
		// permission checks pass too.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		a.onRequestPermissionsResult(CommonActivity.LOCATION_PERMISSION_REQUEST_CODE,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_GRANTED });
		AppRun.idle(500);
		assertNotNull(AppRun.findText(page, a.getString(R.string.finding_location)));
		// Reports a fix south of 45 to the registered listeners; the sleep and idle give the save
		// and geocoding threads time.
		shadowOf((LocationManager)a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(AppRun.at(40.7, -74.0));
		Thread.sleep(100);
		AppRun.idle(1500);
		row = newestRowWhen(m -> m.getAddress() != null);
		assertEquals(40.7, row.getLatitude(), 1e-9);
		assertEquals(-74.0, row.getLongitude(), 1e-9);
		assertEquals("Main St 1, New York, US", row.getAddress());
		AppRun.idle(500);
		assertNotNull(AppRun.findText(page, "Main St 1, New York, US"));
		assertMarkerAt(shownMap(page), 40.7, -74.0);
		// One map more than before: a new map shows the fix while the removed one stays hidden.
		assertEquals(maps + 1, mapCount(page));
	}

	@Test
	public void shareSendsThePdf() throws Exception {
		AppRun.pastFirstRun();
		insert(2_000_000, 72, 3, null, null);
		MainWearActivity a = AppRun.start();
		FullMeasurementView page = openRow(a, openHistory(a), 0);

		AppRun.click(page.findViewById(7)); // the header's share button
		// The first activity started after the click is the share chooser.
		Intent chooser = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/pdf", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.drabevik.hydra.android.fileprovider", uri.getAuthority());

		// The URI's last segment names a file under the cache's measurements directory.
		File pdf = new File(new File(a.getCacheDir(), "measurements"), uri.getLastPathSegment());
		assertTrue(pdf.getPath(), pdf.isFile());
		byte[] head = new byte[4];
		try (InputStream in = new java.io.FileInputStream(pdf)) {
			// The file begins with the header that PdfWriter writes.
			assertEquals(4, in.read(head));
		}
		assertEquals("%PDF", new String(head));
	}

	/** A pause longer than a row: the trace goes on after it, over the rows it leaves empty. */
	@Test
	public void traceGoesOnAfterAPauseLongerThanARow() {
		AppRun.pastFirstRun();
		// Fresh holder before writing directly, as insert does.
		AppRun.newDatabase();
		// The last gap, from 3000 to 30000, is the long pause.
		HistoryDAO.insertHistory(db(), -1, 2_000_000, 60, 1, "1000,2000,3000,30000", null, null);
		DBAccess.getInstance().releaseDB();
		MainWearActivity a = AppRun.start();
		FullMeasurementView page = openRow(a, openHistory(a), 0);
		// More than one row child means the trace went on after the rows the pause left empty.
		assertTrue(AppRun.find(page, PulseDrawView.class).getChildCount() > 1);
	}
}
