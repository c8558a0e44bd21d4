package com.selnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;

/**
 * Plays the Android host for the tests: an Activity, time for the main looper, and the window
 * system's surface calls to a map view's registered callbacks.
 */
final class Host {
	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A map view filling a new Activity, its surface created and sized 320 x 470. */
	static SelneRex mapView() throws IOException {
		Activity activity = activity();
		SelneRex view = new SelneRex(activity, null);
		activity.setContentView(view);
		surfaceUp(view);
		return view;
	}

	static void surfaceUp(SelneRex view) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, 320, 470);
		}
		sync(view);
	}

	static void surfaceDown(SelneRex view) {
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(view.getHolder());
		}
	}

	/** Returns once the render thread has run the work queued so far and drawn a frame after it. */
	static void sync(SelneRex view) {
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			view.doWhenSurfaceCreated(done::countDown);
			try {
				assertTrue("render thread stalled", done.await(10, TimeUnit.SECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void assertPoint(PointD expected, PointD actual) {
		assertEquals(expected.x, actual.x, 1e-6);
		assertEquals(expected.y, actual.y, 1e-6);
	}

	static ShadowSelneRex.Renderer renderer(SelneRex view) {
		return ((ShadowSelneRex) Shadow.extract(view)).renderer;
	}
}
