package com.selnerex.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the Android host for the example and no more: starts its Activity under Robolectric (with
 * the stand-in engine of stubs/), creates and sizes the map view's surface as the window system
 * would, and runs the main looper until the download and the capture are done.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
	@Test
	public void run() throws InterruptedException {
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SurfaceHolder holder = activity.mapView.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(activity.mapView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, metrics.widthPixels, metrics.heightPixels);
		}
		long end = System.currentTimeMillis() + 30000;
		while (!(activity.downloaded && activity.captured) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (SurfaceHolder.Callback callback : shadowOf(activity.mapView).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertTrue("the example did not finish", activity.downloaded && activity.captured);
	}
}
