package com.selnerex;

/**
 * Receives a captured frame as width * height ARGB pixels.
 */
public interface ScreenCaptureRawCallback {
	public void screenCaptured(int[] rgba, int width, int height);
}
