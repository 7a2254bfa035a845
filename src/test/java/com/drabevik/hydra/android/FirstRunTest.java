/*
 * Drives a first start of the app through the tutorial pages, the camera permission request, the
 * tips page and the disclaimer, with AppRun clicking and idling the looper between steps. Until
 * the disclaimer is accepted the navigation bar stays gone and the ad area has no height. A second
 * start in the same test then checks that AppSettings kept both seen flags, so the app opens
 * straight on its main screen.
 */
package com.drabevik.hydra.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.views.tutorial.TutorialContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	/**
	 * Fixed view ids by which the test finds the tutorial's action button and the disclaimer's
	 * accept button.
	 */
	private static final int ID_TUTORIAL_BUTTON = 3141700;
	private static final int ID_DISCLAIMER_BUTTON = 3141710;

	/**
	 * Moves on one tutorial page by clicking the view that shows its title; AppRun.click climbs to
	 * the nearest clickable parent. The assertion fails with the title in its message before a
	 * null view could reach click.
	 */
	private static void tapPage(View root, String text) {
		View page = AppRun.findText(root, text);
		assertNotNull("page showing " + text, page);
		AppRun.click(page);
	}

	@Test
	public void firstStartWalksThroughTutorialAndDisclaimer() {
		// No pastFirstRun here, so neither seen flag is set in this test's new application and the
		// tutorial opens.
		MainWearActivity a = AppRun.start();
		View root = a.getWindow().getDecorView();
		assertEquals(View.GONE, a.findViewById(MainActivity.ID_NAVIGATION_BAR).getVisibility());
		assertNotNull(AppRun.find(root, TutorialContainer.class));

		tapPage(root, a.getString(R.string.tut_title_welcome));
		tapPage(root, a.getString(R.string.tut_title_how_it_works));

		// The permission page asks for the camera; the answer moves on to the tips.
		AppRun.click(a.findViewById(ID_TUTORIAL_BUTTON));
		// The shadow records the last permission request, which shows that the page asked only for
		// the camera.
		ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
		assertEquals(CommonActivity.CAMERA_PERMISSION_REQUEST_CODE, req.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, req.requestedPermissions);
		// Answering with a grant is what moves the tutorial on to the tips page checked next.
		a.onRequestPermissionsResult(123, req.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		AppRun.idle(500);
		assertNotNull(AppRun.findText(root, a.getString(R.string.title_hard_press)));

		AppRun.click(a.findViewById(ID_TUTORIAL_BUTTON));
		AppRun.idle(1000);
		// After the last tip the tutorial container is gone from the hierarchy, its flag is saved
		// and the disclaimer is shown.
		assertNull(AppRun.find(root, TutorialContainer.class));
		assertTrue(AppSettings.hasShownTutorial(a));
		assertNotNull(AppRun.findText(root, a.getString(R.string.tut_message_disclaimer)));

		// The banner stays empty until the disclaimer is accepted.
		assertEquals(0, a.getAdsManager().getHeight());
		// Accepting removes the disclaimer button, shows the navigation bar and gives the ad area
		// a height.
		AppRun.click(a.findViewById(ID_DISCLAIMER_BUTTON));
		AppRun.idle(1000);
		assertTrue(AppSettings.hasShownDisclaimer(a));
		assertNull(a.findViewById(ID_DISCLAIMER_BUTTON));
		assertEquals(View.VISIBLE, a.findViewById(MainActivity.ID_NAVIGATION_BAR).getVisibility());
		assertTrue(a.getAdsManager().getHeight() > 0);
		assertNotNull(AppRun.findText(root, "Press start and cover the camera"));

		// The next start opens on the main screen.
		MainWearActivity b = AppRun.start();
		// The second activity shares the application's preferences, so both flags still hold.
		View root2 = b.getWindow().getDecorView();
		assertNull(AppRun.find(root2, TutorialContainer.class));
		assertNull(b.findViewById(ID_DISCLAIMER_BUTTON));
		assertEquals(View.VISIBLE, b.findViewById(MainActivity.ID_NAVIGATION_BAR).getVisibility());
		assertNotNull(AppRun.findText(root2, "Press start and cover the camera"));
	}
}
