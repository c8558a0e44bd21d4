// Stand-in for libselnerex, the native map engine, which this repository does not hold: its text
// download (the map list), reading from the map server that the setting selnerex.cdn names, as a
// Robolectric shadow of GLTextDownloadTask's natives.
package com.selnerex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GLTextDownloadTask.class)
public class ShadowGLTextDownloadTask {
	static final String SERVER = "https://cdn.maps.example";
	static final AtomicLong taskIDs = new AtomicLong();

	@RealObject GLTextDownloadTask task;
	private volatile boolean cancelled;

	/** Opens a URL of the map server at the base URL that the system property selnerex.cdn gives. */
	static URLConnection open(String url) throws IOException {
		String base = System.getProperty("selnerex.cdn");
		if (base != null && url.startsWith(SERVER)) {
			url = base + url.substring(SERVER.length());
		}
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		return connection;
	}

	@Implementation
	protected long _start() {
		final long since = task.getTimestamp();
		final String url = task.getURL();
		new Thread(() -> {
			byte[] result = null;
			long timestamp = since;
			try {
				URLConnection connection = open(url);
				long modified = connection.getLastModified();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[8192];
					int n;
					while (!cancelled && (n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				}
				if (!cancelled && modified > since) {
					result = out.toByteArray();
					timestamp = modified;
				}
			} catch (IOException e) {
				result = null;
			}
			ReflectionHelpers.callInstanceMethod(task, "finished",
					ClassParameter.from(byte[].class, result), ClassParameter.from(long.class, timestamp));
		}, "GLTextDownloadTask").start();
		return taskIDs.incrementAndGet();
	}

	@Implementation
	protected void _cancel(long taskID) {
		cancelled = true;
	}
}
