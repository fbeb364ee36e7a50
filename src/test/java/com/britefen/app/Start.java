/*
 * Each screen is set up, then settled, and the next activity it started, if any, decides the next
 * screen to build, so hand-overs such as a redirect to sign-in are followed until a screen starts
 * nothing. The last screen's visible texts are printed by walking its view tree, and it is then
 * measured, laid out and drawn at a fixed phone size into a bitmap saved as PNG.
 */
package com.britefen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, under Robolectric: the launcher activity (or -Dactivity=...),
 * following each screen it hands over to, then prints the texts on the last screen and saves a
 * PNG of it to screen.png in the build folder. Not part of the test run; see the README.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// The "activity" system property, if set, replaces MainActivity; the class is looked up
		// within the app's package.
		Intent intent = new Intent().setClassName("com.britefen.app",
				System.getProperty("activity", MainActivity.class.getName()));
		Activity activity = null;
		// The loop ends when a screen starts nothing or starts an intent with no component,
		// leaving activity as the last screen built.
		while (intent != null && intent.getComponent() != null) {
			// asSubclass throws ClassCastException if the named class is not an Activity.
			activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			settle();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getName());
		printTexts(root);
		// Measuring and laying out exactly 1080 by 1920 fixes the capture's size whatever display
		// the screen was set up on.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The "buildDir" property, or "target" when it is unset, decides where the PNG goes.
		String png = System.getProperty("buildDir", "target") + "/screen.png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png);
	}

	/** Lets background work that the screen started come back to the main thread. */
	private static void settle() throws InterruptedException {
		// Twenty rounds of idling the main looper and sleeping, 100 ms by default, give about two
		// seconds per screen; the "settle" property changes the sleep.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(Long.getLong("settle", 100));
		}
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped along with everything under it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are left out of the printout.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
