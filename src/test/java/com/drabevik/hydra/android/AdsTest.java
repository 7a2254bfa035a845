package com.drabevik.hydra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drabevik.hydra.android.settings.AppSettings;
import com.drabevik.hydra.android.views.NavigationView;
import com.google.android.gms.ads.AdView;
import com.lanrano.ads.Admob;
import com.lanrano.ads.AdsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** The banner at the bottom of the main screen and the consent that goes with its requests. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Id of the disclaimer's accept button, the same value FirstRunTest uses.
	 */
	private static final int ID_DISCLAIMER_BUTTON = 3141710;

	/** Whether the view is in a window and it and all its parents are visible. */
	private static boolean shown(View v) {
		// A detached view counts as hidden even when its own visibility is VISIBLE.
		if (v == null || !v.isAttachedToWindow())
			return false;
		// The walk stops at the first parent that is not a View, so the whole chain up to the
		// window root is checked.
		for (Object p = v; p instanceof View; p = ((View)p).getParent())
			if (((View)p).getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	@Test
	public void bannerShowsAfterTheDisclaimerWithTheConsent() throws Exception {
		// Only the tutorial is marked seen, so the app opens on the disclaimer and the banner must
		// stay hidden until it is accepted.
		AppSettings.savePreference(RuntimeEnvironment.getApplication(), AppRun.PREFS + "tut", true);
		ActivityController<MainWearActivity> c = AppRun.launch();
		MainWearActivity a = c.get();
		View root = a.getWindow().getDecorView();
		assertFalse(shown(AppRun.find(root, AdView.class)));

		AppRun.click(a.findViewById(ID_DISCLAIMER_BUTTON));
		AppRun.idle(1000);
		AdView banner = AppRun.find(root, AdView.class);
		assertTrue(shown(AppRun.findText(banner, "Ad")));
		int[] at = new int[2];
		banner.getLocationInWindow(at);
		// The banner's bottom edge sits exactly on the bottom of the main layout.
		assertEquals(a.getMainLayout().getHeight(), at[1] + banner.getHeight());
		// The consent form's answer (non-personalised ads) reached the provider.
		Admob admob = AppRun.find(root, Admob.class);
		// npa is private to Admob, so it is read by reflection.
		Field npa = Admob.class.getDeclaredField("npa");
		npa.setAccessible(true);
		assertTrue((Boolean)npa.get(admob));

		// Other screens have no banner; the main screen shows it again.
		AppRun.click(a.findViewById(NavigationView.ID_HISTORY));
		AppRun.idle(1000);
		assertFalse(shown(banner));
		AppRun.click(a.findViewById(NavigationView.ID_HOME));
		AppRun.idle(1000);
		assertTrue(shown(banner));

		// Leaving hides the banner; coming back shows it and resumes the provider, which the
		// next pause pauses.
		c.pause();
		AppRun.idle(1000);
		assertFalse(shown(banner));
		c.resume();
		AppRun.idle(1000);
		assertTrue(shown(banner) && admob.isLive());
		c.pause();
		AppRun.idle(1000);
		assertFalse(admob.isLive());

		// Taken before destroy, because afterwards the activity answers null.
		AdsManager ads = a.getAdsManager();
		c.stop().destroy();
		assertNull(a.getAdsManager());
		// Destroy empties the manager and takes the AdView out of the provider view.
		assertEquals(0, ads.getChildCount());
		assertNull(AppRun.find(admob, AdView.class));
	}
}
