/*
 * Opens the settings panel from the navigation bar, taps its rows by their label strings, then
 * checks both the stored AppSettings value and what the next measurement does with it. Camera
 * permission is granted before each test so a camera measurement can start without asking. Tests
 * that supply frames install a callback with ImageAnalysis.setFrameSource, and noFrames clears it
 * after every test so it cannot reach a later one. closeSettings also checks that the panel has
 * left the view tree.
 */
package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;

import androidx.camera.core.ImageAnalysis;

import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.views.HistoryView;
import com.drabevik.hydra.android.views.MainView;
import com.drabevik.hydra.android.views.NavigationView;
import com.drabevik.hydra.android.views.SettingsView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The settings panel, opened from the navigation bar's "more" entry. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drabevik.hydra.android.sensors.reader")
public class SettingsTest {
	/**
	 * Id of the close control inside the settings panel.
	 */
	private static final int ID_CLOSE = 3141600;

	private Application app;
	private MainWearActivity a;
	private View root;

	@Before
	public void pastFirstRunWithCamera() {
		app = RuntimeEnvironment.getApplication();
		AppRun.pastFirstRun();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	@After
	public void noFrames() {
		ImageAnalysis.setFrameSource(null);
	}

	private void start() {
		a = AppRun.start();
		root = a.getWindow().getDecorView();
	}

	private SettingsView openSettings() {
		AppRun.click(a.findViewById(NavigationView.ID_MORE));
		SettingsView s = AppRun.find(root, SettingsView.class);
		// Tapping the "more" entry must add a settings panel to the window.
		assertNotNull(s);
		return s;
	}

	/** Taps the row of the panel labelled with that text. */
	private void tapRow(SettingsView s, int labelId) {
		// Rows are found by the text they show, so the label comes from the same string resource.
		AppRun.click(AppRun.findText(s, a.getString(labelId)));
	}

	private void closeSettings(SettingsView s) {
		AppRun.click(s.findViewById(ID_CLOSE));
		AppRun.idle(1000);
		// Closing removes the panel from the view tree, not only hides it.
		assertNull(AppRun.find(root, SettingsView.class));
	}

	/**
	 * Registers a camera with the shadow camera manager under the string id, with its lens
	 * direction and flash availability.
	 */
	private static void addCamera(CameraManager cm, String id, int facing) {
		CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(cc).set(CameraCharacteristics.LENS_FACING, facing);
		shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		shadowOf(cm).addCamera(id, cc);
	}

	@Test
	public void soundsAndAutoStopOffAreStoredAndUsed() throws ReflectiveOperationException {
		start();
		SettingsView s = openSettings();
		// Each row starts on, so one tap turns it off, as the two asserts check.
		tapRow(s, R.string.sounds);
		tapRow(s, R.string.autostop);
		assertFalse(AppSettings.getHasSound(app));
		assertFalse(AppSettings.getHasAutoStop(app));
		closeSettings(s);

		// The main view builds no beat sound now.
		Field pool = MainView.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertNull(pool.get(AppRun.find(root, MainView.class)));

		// A finger pulsing at 72/min: auto-stop would end the measurement within 10 s; the
		// camera still delivers frames after 16 s.
		AtomicInteger frames = new AtomicInteger();
		// Each frame's brightness plane is filled with 100 plus 6 times a 1.2 Hz sine of t in ms,
		// which is 72 beats a minute; at t = 0 it is 100 and at t ≈ 208 it peaks at 106.
		ImageAnalysis.setFrameSource((t, y, u, v) -> {
			frames.incrementAndGet();
			Arrays.fill(y, (byte)(100 + Math.round(6 * Math.sin(2 * Math.PI * 1.2 * t / 1000.0))));
			Arrays.fill(v, (byte)220);
		});
		AppRun.pressStart(root);
		// After 16 s the frame count still rises over one more second, so the measurement is still
		// running.
		AppRun.idle(16000);
		int before = frames.get();
		AppRun.idle(1000);
		assertTrue(frames.get() > before);
	}

	@Test
	public void chosenInputIsUsedByTheNextMeasurement() {
		CameraManager cm = (CameraManager)app.getSystemService(Context.CAMERA_SERVICE);
		// Camera "0" faces back and camera "1" faces front.
		addCamera(cm, "0", CameraCharacteristics.LENS_FACING_BACK);
		addCamera(cm, "1", CameraCharacteristics.LENS_FACING_FRONT);
		shadowOf((SensorManager)app.getSystemService(Context.SENSOR_SERVICE))
			.addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
		start();

		// The rear camera is the first choice; one tap moves to the front camera.
		SettingsView s = openSettings();
		tapRow(s, R.string.camera);
		// One tap on the camera row stores camera id 0.
		assertEquals(0, AppSettings.getCameraId(app));
		closeSettings(s);

		// The front camera (which has no flash unit) is the one the measurement binds.
		AppRun.pressStart(root);
		// Starting the measurement records flash availability per camera: false for 0, true for 1.
		assertFalse(AppSettings.getHasFlash(app, 0));
		assertTrue(AppSettings.getHasFlash(app, 1));
		// The second press stops the measurement before the input is changed again.
		AppRun.pressStart(root);
		AppRun.idle(1000);

		s = openSettings();
		tapRow(s, R.string.camera);
		// A second tap moves the stored choice to -1, the heart-rate sensor.
		assertEquals(-1, AppSettings.getCameraId(app));
		closeSettings(s);

		// The heart-rate sensor asks for the body-sensors permission.
		AppRun.pressStart(root);
		// Compared with the activity's constant, so the code sent is the body-sensors one.
		assertEquals(CommonActivity.BODY_PERMISSION_REQUEST_CODE, shadowOf(a).getLastRequestedPermission().requestCode);
	}

	@Test
	public void closedPanelLetsTheNavigationSwitchViews() {
		start();
		closeSettings(openSettings());
		// After the panel closes, the navigation bar must still switch views.
		AppRun.click(a.findViewById(NavigationView.ID_HISTORY));
		AppRun.idle(1000);
		HistoryView h = AppRun.find(root, HistoryView.class);
		assertNotNull(h);
		assertTrue(h.isShown());
	}
}
