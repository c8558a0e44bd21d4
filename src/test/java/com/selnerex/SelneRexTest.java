/*
 * Robolectric tests that drive the SelneRex map view through its public calls and through made-up
 * touch events, then read the results back from the view, from Host helpers and from the renderer
 * that Host.renderer returns. Before each test, ShadowGLMapManager's static state is cleared and
 * Host.mapView builds a new view. After each test, the surface is taken down. Tests call Host.sync
 * between changing the view and checking what its rendering side produced. The touch helper stamps
 * every event relative to the downTime field, which a test moves forward by 1000 ms to start a
 * separate gesture.
 */
package com.selnerex;

import static com.selnerex.Host.assertPoint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelneRexTest {
	/**
	 * JUnit creates a new instance for each test method, so this field and downTime start fresh in
	 * every test.
	 */
	SelneRex view;

	@Before
	public void setUp() throws Exception {
		// ShadowGLMapManager keeps its key, maps and map IDs in static fields that outlive a test,
		// so they are cleared before the view is built; otherwise the map that
		// centerTileStateCallbackFollowsData adds would stay registered in later tests.
		ShadowGLMapManager.reset();
		view = Host.mapView();
	}

	@After
	public void tearDown() {
		// The lifecycle test expects surfaceDown to end the render thread, so calling it here
		// keeps one test's render thread from running on into the next test.
		Host.surfaceDown(view);
	}

	@Test
	public void surfaceLifecycleRunsRenderThreadAndKeepsState() {
		view.setAssetManager(view.getContext().getAssets());
		view.loadStyle("style.json");
		PointD center = SelneRex.convertGeoToInternal(new PointD(10, 50));
		view.setMapCenter(center, false);
		view.setMapZoom(7, false);
		// A one-element array lets the lambda store the thread, because a lambda may capture only
		// effectively final locals.
		Thread[] renderThread = new Thread[1];
		view.doWhenSurfaceCreated(() -> renderThread[0] = Thread.currentThread());
		Host.sync(view);
		assertTrue(renderThread[0].isAlive());
		assertTrue(Host.renderer(view).style.contains("\"water\""));
		// A style asset that cannot be opened must leave the previously loaded style in place.
		view.loadStyle("missing.json");
		Host.sync(view);
		assertTrue(Host.renderer(view).style.contains("\"water\""));
		view.loadStyle("style.json");

		Host.surfaceDown(view);
		assertFalse(renderThread[0].isAlive());
		assertNull(Host.renderer(view));
		// With no surface the zoom reads as NaN; the zoom of 7, the center and the style must all
		// come back after surfaceUp.
		assertTrue(Double.isNaN(view.getMapZoom()));
		Host.surfaceUp(view);
		assertEquals(7, view.getMapZoom(), 0);
		assertPoint(center, view.getMapCenter(new PointD()));
		assertTrue(Host.renderer(view).style.contains("\"water\""));
	}

	@Test
	public void moveAndZoomFromCode() {
		// The callback count is read only after the first sync, so the later comparison shows that
		// the zoom changes themselves fired mapDidMove.
		AtomicInteger moves = new AtomicInteger();
		view.setMapDidMoveCallback(moves::incrementAndGet);
		PointD center = SelneRex.convertGeoToInternal(new PointD(-3.7, 40.4));
		view.setMapCenter(center, true);
		view.setMapZoom(4, true);
		Host.sync(view);
		assertPoint(center, view.getMapCenter(new PointD()));
		assertEquals(4, view.getMapZoom(), 0);
		int movesBefore = moves.get();

		PointD tap = new PointD(40, 60);
		// Takes the internal point under display point (40, 60) at zoom 4; the tap is copied so it
		// stays intact whether or not the conversion writes into its argument.
		PointD under = view.convertDisplayToInternal(new PointD(tap));
		// Zooming by +2 about the tap gives 4 + 2 = 6, and the same internal point must stay under
		// (40, 60).
		view.changeMapZoom(2, tap, false);
		Host.sync(view);
		assertEquals(6, view.getMapZoom(), 1e-9);
		assertPoint(tap, view.convertInternalToDisplay(new PointD(under)));
		// A scale of 0.5 is one zoom step out, since log2(0.5) = -1, so the zoom goes from 6 to 5,
		// again about the tap.
		view.scaleMap(0.5, tap, false);
		Host.sync(view);
		assertEquals(5, view.getMapZoom(), 1e-9);
		assertPoint(tap, view.convertInternalToDisplay(under));
		assertTrue(moves.get() > movesBefore);

		PointD start = view.getMapCenter(new PointD());
		// The delta is measured at zoom 5, which neither following call changes; moveMap and
		// startDecelerate are each expected to shift the center by one step, giving 2 * step in
		// all.
		PointD step = view.convertDisplayDeltaToInternal(new PointD(30, -20));
		view.moveMap(new PointD(30, -20), false);
		view.startDecelerate(new PointD(30, -20));
		Host.sync(view);
		assertPoint(new PointD(start.x + 2 * step.x, start.y + 2 * step.y), view.getMapCenter(new PointD()));
	}

	List<MotionEvent> gesture = new ArrayList<>();
	long downTime = SystemClock.uptimeMillis();

	/** A touch event at the given time with one point per finger: x0, y0, x1, y1, ... */
	void touch(int action, long time, float... xy) {
		// Two values per finger; integer division drops an odd trailing value, so 5 values give 2
		// fingers.
		int count = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[count];
		PointerCoords[] coords = new PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new PointerProperties();
			// Each id equals the pointer's index, so a finger keeps its id across events as long
			// as it keeps its place in xy.
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		view.onTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void touchPansFlingsPinchesAndDoubleTaps() {
		view.setMapZoom(3, false);
		Host.sync(view);
		PointD start = view.getMapCenter(new PointD());
		double unit = view.convertDisplayDeltaToInternal(new PointD(1, 0)).x;

		touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
		// The finger goes from (100, 100) to (180, 130), a drag of (80, 30) points, and the center
		// is expected to move the opposite way by that many units.
		touch(MotionEvent.ACTION_MOVE, 300, 140, 100);
		touch(MotionEvent.ACTION_MOVE, 600, 180, 130);
		Host.sync(view);
		assertPoint(new PointD(start.x - 80 * unit, start.y - 30 * unit), view.getMapCenter(new PointD()));
		// Two fast 40-point moves 10 ms apart, then a release. The drag up to x 220 covers 120
		// points, so the check for more than 130 needs further movement from the release at x 260
		// or from a fling.
		touch(MotionEvent.ACTION_MOVE, 610, 220, 130);
		touch(MotionEvent.ACTION_UP, 620, 260, 130);
		Host.sync(view);
		assertTrue(view.getMapCenter(new PointD()).x < start.x - 130 * unit);

		downTime += 1000;
		touch(MotionEvent.ACTION_DOWN, 0, 100, 200);
		// ACTION_POINTER_DOWN with index 1 packed in by the shift: the second finger lands at
		// (200, 200).
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 200, 200, 200);
		for (int i = 1; i <= 10; i++) {
			// Each step moves the fingers 5 points further apart on either side, so their distance
			// grows from 100 to 200 points over 10 steps; the test only asks that the zoom rise
			// above 3.1.
			touch(MotionEvent.ACTION_MOVE, 10 + 20 * i, 100 - 5 * i, 200, 200 + 5 * i, 200);
		}
		Host.sync(view);
		assertTrue(view.getMapZoom() > 3.1);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 50, 200, 250, 200);
		touch(MotionEvent.ACTION_UP, 310, 50, 200);

		double zoom = view.getMapZoom();
		PointD tap = new PointD(120, 300);
		PointD under = view.convertDisplayToInternal(new PointD(tap));
		downTime += 1000;
		// Two taps at (120, 300), the second pressed 120 ms after the first, must zoom in by
		// exactly one step about the tap point.
		touch(MotionEvent.ACTION_DOWN, 0, 120, 300);
		touch(MotionEvent.ACTION_UP, 50, 120, 300);
		touch(MotionEvent.ACTION_DOWN, 120, 120, 300);
		touch(MotionEvent.ACTION_UP, 150, 120, 300);
		Host.sync(view);
		assertEquals(zoom + 1, view.getMapZoom(), 1e-9);
		assertPoint(tap, view.convertInternalToDisplay(under));
	}

	@Test
	public void coordinatesConvertBetweenGeoInternalAndDisplay() {
		// x holds longitude and y holds latitude; the point must survive the round trip through
		// internal coordinates.
		PointD geo = new PointD(24.94, 60.17);
		PointD internal = SelneRex.convertGeoToInternal(geo);
		assertPoint(geo, SelneRex.convertInternalToGeo(internal));
		PointD east = SelneRex.convertGeoToInternal(new PointD(25, 60.17));
		PointD north = SelneRex.convertGeoToInternal(new PointD(24.94, 61));
		// Internal x grows eastwards and internal y grows southwards, so a point further north
		// gets a smaller y.
		assertTrue(east.x > internal.x);
		assertTrue(north.y < internal.y);

		view.setMapCenter(internal, false);
		view.setMapZoom(10, false);
		Host.sync(view);
		// (160, 235) is the middle of the 320 by 470 frame that the capture test reads, so it must
		// map onto the center just set.
		assertPoint(internal, view.convertDisplayToInternal(new PointD(160, 235)));
		PointD delta = view.convertDisplayDeltaToInternal(new PointD(10, 20));
		assertPoint(new PointD(internal.x + delta.x, internal.y + delta.y), view.convertDisplayToInternal(new PointD(170, 255)));
		assertPoint(new PointD(170, 255), view.convertInternalToDisplay(new PointD(internal.x + delta.x, internal.y + delta.y)));
		view.setMapZoom(11, false);
		Host.sync(view);
		// One more zoom step halves the internal distance covered by the same display delta.
		assertPoint(new PointD(delta.x / 2, delta.y / 2), view.convertDisplayDeltaToInternal(new PointD(10, 20)));
	}

	@Test
	public void scaleRulerAndAttributionReachRenderer() {
		view.setScaleRulerVisible(false);
		view.setScaleRulerStyle(SelneRex.GLUnits.Miles, SelneRex.GLAlignment.Right, new PointD(10, 20), 120);
		view.setAttributionPosition(SelneRex.GLMapAttibutionPosition.BottomLeft);
		// The second pass checks the renderer created by surfaceDown and surfaceUp, so the view
		// must hand these settings, made once, to each new renderer.
		for (int surface = 0; surface < 2; surface++) {
			Host.sync(view);
			ShadowSelneRex.Renderer renderer = Host.renderer(view);
			assertFalse(renderer.scaleRulerVisible);
			assertEquals(SelneRex.GLUnits.Miles.ordinal(), renderer.scaleRulerUnits);
			assertEquals(SelneRex.GLAlignment.Right.ordinal(), renderer.scaleRulerAlignment);
			assertPoint(new PointD(10, 20), renderer.scaleRulerPosition);
			assertEquals(120, renderer.scaleRulerWidth, 0);
			assertEquals(SelneRex.GLMapAttibutionPosition.BottomLeft.ordinal(), renderer.attributionPosition);
			Host.surfaceDown(view);
			Host.surfaceUp(view);
		}
	}

	@Test
	public void captureGivesFrameAlsoWhenAskedBeforeSurface() throws Exception {
		Host.surfaceDown(view);
		List<Bitmap> bitmaps = new ArrayList<>();
		int[] raw = new int[3];
		view.captureFrameWhenFinish(bitmaps::add);
		view.captureFrameWhenFinish((int[] rgba, int width, int height) -> {
			raw[0] = rgba.length;
			raw[1] = width;
			raw[2] = height;
		});
		Host.surfaceUp(view);
		assertEquals(320, bitmaps.get(0).getWidth());
		assertEquals(470, bitmaps.get(0).getHeight());
		assertEquals(bitmaps.get(0).getPixel(0, 0), bitmaps.get(0).getPixel(319, 469));
		// One int per pixel: 320 * 470 = 150400.
		assertEquals(320 * 470, raw[0]);
		assertEquals(320, raw[1]);
		assertEquals(470, raw[2]);
	}

	@Test
	public void centerTileStateCallbackFollowsData() {
		assertEquals(SelneRex.GLMapTileState.NoData, view.getCenterTileState());
		List<SelneRex.GLMapTileState> states = new ArrayList<>();
		view.setCenterTileStateChangedCallback(() -> states.add(view.getCenterTileState()));
		GLMapManager.AddMap(1, "/maps/1.vm");
		Host.sync(view);
		// A one-element list means the callback fired exactly once after the map was added, and it
		// read Loaded.
		assertEquals(List.of(SelneRex.GLMapTileState.Loaded), states);
	}

	@Test
	public void crashHooksThrow() {
		assertThrows(Error.class, SelneRex::crashNDK);
		assertThrows(Error.class, SelneRex::crashNDK2);
	}
}
