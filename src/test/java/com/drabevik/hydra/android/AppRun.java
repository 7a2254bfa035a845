package com.drabevik.hydra.android;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drabevik.hydra.android.db.DBAccess;
import com.drabevik.hydra.android.misc.SimpleBPMTextView;
import com.drabevik.hydra.android.misc.StartStopButton;
import com.drabevik.hydra.android.settings.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;

/** Starts the app and works its screen as a user does, for the tests. */
public final class AppRun {
	/**
	 * Prefix of the app's preference keys; "tut" and "dis" are appended to mark the tutorial and
	 * the disclaimer as seen.
	 */
	public static final String PREFS = "com.drabevik.hydra.android.s.";

	private AppRun() {}

	/** Marks the tutorial and the disclaimer as seen, so that the app opens on its main screen. */
	public static void pastFirstRun() {
		AppSettings.savePreference(RuntimeEnvironment.getApplication(), PREFS + "tut", true);
		AppSettings.savePreference(RuntimeEnvironment.getApplication(), PREFS + "dis", true);
	}

	/**
	 * Drops the process-wide database holder that an earlier test's activity still holds: each
	 * test has a new application and a new database.
	 */
	public static void newDatabase() {
		try {
			Field f = DBAccess.class.getDeclaredField("dbAccess");
			f.setAccessible(true);
			// The field is static, so null stands as the target object.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static ActivityController<MainWearActivity> launch() {
		newDatabase();
		// Stands for the manifest's enableOnBackInvokedCallback, which the compiled manifest cannot hold here.
		ShadowApplication.setEnableOnBackInvokedCallback(true);
		// setup takes the activity through create, start, resume and makes it visible.
		ActivityController<MainWearActivity> c = Robolectric.buildActivity(MainWearActivity.class).setup();
		// Three seconds of looper time let the database loads at startup answer before the test
		// looks.
		idle(3000);
		return c;
	}

	public static MainWearActivity start() {
		return launch().get();
	}

	/** Runs the main looper for that long; database threads get the time to answer. */
	public static void idle(long ms) {
		// Steps of 100 ms: 1000 ms runs ten steps, 50 ms still runs one, and 0 or less runs none.
		for (long t = 0; t < ms; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The short real sleep gives background threads time to post their results between
				// looper steps.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A fresh GPS fix at that place. */
	public static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The first shown view under root whose text contains the given text, or null. */
	public static TextView findText(View root, String text) {
		// A hidden view is skipped with its whole subtree; children are searched depth-first, in
		// order.
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (root instanceof TextView && ((TextView)root).getText().toString().contains(text))
			return (TextView)root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				TextView t = findText(((ViewGroup)root).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The first view under root of that class, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		// The root itself is checked first, and visibility is ignored here, unlike in findText.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)root).getChildCount(); i++) {
				T t = find(((ViewGroup)root).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The big BPM number: a plain View that draws its text, kept in a private field. */
	public static String shownBpm(View root) throws ReflectiveOperationException {
		Field f = SimpleBPMTextView.class.getDeclaredField("text");
		f.setAccessible(true);
		// With no SimpleBPMTextView under root, find answers null and f.get throws
		// NullPointerException.
		return (String)f.get(find(root, SimpleBPMTextView.class));
	}

	/**
	 * Presses and releases the start/stop button as a finger does: it reacts to touches and times
	 * the press with the real clock.
	 */
	public static void pressStart(View root) {
		tapStart(root);
		idle(1000);
	}

	/** The press and release of pressStart alone, with no time for the screen to answer. */
	public static void tapStart(View root) {
		View b = find(root, StartStopButton.class);
		// Both events share this down time; the up event is stamped 60 ms later to match the real
		// sleep.
		long t = SystemClock.uptimeMillis();
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		try {
			// The button times the press with the real clock, so this sleep is what makes the
			// press last about 60 ms.
			Thread.sleep(60);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Clicks a view, or the nearest clickable parent, and lets the screen answer. */
	public static void click(View v) {
		// If no ancestor is clickable, the topmost view is clicked anyway.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View)v.getParent();
		v.performClick();
		idle(500);
	}
}
