package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.camera.core.ImageAnalysis;

import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.db.DBHelper;
import com.drabevik.hydra.android.db.dao.HistoryDAO;
import com.drabevik.hydra.android.db.dao.MeasurementW;
import com.drabevik.hydra.android.db.dao.ProfileDAO;
import com.drabevik.hydra.android.misc.StartStopButton;
import com.drabevik.hydra.android.sensors.CameraMeasureTest;
import com.drabevik.hydra.android.utils.CommonUtils;
import com.drabevik.hydra.android.views.MainView;
import com.drabevik.hydra.android.views.SaveMeasurementView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/** Measuring with the camera from the main screen, as a user does it. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drabevik.hydra.android.sensors.reader")
public class MeasureTest {
	private MainWearActivity a;
	private View root;

	@After
	public void noFrames() {
		// The frame source is static, so it is cleared after each test to keep frames from
		// reaching the next one.
		ImageAnalysis.setFrameSource(null);
	}

	private void start(boolean cameraAllowed) {
		AppRun.pastFirstRun();
		if (cameraAllowed)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		a = AppRun.start();
		root = a.getWindow().getDecorView();
	}

	private boolean measuring() {
		// Keep-screen-on serves here as the sign of a running measurement.
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private MeasurementW lastSaved() {
		DBHelper db = DBAccess.getInstance().getDBHelper(a);
		try {
			// Null when nothing has been saved for the default profile.
			return HistoryDAO.getLastMeasurement(db, ProfileDAO.getDefaultProfile(db).getId());
		} finally {
			DBAccess.getInstance().releaseDB();
		}
	}

	private SoundPool soundPool() throws ReflectiveOperationException {
		// soundPool is private to MainView, so it is read by reflection.
		Field f = MainView.class.getDeclaredField("soundPool");
		f.setAccessible(true);
		return (SoundPool)f.get(AppRun.find(root, MainView.class));
	}

	/** Lets the measurement run until it stops by itself and the save panel has slid up. */
	private SaveMeasurementView measureUntilSavePanel() {
		// Up to 20 s in 500 ms steps; a translationY of 0 means the panel has finished sliding up.
		for (int t = 0; t < 20000; t += 500) {
			AppRun.idle(500);
			SaveMeasurementView panel = AppRun.find(root, SaveMeasurementView.class);
			if (panel != null && panel.getTranslationY() == 0 && !measuring())
				return panel;
		}
		throw new AssertionError("no save panel");
	}

	@Test
	public void measuredPulseIsSavedWithActivityAndNote() throws Exception {
		start(true);
		CameraMeasureTest.pulse(72);

		AppRun.pressStart(root);
		assertTrue(measuring());
		SaveMeasurementView panel = measureUntilSavePanel();
		// Sounds are on by default: each beat plays raw/beat.
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.beat));

		AppRun.click(panel.findViewById(3141603)); // Discard
		AppRun.idle(1000);
		assertNull(AppRun.find(root, SaveMeasurementView.class));
		assertNull(lastSaved());

		AppRun.pressStart(root);
		panel = measureUntilSavePanel();
		AppRun.click(panel.findViewById(3141610 + 3)); // Cardio
		// The spaces around the note are trimmed on save, as the assert below requires.
		AppRun.find(panel, EditText.class).setText(" after the run ");
		AppRun.click(panel.findViewById(3141604)); // Save
		AppRun.idle(1000);

		MeasurementW m = lastSaved();
		assertNotNull(m);
		// Stopped by auto-stop after about 9 s, the reading still averages in HeartReader's first
		// interval, from its seed point to the first peak, so it lands within a few beats of 72.
		assertTrue("bpm " + m.getBpm(), Math.abs(m.getBpm() - 72) <= 4);
		assertEquals(3, m.getActivity());
		assertEquals("after the run", m.getNote());
		assertNull(AppRun.find(root, SaveMeasurementView.class));
		assertEquals(String.valueOf(m.getBpm()), AppRun.shownBpm(root));

		// Opened again, the app shows it as the last measurement.
		a = AppRun.start();
		root = a.getWindow().getDecorView();
		assertEquals(String.valueOf(m.getBpm()), AppRun.shownBpm(root));
	}

	/** The button's label and state follow the measurement, at a new size and through a forced stop. */
	@Test
	public void buttonFollowsTheMeasurement() throws Exception {
		start(true);
		AppRun.pressStart(root);
		StartStopButton b = AppRun.find(root, StartStopButton.class);
		Field label = StartStopButton.class.getDeclaredField("displayText");
		label.setAccessible(true);
		// The window is resized during the measurement; the label must hold its state through the
		// new layout.
		a.getWindow().setLayout(320, 400);
		AppRun.idle(1000);
		assertTrue(measuring());
		assertEquals(CommonUtils.capitalizeFirstLetter(a.getString(R.string.stop)), label.get(b));

		// Stop is tapped and the camera fails while the button still animates.
		AppRun.tapStart(root);
		a.sendMessagesToHandler(CommonActivity.HANDLER_MSG_CAMERA_ERROR_OPEN, null, 0);
		AppRun.idle(1000);
		assertFalse(measuring());
		assertEquals(CommonUtils.capitalizeFirstLetter(a.getString(R.string.start)), label.get(b));
		// A forced stop must leave the button able to start again.
		AppRun.pressStart(root);
		assertTrue(measuring());
	}

	@Test
	public void noFingerShowsTheFingerMessage() {
		start(true);
		AppRun.pressStart(root);
		// No frame source is set, so no finger is seen; two more seconds let the message appear.
		AppRun.idle(2000);
		assertNotNull(AppRun.findText(root, a.getString(R.string.message_finger)));
	}

	@Test
	public void cameraFailingToOpenShowsTheError() {
		start(true);
		final AtomicInteger frames = new AtomicInteger();
		// Counts every frame the camera delivers, to show when it stops.
		ImageAnalysis.setFrameSource((t, y, u, v) -> frames.incrementAndGet());
		AppRun.pressStart(root);
		// What BaseCameraSensor sends when binding the camera fails (the stand-in always binds).
		a.sendMessagesToHandler(CommonActivity.HANDLER_MSG_CAMERA_ERROR_OPEN, null, 0);
		AppRun.idle(1000);
		assertNotNull(AppRun.findText(root, a.getString(R.string.error_no_camera)));
		assertFalse(measuring());
		// An unchanged count over another second shows no more frames arrive after the error.
		int seen = frames.get();
		AppRun.idle(1000);
		assertEquals("the camera is let go", seen, frames.get());
	}

	@Test
	public void refusedCameraPermissionStartsNoCameraAndExplains() {
		// Camera permission is not granted, so pressing start has to ask for it.
		start(false);
		final AtomicInteger frames = new AtomicInteger();
		ImageAnalysis.setFrameSource((t, y, u, v) -> frames.incrementAndGet());

		AppRun.pressStart(root);
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertEquals(123, asked.requestCode);
		// The result goes back under the same code the request used.
		a.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA},
			new int[] {PackageManager.PERMISSION_DENIED});
		AppRun.idle(500);

		// Refused once, the system asks the app to explain before asking again.
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		AppRun.pressStart(root);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(a.getString(R.string.permission_explanation_camera_message, a.getString(R.string.app_name)),
			shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(500);
		// Explained, the app asks the system again.
		assertNotSame(asked, shadowOf(a).getLastRequestedPermission());

		// Neither the refusal nor the explanation started the camera: no frame arrived.
		assertEquals(0, frames.get());
		assertFalse(measuring());
	}
}
