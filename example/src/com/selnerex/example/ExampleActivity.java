/*
 * Sets up the offline-map manager with a key and a printer for cache progress, then builds a map
 * view that fills the Activity, loads a style and an asset marker, centres on Reykjavik at zoom 6
 * and asks for a frame once drawing finishes. When the map list has loaded, downloadMap finds map
 * MAP_ID among the child maps and starts its download task. The capture and download callbacks set
 * the volatile captured and downloaded flags, which ExampleRunner polls from its own loop to know
 * when both have happened.
 */
package com.selnerex.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.selnerex.GLMapDownloadTask;
import com.selnerex.GLMapInfo;
import com.selnerex.GLMapManager;
import com.selnerex.PointD;
import com.selnerex.SelneRex;

import java.io.IOException;

/**
 * A caller of selnerex as an app uses it: the offline-map manager (map list, a download) and a map
 * view filling the Activity, with a style, a marker and a captured frame.
 */
public class ExampleActivity extends Activity {
	static final String API_KEY = "demo";
	static final long MAP_ID = 1;

	SelneRex mapView;
	/**
	 * Volatile because the flags are written inside callbacks and read by a polling loop outside
	 * them.
	 */
	volatile boolean downloaded, captured;

	static void print(String format, Object... args) {
		System.out.println("example: " + String.format(format, args));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GLMapManager.initialize(this, API_KEY, progress -> print("caches %.0f%%", progress * 100));

		try {
			mapView = new SelneRex(this, null);
		} catch (IOException e) {
			// The constructor can throw IOException, which onCreate cannot declare, so it is
			// rethrown unchecked and the Activity fails to start.
			throw new IllegalStateException(e);
		}
		setContentView(mapView);
		mapView.setAssetManager(getAssets());
		mapView.loadStyle("style.json");
		// The view takes internal coordinates, so the geo point (longitude -21.94, latitude 64.15)
		// is converted once and used for both the centre and the marker.
		PointD reykjavik = SelneRex.convertGeoToInternal(new PointD(-21.94, 64.15));
		mapView.setMapCenter(reykjavik, false);
		mapView.setMapZoom(6, false);
		Bitmap marker = mapView.imageManager.open("marker.svgpb", 1, -1);
		print("marker %dx%d", marker.getWidth(), marker.getHeight());
		mapView.displayImage(marker).setPosition(reykjavik);
		mapView.captureFrameWhenFinish(frame -> {
			print("captured frame %dx%d, zoom %.1f", frame.getWidth(), frame.getHeight(), mapView.getMapZoom());
			captured = true;
		});

		GLMapManager.updateMapList(this::downloadMap);
	}

	private void downloadMap() {
		GLMapInfo map = null;
		for (GLMapInfo info : GLMapManager.getChildMaps()) {
			print("map %d %s: %s", info.getMapID(), info.getName(), info.getState());
			if (info.getMapID() == MAP_ID) {
				map = info;
			}
		}
		// A final copy is needed because the listener lambda captures it, while map is reassigned
		// inside the loop.
		final GLMapInfo info = map;
		GLMapDownloadTask task = GLMapManager.createDownloadTask(info);
		task.addListener((obj, field, value) -> {
			print("download %s: %s = %s", info.getName(), field, value);
			// Value is boxed, so equals(1) matches an Integer 1; the task reports finished=0 first
			// and finished=1 when it ends.
			if (field.equals("finished") && value.equals(1)) {
				print("map %d %s: %s", info.getMapID(), info.getName(), info.getState());
				downloaded = true;
			}
		});
		task.start();
	}
}
