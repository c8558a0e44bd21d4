/*
 * Tests what a map view hands its render thread: single images, image groups, vector objects with
 * styles, user-location markers and raster tiles. Each test gets a view with a live 320 x 470
 * surface from Host.mapView and inspects the renderer held by ShadowSelneRex after Host.sync lets
 * the render thread catch up. Several checks take the surface down and up again, so content added
 * to the view must reach each new renderer rather than be lost with the old one. tearDown destroys
 * the surface after every test.
 */
package com.selnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.selnerex.Host.assertPoint;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MapContentTest {
	SelneRex view;
	/**
	 * Shared bitmap for images and location markers; at 6 x 4 pixels its half size is (3, 2), the
	 * marker offset checked below.
	 */
	Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() throws Exception {
		ShadowGLMapManager.reset();
		view = Host.mapView();
	}

	@After
	public void tearDown() {
		Host.surfaceDown(view);
	}

	ShadowSelneRex.Image drawn(GLMapImage image) {
		// Syncing first makes the lookup see every change queued so far; an image the renderer no
		// longer holds gives null.
		Host.sync(view);
		return Host.renderer(view).images.get(image);
	}

	@Test
	public void imagesReachRendererChangeAndGo() {
		GLMapImage image = view.displayImage(bitmap);
		GLMapImage other = view.displayImage(bitmap);
		assertSame(bitmap, drawn(image).bitmap);
		PointD offset = new PointD(3, 2);
		image.setPosition(new PointD(100, 200));
		image.setOffset(offset);
		// The drawn offset stays (3, 2) after this change, so the image must keep its own copy of
		// the point.
		offset.x = 99;
		image.setAngle(30);
		image.setHidden(true);
		image.setRotatesWithMap(true);
		view.removeImage(other);
		// Checks the same state twice, the second time after a surface restart, so a new renderer
		// must receive every setting and only the one image left.
		for (int surface = 0; surface < 2; surface++) {
			ShadowSelneRex.Image drawn = drawn(image);
			assertPoint(new PointD(100, 200), drawn.position);
			assertPoint(new PointD(3, 2), drawn.offset);
			assertEquals(30, drawn.angle, 0);
			assertTrue(drawn.hidden);
			assertTrue(drawn.rotatesWithMap);
			assertEquals(1, Host.renderer(view).images.size());
			Host.surfaceDown(view);
			Host.surfaceUp(view);
		}
	}

	/** Two images of one variant each; it logs the renderer's calls. */
	static class Group implements GLMapImageGroupCallback {
		/**
		 * Records the order in which the renderer reads the group.
		 */
		final List<String> calls = new ArrayList<>();
		final Bitmap[] variants = {Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888)};
		double shift;

		public void updateStarted() {
			calls.add("started");
		}

		public void updateFinished() {
			calls.add("finished");
		}

		public int getImagesCount() {
			return 2;
		}

		public int getImageIndex(int imageID) {
			calls.add("index" + imageID);
			// Image 0 uses variant 1 and image 1 variant 0, giving indices [1, 0].
			return 1 - imageID;
		}

		public PointD getImagePos(int imageID) {
			calls.add("pos" + imageID);
			// Positions are (10 * id + shift, 5), so after shift = 7 image 1 is at (17, 5).
			return new PointD(10 * imageID + shift, 5);
		}

		public PointD getImageVariantOffset(int variantID) {
			calls.add("offset" + variantID);
			// Variant n has offset (n, n), e.g. (1, 1) for variant 1.
			return new PointD(variantID, variantID);
		}

		public Bitmap getImageVariantBitmap(int variantID) {
			calls.add("bitmap" + variantID);
			return variants[variantID];
		}

		public int getImageVariantsCount() {
			return 2;
		}
	}

	@Test
	public void imageGroupIsReadThroughCallback() {
		Group callback = new Group();
		GLMapImageGroup group = view.createImageGroup(callback);
		Host.sync(view);
		ShadowSelneRex.Group drawn = Host.renderer(view).groups.get(group);
		// One read: position then index per image, then bitmap then offset per variant, between
		// started and finished.
		assertEquals(List.of("started", "pos0", "index0", "pos1", "index1", "bitmap0", "offset0", "bitmap1", "offset1", "finished"), callback.calls);
		assertEquals(List.of(1, 0), drawn.indices);
		assertSame(callback.variants[1], drawn.bitmaps.get(1));
		assertPoint(new PointD(1, 1), drawn.offsets.get(1));
		callback.shift = 7;
		// updateImageGroup triggers a second read of the same group, as reads shows.
		view.updateImageGroup(group);
		Host.sync(view);
		assertEquals(2, drawn.reads);
		assertPoint(new PointD(17, 5), drawn.positions.get(1));
		view.removeImageGroup(group);
		Host.sync(view);
		assertTrue(Host.renderer(view).groups.isEmpty());
	}

	@Test
	public void vectorObjectsFromPointsAndGeoJSONWithStyles() {
		PointD a = new PointD(1, 2), b = new PointD(3, 4), c = new PointD(5, 0);
		GLMapVectorObject line = view.createVectorObject();
		line.loadMultiline(new PointD[][] {{a, b}});
		GLMapVectorObject polygon = view.createVectorObject();
		polygon.loadPolygon(new PointD[][] {{a, b, c}}, null);
		GLMapVectorStyle lineStyle = view.createStyle("{width: 2pt;}");
		GLMapVectorStyle areaStyle = view.createCascadeStyle("area {fill-color: blue;}");
		// A cascade style is flagged and its text reaches the engine unchanged.
		assertTrue(areaStyle.isCascade);
		assertEquals("area {fill-color: blue;}", ShadowSelneRex.styles.get(areaStyle.data));
		view.addVectorObjectWithStyle(line, lineStyle);

		// The polygon feature has one outer ring and one hole; every coordinate is converted from
		// geo to internal, and the hole lands in innerRings.
		GLMapVectorObject[] parsed = view.createVectorObjectsFromGeoJSON("{\"type\": \"FeatureCollection\", \"features\": ["
				+ "{\"type\": \"Feature\", \"geometry\": {\"type\": \"LineString\", \"coordinates\": [[10, 50], [11, 51]]}},"
				+ "{\"type\": \"Feature\", \"geometry\": {\"type\": \"Polygon\", \"coordinates\": [[[0, 0], [1, 0], [1, 1]], [[0.2, 0.2], [0.5, 0.2], [0.5, 0.5]]]}}]}");
		assertEquals(2, parsed.length);
		ShadowGLMapVectorObject.Geometry parsedLine = ShadowGLMapVectorObject.geometries.get(parsed[0].data);
		assertFalse(parsedLine.polygon);
		assertPoint(SelneRex.convertGeoToInternal(new PointD(11, 51)), parsedLine.lines[0][1]);
		ShadowGLMapVectorObject.Geometry parsedPolygon = ShadowGLMapVectorObject.geometries.get(parsed[1].data);
		assertTrue(parsedPolygon.polygon);
		assertEquals(1, parsedPolygon.lines.length);
		assertPoint(SelneRex.convertGeoToInternal(new PointD(0.5, 0.2)), parsedPolygon.innerRings[0][1]);
		// Truncated JSON gives null.
		assertNull(view.createVectorObjectsFromGeoJSON("{\"type\": "));
		view.addVectorObjectsWithStyle(new GLMapVectorObject[] {polygon, parsed[0], parsed[1]}, areaStyle);

		Host.sync(view);
		// Four objects: the line, the polygon and both parsed ones.
		assertEquals(4, Host.renderer(view).objects.size());
		// PointD has no equals, so this compares by identity: the geometry holds the caller's own
		// points.
		assertArrayEquals(new PointD[] {a, b}, ShadowGLMapVectorObject.geometries.get(line.data).lines[0]);
		Host.surfaceDown(view);
		Host.surfaceUp(view);
		// After a surface restart each object keeps the style it was added with.
		assertSame(lineStyle, Host.renderer(view).objects.get(line));
		assertSame(areaStyle, Host.renderer(view).objects.get(parsed[1]));
		view.removeVectorObject(line);
		view.removeVectorObjects(new GLMapVectorObject[] {polygon, parsed[0]});
		Host.sync(view);
		assertEquals(List.of(parsed[1]), new ArrayList<>(Host.renderer(view).objects.keySet()));
		Host.surfaceDown(view);
		Host.surfaceUp(view);
		// Removed objects stay removed after another restart.
		assertEquals(List.of(parsed[1]), new ArrayList<>(Host.renderer(view).objects.keySet()));
		Host.surfaceDown(view);
		// An object added while no surface exists still reaches the renderer once the surface is
		// back.
		view.addVectorObjectWithStyle(polygon, lineStyle);
		Host.surfaceUp(view);
		assertSame(lineStyle, Host.renderer(view).objects.get(polygon));
	}

	@Test
	public void userLocationFromProvidersWithMarkersAndFollow() {
		ShadowLocationManager locations = shadowOf((LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(2.35);
		fix.setLatitude(48.85);
		fix.setTime(1000);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		view.setUserLocationImages(bitmap, bitmap);
		view.setShowsUserLocation(true);
		// Only the network provider is on, so it gets 1000 ms updates while GPS gets a 300000 ms
		// request.
		assertEquals(1000, locations.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
		assertEquals(300000, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		// The location starts from the network provider's last known fix.
		assertSame(fix, view.getUserLocation());
		Host.sync(view);
		List<GLMapImage> markers = new ArrayList<>(Host.renderer(view).images.keySet());
		PointD point = SelneRex.convertGeoToInternal(new PointD(2.35, 48.85));
		assertFalse(drawn(markers.get(0)).hidden);
		assertPoint(point, drawn(markers.get(0)).position);
		assertPoint(new PointD(3, 2), drawn(markers.get(0)).offset);
		// The second marker stays hidden for this fix, which has no bearing.
		assertTrue(drawn(markers.get(1)).hidden);

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Advancing the looper 200 ms lets the view react to the provider change and move the 1000
		// ms request to GPS.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1000, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		Location moving = new Location(LocationManager.GPS_PROVIDER);
		moving.setLongitude(2.4);
		moving.setLatitude(48.9);
		moving.setBearing(90);
		view.setEnableFollowLocation(true);
		locations.simulateLocation(moving);
		shadowOf(Looper.getMainLooper()).idle();
		PointD movingPoint = SelneRex.convertGeoToInternal(new PointD(2.4, 48.9));
		assertTrue(drawn(markers.get(0)).hidden);
		assertFalse(drawn(markers.get(1)).hidden);
		assertTrue(drawn(markers.get(1)).rotatesWithMap);
		assertEquals(-45, drawn(markers.get(1)).angle, 0);
		// Follow mode moves the map centre to the new fix.
		assertPoint(movingPoint, view.getMapCenter(new PointD()));

		view.setUserLocationImages(bitmap, null);
		Host.sync(view);
		GLMapImage replacement = new ArrayList<>(Host.renderer(view).images.keySet()).get(1);
		assertTrue(drawn(replacement).hidden);
		assertPoint(point, drawn(replacement).position);
		// Turning location off drops the fix, hides the marker and unregisters every listener;
		// turning it on again requests GPS at 1000 ms.
		view.setShowsUserLocation(false);
		assertNull(view.getUserLocation());
		assertTrue(drawn(markers.get(1)).hidden);
		assertTrue(locations.getRequestLocationUpdateListeners().isEmpty());
		view.setShowsUserLocation(true);
		assertEquals(1000, locations.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
	}

	/** A tile source that gives URLs for even columns only and logs what it is asked. */
	static class Tiles extends GLMapRasterTileSource {
		final List<String> asked = new ArrayList<>();

		Tiles(String cachePath) {
			super(cachePath);
		}

		@Override
		public String urlForTilePos(int x, int y, int z) {
			asked.add(z + "/" + x + "/" + y);
			// Only even columns get a URL, so at zoom 1 column 0 can load and column 1 cannot.
			return x % 2 == 0 ? "https://tiles.example/" + z + "/" + x + "/" + y + ".png" : null;
		}
	}

	@Test
	public void rasterTilesFromCallersSource() throws Exception {
		File cache = new File(view.getContext().getCacheDir(), "tiles");
		Tiles tiles = new Tiles(cache.getPath());
		// The constructor creates the cache folder.
		assertTrue(cache.isDirectory());
		tiles.setTileSize(512);
		tiles.setValidZoomMask(0xFF);
		tiles.setTileRefreshTimeInterval(3600);
		tiles.setAttributionText("Tiles: example");
		ShadowGLMapRasterTileSource settings = Shadow.extract(tiles);
		assertEquals(512, settings.tileSize);
		assertEquals(0xFF, settings.validZoomMask);
		assertEquals(3600, settings.tileRefreshTimeInterval);
		assertEquals("Tiles: example", settings.attributionText);

		view.setMapZoom(1, false);
		view.setMapCenter(SelneRex.convertGeoToInternal(new PointD(-90, 45)), false);
		view.setRasterTileSource(tiles);
		assertSame(tiles, view.getRasterTileSource());
		Host.sync(view);
		// Longitude -90, latitude 45 lies in the north-west quarter at zoom 1, tile 1/0/0, the
		// only tile asked for.
		assertEquals(List.of("1/0/0"), tiles.asked);
		assertEquals(SelneRex.GLMapTileState.Loaded, view.getCenterTileState());
		view.reloadTiles();
		view.setMapCenter(SelneRex.convertGeoToInternal(new PointD(90, 45)), false);
		Host.sync(view);
		// Longitude 90 gives tile 1/1/0, an odd column without a URL, so the centre tile is
		// NoData; reloadTiles counted one reload.
		assertEquals(List.of("1/0/0", "1/1/0"), tiles.asked);
		assertEquals(SelneRex.GLMapTileState.NoData, view.getCenterTileState());
		assertEquals(1, Host.renderer(view).tileReloads);

		File blocker = new File(view.getContext().getCacheDir(), "file");
		blocker.createNewFile();
		// A plain file in place of the cache folder's parent makes the constructor fail.
		assertThrows(OutOfMemoryError.class, () -> new Tiles(blocker.getPath() + "/tiles"));
	}
}
