/*
 * Asserts nothing: it only writes a picture of the main screen and prints where it went.
 */
package com.bridara.crx;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: builds the launcher activity, runs it to resumed and saves a
 * PNG of its screen under target/. Not one of the tests; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		ActivityController<CardiaxActivity> controller = Robolectric.buildActivity(CardiaxActivity.class).setup();
		View root = controller.get().getWindow().getDecorView();
		// EXACTLY specs force the view tree to 480 by 800 pixels, the size of the bitmap it is
		// drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory, and target/ must already exist or the
		// stream throws FileNotFoundException.
		File png = new File("target/main-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so it ignores the quality argument.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Main screen: " + png);
	}
}
