/*
 * Holds the display state of one bitmap on a SelneRex map view and sends every change back through
 * updateImage. The hidden, angle and rotation setters skip the update when the value is unchanged,
 * while the position and offset setters always trigger one.
 */
package com.selnerex;

import android.graphics.Bitmap;

public class GLMapImage {
	SelneRex mapView;
	long id;
	Bitmap bitmap;
	PointD position = null;
	PointD offset = new PointD(0, 0);
	boolean hidden = false;
	boolean rotatesWithMap = false;
	double angle = 0.0;

	GLMapImage(SelneRex mapView, Bitmap bitmap) {
		this.mapView = mapView;
		this.bitmap = bitmap;
	}
	public void setPosition(PointD position) {
		this.position = position;
		mapView.updateImage(this);
	}
	public void setHidden(boolean hidden) {
		if (this.hidden != hidden) {
			this.hidden = hidden;
			mapView.updateImage(this);
		}
	}
	public void setAngle(double angle) {
		if (this.angle != angle) {
			this.angle = angle;
			mapView.updateImage(this);
		}
	}
	public void setRotatesWithMap(boolean rotate) {
		if (rotatesWithMap != rotate) {
			this.rotatesWithMap = rotate;
			mapView.updateImage(this);
		}
	}
	public void setOffset(PointD offset) {
		this.offset = new PointD(offset);
		mapView.updateImage(this);
	}
}
