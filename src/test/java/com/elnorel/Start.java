/*
 * Starts the web service stub and points Values.SERVER at its URL. It then builds the launcher
 * activity with Robolectric, lets the main looper settle, and draws the window's decor view into a
 * bitmap saved as PNG. The "screen" system property overrides where the PNG is written.
 */
package com.elnorel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.elnorel.publicworks.MainActivity;
import com.elnorel.stubs.WebServiceStub;
import com.elnorel.webservices.Values;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The README's start: the web service's replacement on loopback, Values.SERVER pointed at it, and
 * MainActivity (the launcher) run under Robolectric, whose screen is saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		WebServiceStub server = WebServiceStub.start(0);
		try {
			// Set before the activity is built, so requests made during its start go to the stub.
			Values.SERVER = server.url();
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Runs queued main-thread work so the drawn screen includes its results.
			ShadowLooper.idleMainLooper();
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		} finally {
			// Inside finally, so the stub stops even when a step throws.
			server.stop();
		}
	}
}
