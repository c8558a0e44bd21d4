/*
 * Receives one captured map frame as an Android Bitmap.
 */
package com.selnerex;

import android.graphics.Bitmap;

public interface ScreenCaptureCallback {
	public void screenCaptured(Bitmap bmp);
}
