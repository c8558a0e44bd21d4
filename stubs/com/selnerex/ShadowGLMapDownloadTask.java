// Stand-in for libselnerex, the native map engine, which this repository does not hold: its map
// download, writing the map server's file into the task's temporary file with a state file
// beside it while it runs, as a Robolectric shadow of GLMapDownloadTask's natives.
package com.selnerex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GLMapDownloadTask.class)
public class ShadowGLMapDownloadTask {
	@RealObject GLMapDownloadTask task;
	private volatile boolean cancelled;

	@Implementation
	protected long _start() {
		final String url = ReflectionHelpers.callInstanceMethod(task, "getURL");
		final File dst = new File((String) ReflectionHelpers.callInstanceMethod(task, "getDstPath"));
		final File state = new File((String) ReflectionHelpers.callInstanceMethod(task, "getStatePath"));
		new Thread(() -> {
			try {
				dst.getParentFile().mkdirs();
				new FileOutputStream(state).close();
				URLConnection connection = ShadowGLTextDownloadTask.open(url);
				long size = connection.getContentLengthLong();
				long done = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dst)) {
					byte[] buffer = new byte[64];
					int n;
					while (!cancelled && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
						done += n;
						ReflectionHelpers.callInstanceMethod(task, "setProgress",
								ClassParameter.from(double.class, size > 0 ? (double) done / size : 0.0));
					}
				}
				if (!cancelled) {
					state.delete();
				}
			} catch (IOException e) {
				dst.delete();
				state.delete();
			}
			ReflectionHelpers.callInstanceMethod(task, "finished");
		}, "GLMapDownloadTask").start();
		return ShadowGLTextDownloadTask.taskIDs.incrementAndGet();
	}

	@Implementation
	protected void _cancel(long taskID) {
		cancelled = true;
	}
}
