package com.selnerex;

/**
 * Hears a field of an object change, e.g. "progressDownload" or "finished" of a GLMapDownloadTask.
 */
public interface FieldListener {
	public void fieldValueChanged(Object obj, String fieldName, Object newValue);
}
