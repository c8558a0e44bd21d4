// Stand-in for libselnerex, the native map engine, which this repository does not hold: a plain
// renderer that draws nothing. It keeps, per handle from init, the state that the map view hands
// it (center, zoom, surface size, style, images, image groups, vector objects, scale ruler,
// attribution, raster source) and computes what the Java side reads back, as a Robolectric shadow
// of SelneRex's natives. Internal space is Web Mercator scaled onto a square of SIDE units, y
// growing southwards; at zoom z one display point spans SIDE / (256 * 2^z) units.
package com.selnerex;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SelneRex.class)
public class ShadowSelneRex extends ShadowSurfaceView {
	static final double SIDE = 1 << 30;
	static final int BACKGROUND = 0xFFF2EFE9;
	static final AtomicLong handles = new AtomicLong();
	static final Map<Long, Renderer> renderers = new ConcurrentHashMap<>();
	static final Map<Long, String> styles = new ConcurrentHashMap<>();

	@RealObject SelneRex view;
	/** The renderer of the view's current surface, null while it has none. */
	volatile Renderer renderer;

	/** An image as the renderer last received it. */
	static class Image {
		Bitmap bitmap;
		PointD position, offset;
		double angle;
		boolean hidden, rotatesWithMap;
	}

	/** An image group's content as the renderer last read it through the group's callback. */
	static class Group {
		final List<PointD> positions = new ArrayList<>();
		final List<Integer> indices = new ArrayList<>();
		final List<Bitmap> bitmaps = new ArrayList<>();
		final List<PointD> offsets = new ArrayList<>();
		int reads;
	}

	static class Renderer {
		final SelneRex view;
		double x = SIDE / 2, y = SIDE / 2, zoom;
		private double drawnX = Double.NaN, drawnY, drawnZoom;
		int width, height;
		double density = 1;
		String[] languages;
		String style;
		boolean scaleRulerVisible;
		int scaleRulerUnits, scaleRulerAlignment;
		PointD scaleRulerPosition;
		double scaleRulerWidth;
		int attributionPosition = -1;
		ShadowGLMapRasterTileSource rasterSource;
		final Map<String, String> tileURLs = new ConcurrentHashMap<>();
		int tileReloads, textCommits;
		final Map<GLMapImage, Image> images = new LinkedHashMap<>();
		final Map<GLMapImageGroup, Group> groups = new LinkedHashMap<>();
		final Map<GLMapVectorObject, GLMapVectorStyle> objects = new LinkedHashMap<>();
		final List<ScreenCaptureRawCallback> captures = new ArrayList<>();

		Renderer(SelneRex view) {
			this.view = view;
		}

		double unitsPerPoint() {
			return SIDE / (256 * Math.pow(2, zoom));
		}

		synchronized void toInternal(PointD pt) {
			pt.x = x + (pt.x - width / density / 2) * unitsPerPoint();
			pt.y = y + (pt.y - height / density / 2) * unitsPerPoint();
		}

		synchronized void toDisplay(PointD pt) {
			pt.x = (pt.x - x) / unitsPerPoint() + width / density / 2;
			pt.y = (pt.y - y) / unitsPerPoint() + height / density / 2;
		}

		/** Sets the zoom keeping the internal point under the display point pt where it is. */
		synchronized void zoomAbout(double newZoom, PointD pt) {
			PointD fixed = pt == null ? null : new PointD(pt);
			if (fixed != null) {
				toInternal(fixed);
			}
			zoom = newZoom;
			if (fixed != null) {
				x = fixed.x - (pt.x - width / density / 2) * unitsPerPoint();
				y = fixed.y - (pt.y - height / density / 2) * unitsPerPoint();
			}
		}

		/** The tile "z/x/y" holding the internal point, at the zoom rounded down. */
		synchronized String tileAt(PointD pt) {
			int z = (int) Math.max(0, Math.floor(zoom));
			double n = Math.pow(2, z);
			long tx = (long) Math.min(n - 1, Math.max(0, Math.floor(pt.x / SIDE * n)));
			long ty = (long) Math.min(n - 1, Math.max(0, Math.floor(pt.y / SIDE * n)));
			return z + "/" + tx + "/" + ty;
		}

