/*
 * Holds native geometry for a multiline or polygon along with an optional style. Each load
 * replaces the held data and releases the previous block through SelneRex.ReleaseVectorObjectData,
 * and finalization releases the last one.
 */
package com.selnerex;

public class GLMapVectorObject {
	GLMapVectorObject() {};
	long data = 0;
	long batchesID, labelsID;
	GLMapVectorStyle style = null;
	
	@Override
	protected void finalize() throws Throwable {
		setData(0);
		super.finalize();
	}
	
	/**
	 * Zero means no data is held, so the release is skipped; the old block is freed before the new
	 * handle is stored.
	 */
	private void setData(long newData) {
		if (data != 0) {
			SelneRex.ReleaseVectorObjectData(data);
		}
		data = newData;
	}

	public void loadMultiline(PointD[][] multilinePoints) {
		setData(_createMultilineData(multilinePoints));
	}
	
	public void loadPolygon(PointD[][] outerRings, PointD[][] innerRings) {
		setData(_createPolygonData(outerRings, innerRings));
	}
	
	private native long _createMultilineData(PointD[][] multilinePoints);
	private native long _createPolygonData(PointD[][] outerRings, PointD[][] innerRings);
}
