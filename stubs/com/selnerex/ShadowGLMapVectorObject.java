// Stand-in for libselnerex, the native map engine, which this repository does not hold: the
// geometry of vector objects, kept per handle, as a Robolectric shadow of GLMapVectorObject's
// natives.
package com.selnerex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLMapVectorObject.class)
public class ShadowGLMapVectorObject {
	static final Map<Long, Geometry> geometries = new ConcurrentHashMap<>();

	/** Lines of a multiline, or the outer and inner rings of a polygon, in internal coordinates. */
	static class Geometry {
		final boolean polygon;
		final PointD[][] lines, innerRings;

		Geometry(boolean polygon, PointD[][] lines, PointD[][] innerRings) {
			this.polygon = polygon;
			this.lines = lines;
			this.innerRings = innerRings;
		}
	}

	private static long keep(Geometry geometry) {
		long handle = ShadowSelneRex.handles.incrementAndGet();
		geometries.put(handle, geometry);
		return handle;
	}

	@Implementation
	protected long _createMultilineData(PointD[][] multilinePoints) {
		return keep(new Geometry(false, multilinePoints, new PointD[0][]));
	}

	@Implementation
	protected long _createPolygonData(PointD[][] outerRings, PointD[][] innerRings) {
		return keep(new Geometry(true, outerRings, innerRings == null ? new PointD[0][] : innerRings));
	}
}
