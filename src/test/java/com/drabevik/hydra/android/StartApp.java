package com.drabevik.hydra.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start on its host, Robolectric: launches the launcher activity, lets the main looper
 * run its first screen, prints the texts it shows and saves a picture of the window to
 * target/start.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Stands for the manifest's enableOnBackInvokedCallback, which the compiled manifest cannot hold here.
		ShadowApplication.setEnableOnBackInvokedCallback(true);
		Activity activity = Robolectric.buildActivity(MainWearActivity.class).setup().get();
		// Three seconds of main-looper time let delayed first-screen work run before the texts are
		// read and the window is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// createBitmap throws on a zero width or height, so this relies on setup() having laid out
		// the window. Real pixels come only from NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if target/
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}

	static void printTexts(View v) {
		// Any view that is not VISIBLE is skipped with all its children, so invisible text is not
		// printed.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			System.out.println(((TextView)v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				printTexts(((ViewGroup)v).getChildAt(i));
	}
}
