/*
 * Runs measurements from a heart-rate sensor given to Robolectric's sensor manager before each
 * test, feeds it readings through sendBeat and reads what was stored back with lastSaved.
 * heartSensorChosen runs before AppRun.start, so the activity finds the sensor, and stores camera
 * id -1, the value SettingsTest shows leads to the sensor. grant answers the activity's pending
 * permission request the way the system dialog would. measure88 leaves the save panel open, so
 * each test follows it with save or discard. A latitude of -1000 is how a reading stored without a
 * place reads back.
 */
package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.views.NavigationView;
import com.drabevik.hydra.android.views.SettingsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;


/** Measuring with the heart-rate sensor, and saving the place of a measurement. */
@RunWith(RobolectricTestRunner.class)
public class SensorMeasureTest {
	/**
	 * Id of the save button on the panel measure88 leaves open.
	 */
	private static final int ID_BTN_SAVE = 3141604;
	/**
	 * Id of the discard button on that same panel.
	 */
	private static final int ID_BTN_DISCARD = 3141603;
	private static final int ID_CLOSE_SETTINGS = 3141600;

	private Application app;
	/**
	 * Static so the static sendBeat can tag events with it; a new sensor replaces it before every
	 * test.
	 */
	private static Sensor heartSensor;

	@Before
	public void heartSensorChosen() {
		app = RuntimeEnvironment.getApplication();
		AppRun.pastFirstRun();
		heartSensor = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
		sensors().addSensor(heartSensor);
		// Camera id -1 makes the sensor, not a camera, the measuring input.
		AppSettings.setCameraId(app, -1);
	}

	private static ShadowSensorManager sensors() {
		return shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}

	private static void sendBeat(float bpm) {
		// The timestamp uses elapsedRealtimeNanos, the clock Android sensor events carry.
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(heartSensor).setValues(new float[] {bpm}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		AppRun.idle(1000);
	}

	private static MeasurementW lastSaved() {
		DBHelper db = DBAccess.getInstance().getDBHelper(RuntimeEnvironment.getApplication());
		try {
			// Profile 0 is the default of a new database; the finally pairs the helper with its
			// release even if the query throws.
			return HistoryDAO.getLastMeasurement(db, 0);
		} finally {
			DBAccess.getInstance().releaseDB();
		}
	}

	/** Grants what the system asked for, as the permission dialog does. */
	private void grant(MainWearActivity a, int code, String permission) {
		// The request must already be pending, with the expected code and permission, before it is
		// answered.
		ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(code, r.requestCode);
		assertEquals(permission, r.requestedPermissions[0]);
		// Granting in the shadow first means any later permission check by the activity also sees
		// it granted.
		shadowOf(app).grantPermissions(permission);
		a.onRequestPermissionsResult(code, new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
		AppRun.idle(500);
	}

	/** Measures 88 with the sensor and stops; the save panel is then open. */
	private static void measure88(MainWearActivity a) throws ReflectiveOperationException {
		View root = a.getWindow().getDecorView();
		// The first press starts the measurement; five readings of 88 make the display show 88,
		// the second press stops it and the wait lets the save panel appear.
		AppRun.pressStart(root);
		for (int i = 0; i < 5; i++)
			sendBeat(88);
		assertEquals("88", AppRun.shownBpm(root));
		AppRun.pressStart(root);
		AppRun.idle(3000);
	}

	@Test
	public void sensorReadingIsShownAndSaved() throws ReflectiveOperationException {
		MainWearActivity a = AppRun.start();
		// Without the body-sensors permission the start only asks for it.
		AppRun.pressStart(a.getWindow().getDecorView());
		// Without the permission no listener is registered on the sensor manager.
		assertTrue(sensors().getListeners().isEmpty());
		// 124 must match the code the activity used for the body-sensors request.
		grant(a, 124, Manifest.permission.BODY_SENSORS);

		measure88(a);
		AppRun.click(a.findViewById(ID_BTN_SAVE));
		AppRun.idle(2000);
		MeasurementW m = lastSaved();
		assertEquals(88, m.getBpm());
		// The location feature is off here, so the saved reading carries no place.
		assertEquals(-1000, m.getLatitude(), 0);
	}

	/**
	 * The first save asks whether to keep places; yes, then the location permission, then the
	 * place is saved. A discarded reading's place is dropped with it, and once "Save location" is
	 * turned off, the next reading has none.
	 */
	@Test
	public void locationIsSavedOnlyWithItsOwnReadingWhileTurnedOn() throws Exception {
		// The location feature and an enabled GPS provider are set up, and body sensors granted
		// ahead, so the start goes straight to measuring.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
		LocationManager lm = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainWearActivity a = AppRun.start();

		measure88(a);
		// The first save asks whether to keep places; the positive button answers yes and turns
		// the setting on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(500);
		assertTrue(AppSettings.getHasLocation(app));
		// 125 must match the activity's request code for fine location.
		grant(a, 125, Manifest.permission.ACCESS_FINE_LOCATION);
		// The place given here must end up on the reading saved next.
		shadowOf(lm).simulateLocation(AppRun.at(46.77, 23.59));
		// The fix comes on the locator's own thread before it reaches the main looper.
		Thread.sleep(300);
		AppRun.idle(1000);
		AppRun.click(a.findViewById(ID_BTN_SAVE));
		AppRun.idle(2000);
		MeasurementW m = lastSaved();
		// Coordinates are compared within 1e-6 degrees, as they travel as doubles.
		assertEquals(46.77, m.getLatitude(), 1e-6);
		assertEquals(23.59, m.getLongitude(), 1e-6);

		// A second reading gets a new place but is discarded, so neither it nor that place may be
		// stored.
		measure88(a);
		shadowOf(lm).simulateLocation(AppRun.at(48.2082, 16.3738));
		Thread.sleep(300);
		AppRun.idle(1000);
		AppRun.click(a.findViewById(ID_BTN_DISCARD));
		AppRun.idle(1000);
		AppRun.click(a.findViewById(NavigationView.ID_MORE));
		View settings = AppRun.find(a.getWindow().getDecorView(), SettingsView.class);
		// Tapping the row labelled save_location turns the setting off, as asserted once the panel
		// is closed.
		AppRun.click(AppRun.findText(settings, a.getString(R.string.save_location)));
		AppRun.click(settings.findViewById(ID_CLOSE_SETTINGS));
		AppRun.idle(1000);
		assertFalse(AppSettings.getHasLocation(app));
		// A place arrives while saving places is off; the next reading must not carry it.
		shadowOf(lm).simulateLocation(AppRun.at(51.5074, -0.1278));
		Thread.sleep(300);
		AppRun.idle(1000);
		measure88(a);
		AppRun.click(a.findViewById(ID_BTN_SAVE));
		AppRun.idle(2000);
		// The reading saved last has no place.
		assertEquals(-1000, lastSaved().getLatitude(), 0);
	}
}
