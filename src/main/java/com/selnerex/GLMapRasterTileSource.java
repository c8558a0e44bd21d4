/*
 * Owns a native raster tile source handle created from a cache path and forwards each setting to
 * it. Construction fails with OutOfMemoryError when native creation returns 0, and the handle is
 * released when the object is finalized.
 */
package com.selnerex;

public class GLMapRasterTileSource {
	/**
	 * Native handle passed to every setter; it is non-zero after construction and stays in use
	 * until finalize releases it.
	 */
	long data = 0;

	public GLMapRasterTileSource(String cachePath) throws OutOfMemoryError {
		data = Create(cachePath);
		if (data == 0) {
			throw new OutOfMemoryError();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		Release(data);
		
		super.finalize();
	}
	
	public String urlForTilePos(int x, int y, int z) {
		// Returns null for every tile position.
		return null;
	}
	
	public void setTileRefreshTimeInterval(long tileRefreshTimeInterval) {
		SetTileRefreshTimeInterval(data, tileRefreshTimeInterval);
	}

	public void setValidZoomMask(int validZoomMask) {
		SetValidZoomMask(data, validZoomMask);		
	}

	public void setTileSize(int tileSize) {
		SetTileSize(data, tileSize);
	}

	public void setAttributionText(String attributionText) {
		SetAttributionText(data, attributionText);
	}

	private native long Create(String cachePath);
	private native void Release(long data);
	private native void SetTileRefreshTimeInterval(long data, long tileRefreshTimeInterval);
	private native void SetValidZoomMask(long data, int validZoomMask);
	private native void SetTileSize(long data, int tileSize);
	private native void SetAttributionText(long data, String attributionText);
}
