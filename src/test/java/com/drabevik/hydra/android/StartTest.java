package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsTheMainScreen() {
		AppRun.pastFirstRun();
		MainWearActivity a = AppRun.start();
		View root = a.getWindow().getDecorView();
		assertEquals(View.VISIBLE, a.findViewById(MainActivity.ID_NAVIGATION_BAR).getVisibility());
		// With no measurement yet, the tip stands where the last one will.
		assertNotNull(AppRun.findText(root, "Press start and cover the camera"));
	}

	@Test
	public void rationaleShowsThePrivacyPage() {
		PermissionsRationaleActivity a = Robolectric.buildActivity(PermissionsRationaleActivity.class).setup().get();
		WebView web = AppRun.find(a.getWindow().getDecorView(), WebView.class);
		assertEquals("https://www.app-vendor.example/privacypolicy.html", shadowOf(web).getLastLoadedUrl());
	}
}
