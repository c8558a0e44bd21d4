package com.selnerex;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
	@Test
	public void missingAssetGivesNull() {
		ImageManager images = new ImageManager(RuntimeEnvironment.getApplication().getAssets(), 1);
		assertNull(images.open("missing.svgpb", 1, -1));
		assertNull(images.open("missing.png", 1, -1));
	}
}
