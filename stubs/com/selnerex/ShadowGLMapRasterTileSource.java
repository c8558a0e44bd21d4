// Stand-in for libselnerex, the native map engine, which this repository does not hold: raster
// tile sources and their settings, kept per handle, as a Robolectric shadow of
// GLMapRasterTileSource's natives.
package com.selnerex;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GLMapRasterTileSource.class)
public class ShadowGLMapRasterTileSource {
	static final Map<Long, ShadowGLMapRasterTileSource> sources = new ConcurrentHashMap<>();

	@RealObject GLMapRasterTileSource source;
	long tileRefreshTimeInterval;
	int validZoomMask;
	int tileSize;
	String attributionText;

	@Implementation
	protected long Create(String cachePath) {
		File cacheDir = new File(cachePath);
		if (!cacheDir.mkdirs() && !cacheDir.isDirectory()) {
			return 0;
		}
		long handle = ShadowSelneRex.handles.incrementAndGet();
		sources.put(handle, this);
		return handle;
	}

	@Implementation
	protected void Release(long data) {
		sources.remove(data);
	}

	@Implementation
	protected void SetTileRefreshTimeInterval(long data, long value) {
		tileRefreshTimeInterval = value;
	}

	@Implementation
	protected void SetValidZoomMask(long data, int value) {
		validZoomMask = value;
	}

	@Implementation
	protected void SetTileSize(long data, int value) {
		tileSize = value;
	}

	@Implementation
	protected void SetAttributionText(long data, String value) {
		attributionText = value;
	}
}
