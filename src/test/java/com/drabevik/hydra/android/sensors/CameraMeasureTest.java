package com.drabevik.hydra.android.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageAnalysis;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** HeartReader stamps frames with System.currentTimeMillis, which Robolectric fakes once instrumented. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.drabevik.hydra.android.sensors.reader")
public class CameraMeasureTest {
	/** What the sensor told its owner, as MainView receives it. */
	static class Recorder implements SensorCallback {
		int bpm;
		boolean autoStopped;
		final List<Integer> messages = new ArrayList<>();

		public void onStartCamera() {}
		public void onSensorMessageToHandler(int what, long time) {}
		public void onSensorRemoveMessage(int what) {}
		public void onSensorHideMessage() {}
		public void onSensorTick() {}
		public void onSensorMessage(int what) { messages.add(what); }
		public void onSensorState(int state) {}
		public void onSensorUpdate(int bpm, int totalFrames, int totalPeaks, float accuracy, boolean isAccurate) { this.bpm = bpm; }
		public void onSensorAutoStop() { autoStopped = true; }
		public void onFlashDetected(boolean hasFlash, int cameraFacing) {}
		public void onSensorError() {}
	}

	/** A finger's red (high V) whose brightness pulses at the given rate. */
	public static void pulse(final int bpm) {
		ImageAnalysis.setFrameSource((t, y, u, v) -> {
			// t is in milliseconds, so at 72 bpm p goes through 1.2 cycles a second, about 18
			// beats over a 15 s run.
			double p = Math.sin(2 * Math.PI * bpm / 60.0 * t / 1000.0);
			Arrays.fill(y, (byte)(100 + Math.round(6 * p)));
			Arrays.fill(v, (byte)220);
		});
	}

	@After
	public void noFrames() {
		// The frame source is static and outlives a test, so without this the next test would
		// still see a pulsing finger.
		ImageAnalysis.setFrameSource(null);
	}

	private Recorder measure(int seconds) {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Recorder r = new Recorder();
		BaseCameraSensor sensor = new BaseCameraSensor(r);
		sensor.setAutoStop(true);
		sensor.start(activity, 1, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		sensor.stop();
		return r;
	}

	@Test
	public void pulsingFingerReadsItsRate() {
		pulse(72);
		Recorder r = measure(15);
		// Allows 2 bpm either side of the rate fed in.
		assertTrue("bpm " + r.bpm, Math.abs(r.bpm - 72) <= 2);
	}

	@Test
	public void noFingerBringsTheFingerMessageAndStops() {
		Recorder r = measure(10);
		assertEquals(0, r.bpm);
		assertTrue(r.messages.contains(1));
		assertTrue(r.autoStopped);
	}
}