		void draw() {
			boolean moved;
			String tile;
			List<ScreenCaptureRawCallback> pending;
			synchronized (this) {
				moved = x != drawnX || y != drawnY || zoom != drawnZoom;
				drawnX = x;
				drawnY = y;
				drawnZoom = zoom;
				tile = tileAt(new PointD(x, y));
				pending = new ArrayList<>(captures);
				captures.clear();
			}
			if (moved) {
				view.mapDidMove();
			}
			for (ScreenCaptureRawCallback capture : pending) {
				int[] pixels = new int[width * height];
				Arrays.fill(pixels, BACKGROUND);
				capture.screenCaptured(pixels, width, height);
			}
			ShadowGLMapRasterTileSource source = rasterSource;
			if (source != null && !tileURLs.containsKey(tile)) {
				String[] zxy = tile.split("/");
				String url = source.source.urlForTilePos(Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2]), Integer.parseInt(zxy[0]));
				tileURLs.put(tile, url == null ? "" : url);
			}
		}
	}

	private static Renderer at(long data) {
		Renderer renderer = renderers.get(data);
		if (renderer == null) {
			throw new IllegalStateException("no renderer for handle " + data);
		}
		return renderer;
	}

	@Implementation
	protected long init() {
		long handle = handles.incrementAndGet();
		renderer = new Renderer(view);
		renderers.put(handle, renderer);
		return handle;
	}

	@Implementation
	protected long destroy(long data) {
		renderers.remove(data);
		renderer = null;
		return 0;
	}

	@Implementation
	protected void resize(long data, Object surface, int w, int h, double density) {
		Renderer r = at(data);
		synchronized (r) {
			r.width = w;
			r.height = h;
			r.density = density;
		}
	}

	@Implementation
	protected void invokeMainQueue(long data) {
	}

	@Implementation
	protected boolean draw(long data, double timeSlice) {
		at(data).draw();
		return true;
	}

	@Implementation
	protected int tileStateAtPosition(long data, PointD position) {
		Renderer r = at(data);
		String url = r.tileURLs.get(r.tileAt(position != null ? position : new PointD(r.x, r.y)));
		return ShadowGLMapManager.holdsMaps() || (url != null && !url.isEmpty()) ? 2 : 0;
	}

	@Implementation
	protected void _captureFrameWhenFinish(long data, ScreenCaptureRawCallback callback) {
		Renderer r = at(data);
		synchronized (r) {
			r.captures.add(callback);
		}
	}

	@Implementation
	protected void _getMapCenter(long data, PointD ptOut) {
		Renderer r = at(data);
		synchronized (r) {
			ptOut.x = r.x;
			ptOut.y = r.y;
		}
	}

	@Implementation
	protected void _setMapCenter(long data, PointD newCenter, boolean animated) {
		Renderer r = at(data);
		synchronized (r) {
			r.x = newCenter.x;
			r.y = newCenter.y;
		}
	}

	@Implementation
	protected double _getMapZoom(long data) {
		Renderer r = at(data);
		synchronized (r) {
			return r.zoom;
		}
	}

	@Implementation
	protected void _setMapZoom(long data, double zoom, boolean animated) {
		Renderer r = at(data);
		synchronized (r) {
			r.zoom = zoom;
		}
	}

	@Implementation
	protected void _changeMapZoom(long data, double delta, PointD pt, boolean animated) {
		Renderer r = at(data);
		r.zoomAbout(r.zoom + delta, pt);
	}

	@Implementation
	protected void _scaleMap(long data, double scale, PointD pt, boolean animated) {
		Renderer r = at(data);
		r.zoomAbout(r.zoom + Math.log(scale) / Math.log(2), pt);
	}

	@Implementation
	protected void _startDecelerate(long data, PointD speedVec) {
		Renderer r = at(data);
		synchronized (r) {
			r.x += speedVec.x;
			r.y += speedVec.y;
		}
	}

	@Implementation
	protected void _convertDisplayDeltaToInternal(long data, PointD pt) {
		Renderer r = at(data);
		synchronized (r) {
			pt.x *= r.unitsPerPoint();
			pt.y *= r.unitsPerPoint();
		}
	}

	@Implementation
	protected void _convertDisplayToInternal(long data, PointD pt) {
		at(data).toInternal(pt);
	}

	@Implementation
	protected void _convertInternalToDisplay(long data, PointD pt) {
		at(data).toDisplay(pt);
	}

	@Implementation
	protected static PointD convertGeoToInternal(PointD point) {
		double lat = Math.toRadians(point.y);
		return new PointD((point.x + 180) / 360 * SIDE,
				(1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * SIDE);
	}

	@Implementation
	protected static PointD convertInternalToGeo(PointD point) {
		return new PointD(point.x / SIDE * 360 - 180,
				Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * point.y / SIDE)))));
	}

	@Implementation
	protected void _setLanguages(long data, String[] langs) {
		at(data).languages = langs == null ? null : langs.clone();
	}

	@Implementation
	protected void _loadStyle(long data, AssetManager assetManager, String path) {
		if (assetManager == null || path == null) {
			Log.w("SelneRex", "Style not loaded: no asset manager or path");
			return;
		}
		try (InputStream in = assetManager.open(path)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			at(data).style = out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			Log.w("SelneRex", "Style not loaded: " + path + ": " + e.getMessage());
		}
	}

	@Implementation
	protected void _setScaleHintVisible(long data, boolean visible) {
		at(data).scaleRulerVisible = visible;
	}

	@Implementation
	protected void _setScaleHintStyle(long data, int units, int alignment, PointD pos, double width) {
		Renderer r = at(data);
		r.scaleRulerUnits = units;
		r.scaleRulerAlignment = alignment;
		r.scaleRulerPosition = pos == null ? null : new PointD(pos);
		r.scaleRulerWidth = width;
	}

	@Implementation
	protected void _setAttributionPosition(long data, int position) {
		at(data).attributionPosition = position;
	}

	@Implementation
	protected void setRasterTileSource(long data, long tileSource) {
		Renderer r = at(data);
		r.rasterSource = ShadowGLMapRasterTileSource.sources.get(tileSource);
		r.tileURLs.clear();
	}

	@Implementation
	protected void _reloadTiles(long data) {
		Renderer r = at(data);
		r.tileReloads++;
		r.tileURLs.clear();
	}

	private static Image copy(GLMapImage image) {
		Image copy = new Image();
		copy.bitmap = image.bitmap;
		copy.position = image.position == null ? null : new PointD(image.position);
		copy.offset = new PointD(image.offset);
		copy.angle = image.angle;
		copy.hidden = image.hidden;
		copy.rotatesWithMap = image.rotatesWithMap;
		return copy;
	}

	@Implementation
	protected void _addImage(long data, GLMapImage image) {
		Renderer r = at(data);
		synchronized (r) {
			r.images.put(image, copy(image));
		}
	}

	@Implementation
	protected void _updateImage(long data, GLMapImage image) {
		Renderer r = at(data);
		synchronized (r) {
			if (r.images.containsKey(image)) {
				r.images.put(image, copy(image));
			}
		}
	}

	@Implementation
	protected void _removeImage(long data, GLMapImage image) {
		Renderer r = at(data);
		synchronized (r) {
			r.images.remove(image);
		}
	}

	private static void read(Group group, GLMapImageGroupCallback callback) {
		group.positions.clear();
		group.indices.clear();
		group.bitmaps.clear();
		group.offsets.clear();
		callback.updateStarted();
		for (int i = 0; i < callback.getImagesCount(); i++) {
			group.positions.add(callback.getImagePos(i));
			group.indices.add(callback.getImageIndex(i));
		}
		for (int i = 0; i < callback.getImageVariantsCount(); i++) {
			group.bitmaps.add(callback.getImageVariantBitmap(i));
			group.offsets.add(callback.getImageVariantOffset(i));
		}
		callback.updateFinished();
		group.reads++;
	}

	@Implementation
	protected void _addImageGroup(long data, GLMapImageGroup imageGroup) {
		Group group = new Group();
		read(group, imageGroup.callback);
		Renderer r = at(data);
		synchronized (r) {
			r.groups.put(imageGroup, group);
		}
	}

	@Implementation
	protected void _updateImageGroup(long data, GLMapImageGroup imageGroup) {
		Group group = at(data).groups.get(imageGroup);
		if (group != null) {
			read(group, imageGroup.callback);
		}
	}

	@Implementation
	protected void _removeImageGroup(long data, GLMapImageGroup imageGroup) {
		Renderer r = at(data);
		synchronized (r) {
			r.groups.remove(imageGroup);
		}
	}

	@Implementation
	protected GLMapVectorStyle _createStyle(long data, String styleName, boolean cascade) {
		long handle = handles.incrementAndGet();
		styles.put(handle, styleName);
		return new GLMapVectorStyle(view, handle, cascade);
	}

	@Implementation
	protected static void ReleaseVectorStyle(long val) {
		styles.remove(val);
	}

	@Implementation
	protected static void ReleaseCascadeVectorStyle(long val) {
		styles.remove(val);
	}

	@Implementation
	protected static void ReleaseVectorObjectData(long val) {
		ShadowGLMapVectorObject.geometries.remove(val);
	}

	@Implementation
	protected void _addVectorObjectWithStyle(long data, GLMapVectorObject vectorObject, GLMapVectorStyle style) {
		Renderer r = at(data);
		synchronized (r) {
			r.objects.put(vectorObject, style);
		}
	}

	@Implementation
	protected void _removeVectorObject(long data, GLMapVectorObject vectorObject) {
		Renderer r = at(data);
		synchronized (r) {
			r.objects.remove(vectorObject);
		}
	}

	@Implementation
	protected void _commitText(long data) {
		at(data).textCommits++;
	}

	/** A FeatureCollection, a Feature or a geometry; lines load as multilines, polygons as polygons. */
	@Implementation
	protected GLMapVectorObject[] createVectorObjectsFromGeoJSON(String jsonData) {
		try {
			JSONObject json = new JSONObject(jsonData);
			List<GLMapVectorObject> result = new ArrayList<>();
			if ("FeatureCollection".equals(json.getString("type"))) {
				JSONArray features = json.getJSONArray("features");
				for (int i = 0; i < features.length(); i++) {
					addGeometry(result, features.getJSONObject(i).getJSONObject("geometry"));
				}
			} else if ("Feature".equals(json.getString("type"))) {
				addGeometry(result, json.getJSONObject("geometry"));
			} else {
				addGeometry(result, json);
			}
			return result.toArray(new GLMapVectorObject[0]);
		} catch (JSONException e) {
			return null;
		}
	}

	private static void addGeometry(List<GLMapVectorObject> result, JSONObject geometry) throws JSONException {
		String type = geometry.getString("type");
		JSONArray coordinates = geometry.getJSONArray("coordinates");
		GLMapVectorObject object = new GLMapVectorObject();
		if (type.equals("LineString")) {
			object.loadMultiline(new PointD[][] {line(coordinates)});
		} else if (type.equals("MultiLineString")) {
			object.loadMultiline(lines(coordinates, 0, coordinates.length()));
		} else if (type.equals("Polygon")) {
			object.loadPolygon(lines(coordinates, 0, 1), lines(coordinates, 1, coordinates.length()));
		} else if (type.equals("MultiPolygon")) {
			List<PointD[]> outer = new ArrayList<>(), inner = new ArrayList<>();
			for (int i = 0; i < coordinates.length(); i++) {
				PointD[][] rings = lines(coordinates.getJSONArray(i), 0, coordinates.getJSONArray(i).length());
				for (int j = 0; j < rings.length; j++) {
					(j == 0 ? outer : inner).add(rings[j]);
				}
			}
			object.loadPolygon(outer.toArray(new PointD[0][]), inner.toArray(new PointD[0][]));
		} else {
			return;
		}
		result.add(object);
	}

	private static PointD[][] lines(JSONArray coordinates, int from, int to) throws JSONException {
		PointD[][] lines = new PointD[Math.max(0, to - from)][];
		for (int i = from; i < to; i++) {
			lines[i - from] = line(coordinates.getJSONArray(i));
		}
		return lines;
	}

	private static PointD[] line(JSONArray coordinates) throws JSONException {
		PointD[] points = new PointD[coordinates.length()];
		for (int i = 0; i < points.length; i++) {
			JSONArray point = coordinates.getJSONArray(i);
			points[i] = convertGeoToInternal(new PointD(point.getDouble(0), point.getDouble(1)));
		}
		return points;
	}

	@Implementation
	protected static void crashNDK() {
		throw new Error("crashNDK: a native crash (stand-in)");
	}

	@Implementation
	protected static void crashNDK2() {
		throw new Error("crashNDK2: a native crash (stand-in)");
	}
}
