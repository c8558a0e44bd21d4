/*
 * Lets a caller supply a group of images: start and end hooks around an update, the image count,
 * an index and position for each image ID, and a bitmap and offset for each variant ID.
 */
package com.selnerex;

import android.graphics.Bitmap;

public interface GLMapImageGroupCallback {
	public void updateStarted();
	public void updateFinished();
	public int getImagesCount();
	public int getImageIndex(int imageID);
	public PointD getImagePos(int imageID);
	public PointD getImageVariantOffset(int variantID);
	public Bitmap getImageVariantBitmap(int variantID);
	public int getImageVariantsCount();
}
