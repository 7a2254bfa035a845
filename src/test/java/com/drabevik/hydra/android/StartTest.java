/*
 * Checks the app's start past its first run: the main screen with its navigation bar, the Back
 * key's path from the history view to the main view and then out of the activity, and the page the
 * rationale activity loads. pressBack gets the window's ViewRootImpl by reflection and dispatches
 * a down and an up event to it, so Back passes through the same input stages a real key would. The
 * optional wait after each event lets one test send two Backs before the first has finished its
 * work.
 */
package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.drabevik.hydra.android.views.HistoryView;
import com.drabevik.hydra.android.views.MainView;
import com.drabevik.hydra.android.views.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheMainScreen() {
		AppRun.pastFirstRun();
		MainWearActivity a = AppRun.start();
		View root = a.getWindow().getDecorView();
		// The main screen shows the navigation bar.
		assertEquals(View.VISIBLE, a.findViewById(MainActivity.ID_NAVIGATION_BAR).getVisibility());
		// With no measurement yet, the tip stands where the last one will.
		assertNotNull(AppRun.findText(root, "Press start and cover the camera"));
	}

	/** Sends Back down and up through the window's input stages, as the system delivers it. */
	private static void pressBack(View decor) throws Exception {
		// 500 ms of main-looper time follow each event.
		pressBack(decor, 500);
	}

	private static void pressBack(View decor, long idleMs) throws Exception {
		// getViewRootImpl is hidden from the public API, so it is called by reflection.
		Object root = View.class.getMethod("getViewRootImpl").invoke(decor);
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			// Down and event time are the same instant, as for a single short key press.
			long t = SystemClock.uptimeMillis();
			root.getClass().getMethod("dispatchInputEvent", InputEvent.class)
				.invoke(root, new KeyEvent(t, t, action, KeyEvent.KEYCODE_BACK, 0));
			AppRun.idle(idleMs);
		}
	}

	@Test
	public void backGoesFromHistoryToMainAndThenCloses() throws Exception {
		AppRun.pastFirstRun();
		ActivityController<MainWearActivity> c = AppRun.launch();
		c.windowFocusChanged(true);
		MainWearActivity a = c.get();
		View root = a.getWindow().getDecorView();
		AppRun.click(a.findViewById(NavigationView.ID_HISTORY));
		AppRun.idle(1000);
		assertNotNull(AppRun.find(root, HistoryView.class));

		pressBack(root);
		AppRun.idle(1000);
		// The first Back leaves the history view and shows the main screen's tip, without
		// finishing the activity.
		assertNull(AppRun.find(root, HistoryView.class));
		assertNotNull(AppRun.findText(root, "Press start and cover the camera"));
		assertFalse(a.isFinishing());

		// A second Back while the way back still runs keeps the main screen, working.
		AppRun.click(a.findViewById(NavigationView.ID_HISTORY));
		AppRun.idle(1000);
		// With no wait between them, the second Back arrives while the first is still returning to
		// the main view.
		pressBack(root, 0);
		pressBack(root, 0);
		AppRun.idle(1000);
		assertNull(AppRun.find(root, HistoryView.class));
		assertFalse(a.isFinishing());
		// The main view stays live after the doubled Back.
		assertTrue(AppRun.find(root, MainView.class).isLive());

		pressBack(root);
		// One more Back on the main screen finishes the activity.
		assertTrue(a.isFinishing());
	}

	@Test
	public void rationaleShowsThePrivacyPage() {
		PermissionsRationaleActivity a = Robolectric.buildActivity(PermissionsRationaleActivity.class).setup().get();
		WebView web = AppRun.find(a.getWindow().getDecorView(), WebView.class);
		// The rationale activity loads its page into a WebView; the last loaded URL is checked.
		assertEquals("https://www.app-vendor.example/privacypolicy.html", shadowOf(web).getLastLoadedUrl());
	}
}
