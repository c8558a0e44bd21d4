package com.selnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** shapes.svgpb: a 20 x 10.25 frame, drawn here at 2 pixels a unit (see each check). */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
	ImageManager images = new ImageManager(RuntimeEnvironment.getApplication().getAssets(), 2);

	@Test
	public void vectorImageOpensAsBitmap() {
		Bitmap bitmap = images.open("shapes.svgpb", 1, -1);
		assertEquals(40, bitmap.getWidth());
		assertEquals(21, bitmap.getHeight());
		// moveTo, lineTo, curveTo, close: red, 0..4 x 0..4.
		assertEquals(Color.RED, bitmap.getPixel(4, 4));
		// stroked 5..9 at y 1, width 1, fill off.
		assertEquals(Color.BLUE, bitmap.getPixel(14, 1));
		assertEquals(0, bitmap.getPixel(14, 6));
		// circle at (12, 2), radial gradient green to yellow from defs.
		int center = bitmap.getPixel(24, 4);
		assertEquals(255, Color.green(center));
		assertTrue(Color.red(center) < 100);
		// rect 15..19, linear gradient red to blue.
		assertTrue(Color.red(bitmap.getPixel(30, 2)) > 200);
		assertTrue(Color.blue(bitmap.getPixel(37, 2)) > 200);
		// group of opacity 0.5 moved down by 5: a white rect.
		assertEquals(Color.argb(127, 255, 255, 255), bitmap.getPixel(4, 14));
		assertEquals(0, bitmap.getPixel(4, 8));
		// rect at 6..10 x 5..9 whose fill refers to nothing.
		assertEquals(0, bitmap.getPixel(16, 14));
		// rect 12..16 x 5..9 of opacity 0.5, its gradient red to blue moved there by its transform.
		int moved = bitmap.getPixel(24, 14);
		assertEquals(127, Color.alpha(moved));
		assertTrue(Color.red(moved) > 200 && Color.blue(bitmap.getPixel(31, 14)) > 200);
		images.close(bitmap);
		assertTrue(bitmap.isRecycled());
	}

	@Test
	public void tintColoursEveryDrawnPixel() {
		Bitmap bitmap = images.open("shapes.svgpb", 0.5f, Color.GREEN);
		assertEquals(20, bitmap.getWidth());
		assertEquals(11, bitmap.getHeight());
		assertEquals(Color.GREEN, bitmap.getPixel(2, 2));
		assertEquals(Color.GREEN, bitmap.getPixel(15, 1));
		assertEquals(Color.argb(127, 0, 255, 0), bitmap.getPixel(2, 7));
		assertEquals(0, bitmap.getPixel(8, 7));
	}

	@Test
	public void pngOpensWithItsOwnPixels() {
		Bitmap bitmap = images.open("dots.png", 3, Color.GREEN);
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
		assertEquals(2, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(0, 0));
		assertEquals(Color.GREEN, bitmap.getPixel(1, 0));
		assertEquals(Color.BLUE, bitmap.getPixel(0, 1));
		assertEquals(128, Color.alpha(bitmap.getPixel(1, 1)));
	}

	@Test
	public void missingOrBrokenAssetGivesNull() {
		assertNull(images.open("missing.svgpb", 1, -1));
		assertNull(images.open("broken.svgpb", 1, -1));
		assertNull(images.open("missing.png", 1, -1));
	}
}
