package com.selnerex;

/**
 * Hears how far a long engine operation has come, as a fraction from 0 to 1.
 */
public interface ProgressCallback {
	public void onProgress(double progress);
}
