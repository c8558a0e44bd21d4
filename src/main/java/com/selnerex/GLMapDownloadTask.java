/*
 * Tracks one map download that runs in native code and reports its changing fields to registered
 * listeners on the activity's UI thread. start begins the native task only once, after announcing
 * an unfinished state and zero progress. finished swaps the downloaded temporary file in for the
 * map database unless the task was cancelled, then runs the onComplete hook, then reports full
 * progress and a finished flag. The listener list, the cancelled flag and progressDownload are
 * shared state that callers read.
 */
package com.selnerex;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class GLMapDownloadTask {
	private Activity activity;
	public GLMapInfo info;
	private String mapsPath;
	/**
	 * Native task handle; zero means the task has not been started, which is what lets start run
	 * only once.
	 */
	private long _taskID = 0;
	public boolean cancelled = false;
	public double progressDownload;
	/**
	 * Hook run by finished before the final progress and finished events, so listeners are told
	 * only after it has updated any registries.
	 */
	Runnable onComplete = null;

	List<FieldListener> listeners = new ArrayList<FieldListener>();
	GLMapDownloadTask(GLMapInfo info, String mapsPath, Activity activity) {
		this.info = info;
		this.mapsPath = mapsPath;
		this.activity = activity;
	}

	/**
	 * Every event is posted to the UI thread, so listeners run there in posting order, and the
	 * list is read when the post runs rather than when the event is fired.
	 */
	void fireEvent(final String fieldName, final Object newValue) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				for (FieldListener val : listeners) {
					val.fieldValueChanged(GLMapDownloadTask.this, fieldName, newValue);
				}
			}
		});
	}

	public void addListener(FieldListener val) {
		if (val != null) {
			listeners.add(val);
		}
	}

	public void removeListener(FieldListener val) {
		if (val != null) {
			listeners.remove(val);
		}
	}

	/**
	 * The flag is set before the native cancel so that finished keeps the existing database
	 * instead of replacing it; before start the native call receives a handle of 0.
	 */
	public void cancel() {
		cancelled = true;
		_cancel(_taskID);
	}
	public void start() {
		if (_taskID == 0) {
			// Announces finished=0 before the native task starts, so listeners see the task as
			// running before any progress arrives.
			fireEvent("finished", 0);
			setProgress(0.0);
			_taskID = _start();
		}
	}

	private void setProgress(double value) {
		progressDownload = value;
		fireEvent("progressDownload", progressDownload);
	}

	private void finished() {
		File dbFile = new File(info.getDBPath(mapsPath));
		File dstFile = new File(getDstPath());
		// The old database is deleted before the rename so the temporary file can take its name; a
		// cancelled task or a missing temporary file leaves the database untouched.
		if (!cancelled && dstFile.exists()) {
			dbFile.delete();
			dstFile.renameTo(dbFile);
		}

		if (onComplete != null) {
			onComplete.run();
		}

		// Progress is reported as 1.0 even for a cancelled or failed download, so listeners must
		// check cancelled to tell the cases apart.
		setProgress(1.0);
		fireEvent("finished", 1);
	}

	private String getURL() {
		String url = info.getURL();
		// Every occurrence of the literal text apikey in the map URL is replaced with the key
		// currently held by GLMapManager.
		return url.replace("apikey", GLMapManager.getApiKey());
	}

	private String getDstPath() {
		// For example, maps path /data/maps and map ID 42 give /data/maps/42.vm.tmp, which is the
		// same name that GLMapInfo.deleteFiles removes.
		return String.format(Locale.getDefault(), "%s/%d.vm.tmp", mapsPath, info.getMapID());
	}

	private String getStatePath() {
		return info.getStatePath(mapsPath);
	}

	private long getTimestamp() {
		return info.getServerTimestamp();
	}

	private native long _start();
	private native void _cancel(long taskID);
}
