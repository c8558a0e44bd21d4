/*
 * Wraps a native style handle tied to the SelneRex view that created it; when the object is
 * garbage collected, finalize returns the style to that view for release.
 */
package com.selnerex;

public class GLMapVectorStyle {
	SelneRex mapView;
	long data = 0;
	boolean isCascade;
	
	GLMapVectorStyle(SelneRex mapView, long data, boolean isCascade) {
		this.mapView = mapView;
		this.data = data;
		this.isCascade = isCascade;
	}
	
	@Override
	protected void finalize() throws Throwable {
		mapView.releaseVectorStyle(this);
		super.finalize();
	}

}
