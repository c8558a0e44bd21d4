package com.selnerex;

/**
 * A point or a vector of doubles: geo (x = longitude, y = latitude), internal or display
 * coordinates, as the method that takes it says.
 */
public class PointD {
	public double x, y;

	public PointD() {
	}

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public PointD(PointD other) {
		this(other.x, other.y);
	}
}
