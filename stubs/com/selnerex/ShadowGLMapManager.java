// Stand-in for libselnerex, the native map engine, which this repository does not hold: the map
// manager's registry (API key, caches, maps, map IDs, tile download switch) and its distance
// rules, as a Robolectric shadow of GLMapManager's natives.
package com.selnerex;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLMapManager.class)
public class ShadowGLMapManager {
	static volatile String apiKey;
	static final Map<Long, String> maps = new ConcurrentHashMap<>();
	static final List<String> customMaps = new CopyOnWriteArrayList<>();
	static volatile long[] mapIDs = new long[0];
	static volatile boolean allowedTileDownload;

	/** The engine's state lives as long as the process; a test that wants a new engine calls this. */
	public static void reset() {
		apiKey = null;
		maps.clear();
		customMaps.clear();
		mapIDs = new long[0];
		allowedTileDownload = false;
	}

	static boolean holdsMaps() {
		return !maps.isEmpty() || !customMaps.isEmpty();
	}

	@Implementation
	public static void loadLibs() {
	}

	@Implementation
	protected static void SetApiKey(String key) {
		apiKey = key;
	}

	@Implementation
	protected static boolean UpdateCaches(AssetManager assets, String path, ProgressCallback delegate) {
		File dir = new File(path);
		dir.mkdirs();
		report(delegate, 0.5);
		report(delegate, 1.0);
		return dir.isDirectory();
	}

	@Implementation
	protected static boolean AddCustomMap(AssetManager assets, String path, ProgressCallback delegate) {
		byte[] buffer = new byte[4096];
		try (InputStream in = assets.open(path)) {
			while (in.read(buffer) > 0) {
				report(delegate, 0.5);
			}
		} catch (IOException e) {
			return false;
		}
		report(delegate, 1.0);
		customMaps.add(path);
		return true;
	}

	private static void report(ProgressCallback delegate, double progress) {
		if (delegate != null) {
			delegate.onProgress(progress);
		}
	}

	@Implementation
	protected static void AddMap(long mapID, String path) {
		maps.put(mapID, path);
	}

	@Implementation
	protected static void _RemoveMap(long mapID) {
		maps.remove(mapID);
	}

	@Implementation
	protected static void SetMapIDs(long[] ids) {
		mapIDs = ids.clone();
	}

	@Implementation
	protected static void SetAllowedTileDownload(boolean value) {
		allowedTileDownload = value;
	}

	@Implementation
	protected static double DistanceToMap(GLMapInfo mapInfo, PointD position) {
		double distance = Math.hypot(mapInfo.getX() - position.x, mapInfo.getY() - position.y);
		return Double.isNaN(distance) ? Double.POSITIVE_INFINITY : distance;
	}

	@Implementation
	protected static GLMapInfo FindNearestMap(GLMapInfo[] mapInfos, PointD position) {
		GLMapInfo[] sorted = mapInfos.clone();
		SortMaps(sorted, position);
		return sorted.length == 0 ? null : sorted[0];
	}

	@Implementation
	protected static void SortMaps(GLMapInfo[] mapInfos, PointD position) {
		Arrays.sort(mapInfos, Comparator.comparingDouble((GLMapInfo info) -> DistanceToMap(info, position)));
	}
}
