package com.selnerex;

/**
 * A group of images drawn by a map view, whose content the renderer reads through the callback.
 */
public class GLMapImageGroup {
	SelneRex mapView;
	GLMapImageGroupCallback callback;

	GLMapImageGroup(SelneRex mapView, GLMapImageGroupCallback callback) {
		this.mapView = mapView;
		this.callback = callback;
	}
}
