/*
 * Static registry that owns the map catalog, the map files found on disk, the timestamps of
 * downloaded maps and the running download tasks, and connects them to the native library loaded
 * when the class initializes. initialize must run first: it stores the activity and key, sets the
 * language, updates caches, scans the read paths for map and state files, and then restores the
 * saved catalog. updateMapList fetches a new catalog and, on success, replaces it, passes every
 * map ID to native code and saves the state. createDownloadTask keeps one task per map ID, and the
 * task's completion hook updates the file, timestamp and state registries.
 */
package com.selnerex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
@SuppressWarnings("unused")
public class GLMapManager {
	private static final String TAG = GLMapManager.class.getSimpleName();
	private static final long serialVersionUID = 4254133201076816728L;

	/**
	 * -1 means no catalog has been loaded; the value is sent with each catalog request.
	 */
	private static long mapsTimestamp = -1;
	private static JSONArray mapsData = null;
	/**
	 * Each add and remove is synchronized, because completion hooks may remove tasks while other
	 * code reads the list.
	 */
	private static List<GLMapDownloadTask> mapDownloadTasks = Collections.synchronizedList(new ArrayList<GLMapDownloadTask>());
	private static GLMapInfo[] mMaps;

	/**
	 * Map ID to the absolute path of its .vm database; mapStateFiles maps each ID to its .vm.state
	 * resume file.
	 */
	private static HashMap<Long, String> mapFiles;
	private static HashMap<Long, String> mapStateFiles;
	/**
	 * Server timestamp recorded at download time for each map; it is saved in the state file and
	 * compared in GLMapInfo.updateState.
	 */
	private static HashMap<Long, Long> mapTimestamps;
	static {
		// The library is loaded once, when the class initializes, before any native method can
		// run.
		loadLibs();
	}
	private static String mApiKey;
	private static Activity mContext;
	private static String cachesDir = null;

	public static boolean initialize(final Activity context, String apiKey, ProgressCallback callback) {
		boolean rv = true;
		// Calling again with the same key does nothing and returns true; a different key runs the
		// whole setup again.
		if (mApiKey == null || !mApiKey.equals(apiKey)) {
			mContext = context;
			GLMapManager.mApiKey = apiKey;
			SetApiKey(apiKey);
			updateLocale(context.getResources().getConfiguration().locale);
			// A directory set earlier through setCachesDir takes precedence over the write path.
			if (cachesDir == null) {
				cachesDir = GLMapManager.getMapsWritePath();
			}
			rv = UpdateCaches(mContext.getAssets(), cachesDir, callback);
			findMapFiles();
			// Must follow findMapFiles, because restoring builds GLMapInfo objects whose
			// constructors read mapFiles, mapStateFiles and the timestamps restored just before
			// them.
			restoreState();
		}
		return rv;
	}

	static String[] langs;

	public static HashSet<String> validLanguages = new HashSet<String>() {{
		add("en");
		add("de");
		add("es");
		add("fr");
		add("it");
		add("ja");
		add("nl");
		add("ru");
		add("zh");
		add("uk");
		add("be");
	}};

	/**
	 * For example, a German locale gives langs {"de"}, while a Portuguese or empty language code
	 * gives {"native"}.
	 */
	public static void updateLocale(Locale locale) {
		langs = new String[1];
		String code = locale.getLanguage();
		if (code != null && code.length() > 0 && validLanguages.contains(code)) {
			langs[0] = code;
		} else {
			langs[0] = "native";
		}
	}

	public static void setLangs(String[] val) {
		langs = val;
	}

	public static void setCachesDir(String val) {
		cachesDir = val;
	}

	/**
	 * Both registries are rebuilt from scratch. Because the internal files directory is scanned
	 * last, its path replaces an external path for the same map ID in mapFiles, although AddMap
	 * receives both.
	 */
	private static void findMapFiles() {
		mapFiles = new HashMap<Long, String>();
		mapStateFiles = new HashMap<Long, String>();
		for (final String dirPath : getMapsReadPaths()) {
			File dir = new File(dirPath);
			File[] fileList = dir.listFiles();
			if (fileList == null)
				continue;
			for (File file : fileList) {
				String path = file.getAbsolutePath();
				if (path.endsWith(".vm")) {
					String name = file.getName();
					// The map ID is the text before the first dot, so 42.vm gives 42; a name such
					// as abc.vm fails to parse and is skipped.
					String mapIDString = name.substring(0, name.indexOf('.'));
					try {
						long mapID = Long.parseLong(mapIDString);
						mapFiles.put(mapID, path);
						AddMap(mapID, path);
					} catch (NumberFormatException e) {
					}
				} else if (file.getAbsolutePath().endsWith(".vm.state")) {
					String name = file.getName();
					String mapId = name.substring(0, name.indexOf('.'));
					mapStateFiles.put(Long.parseLong(mapId), file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Clears the file and resume registries but leaves the recorded timestamp in place.
	 */
	public static void RemoveMap(long mapID) {
		mapFiles.remove(mapID);
		mapStateFiles.remove(mapID);
		_RemoveMap(mapID);
	}

	static String dbPathForMapID(long mapID) {
		return mapFiles.get(mapID);
	}

	static String statePathForMapID(long mapID) {
		return mapStateFiles.get(mapID);
	}

	static long timestampForMapID(long mapID) {
		Long val = mapTimestamps.get(mapID);
		if (val != null) {
			return val;
		}
		// A map with no recorded timestamp reads as 0, so any nonzero server timestamp makes it
		// NEED_UPDATE.
		return 0;
	}

	/**
	 * Walks nested collections recursively and adds the collection IDs as well as the leaf IDs.
	 */
	static void fillMapIDs(TreeSet<Long> mapIDs, GLMapInfo collection) {
		for (GLMapInfo info : collection.getMaps()) {
			if (info.isCollection()) {
				fillMapIDs(mapIDs, info);
			}
			mapIDs.add(info.getMapID());
		}
	}

	/**
	 * The TreeSet sorts the IDs in ascending order and removes duplicates before the array is
	 * passed to native code; mMaps must be non-null here.
	 */
	private static void updateMapIDs() {
		TreeSet<Long> mapIDs = new TreeSet<Long>();
		for (GLMapInfo info : mMaps) {
			if (info.isCollection()) {
				fillMapIDs(mapIDs, info);
			}
			mapIDs.add(info.getMapID());
		}
		long[] mapIDsArray = new long[mapIDs.size()];
		int i = 0;
		for (long val : mapIDs) {
			mapIDsArray[i] = val;
			i++;
		}
		SetMapIDs(mapIDsArray);
	}

	/**
	 * Writes to state.tmp first and then renames it over the old file, so a write that fails
	 * partway leaves the previous state in place. The field order is the version number, the
	 * catalog timestamp, the timestamps map and the catalog JSON, and restoreState reads them back
	 * in that same order; mapsData must be non-null.
	 */
	private static void saveState() {
		try {
			File stateFile = getStateFile();
			Log.v(TAG, "Save state to: " + stateFile.getAbsolutePath());
			File stateTmpFile = getTmpStateFile();
			stateTmpFile.delete();
			try (FileOutputStream fos = new FileOutputStream(stateTmpFile.getAbsolutePath());
					ObjectOutputStream oos = new ObjectOutputStream(fos)) {
				oos.writeLong(serialVersionUID);
				oos.writeLong(mapsTimestamp);
				oos.writeObject(mapTimestamps);
				oos.writeObject(mapsData.toString());
				oos.flush();
			}
			mContext.getFilesDir().mkdirs();
			stateFile.delete();
			stateTmpFile.renameTo(stateFile);
		} catch (IOException e) {
			Log.e(TAG, "Save state error: " + e.getLocalizedMessage());
		}
	}

	@SuppressWarnings("unchecked")
	private static void restoreState() {
		boolean success = true;
		try {
			File stateFile = getStateFile();
			Log.v(TAG, "Restore state from file: " + stateFile.getAbsolutePath());
			try (FileInputStream fis = new FileInputStream(stateFile);
					ObjectInputStream ois = new ObjectInputStream(fis)) {
				long uid = ois.readLong();
				// A file written with a different leading number is discarded rather than parsed.
				if (uid == serialVersionUID) {
					mapsTimestamp = ois.readLong();
					mapTimestamps = (HashMap<Long, Long>) ois.readObject();
					setMapsData(new JSONArray((String)ois.readObject()));
				} else {
					success = false;
				}
			}
		} catch (Exception e) {
			success = false;
			Log.w(TAG, "Restore state error: " + e.getMessage());
		}
		// Any failure resets to the no-catalog state with an empty timestamps map, so later puts
		// into that map still work.
		if (!success) {
			mapsTimestamp = -1;
			mapsData = null;
			mMaps = null;
			mapTimestamps = new HashMap<Long, Long>();
		}
	}

	/**
	 * All entries are built before any field is assigned, so a JSON error leaves the previous
	 * catalog intact.
	 */
	private static void setMapsData(JSONArray mapsData) throws JSONException {
		GLMapInfo[] newMaps = new GLMapInfo[mapsData.length()];
		for (int i = 0; i < mapsData.length(); i++) {
			JSONObject obj = mapsData.getJSONObject(i);
			newMaps[i] = new GLMapInfo(obj);
		}
		GLMapManager.mapsData = mapsData;
		GLMapManager.mMaps = newMaps;
		updateMapIDs();
	}

	/**
	 * The result is handled on the UI thread. The catalog is replaced only when a result arrives
	 * and parses, while complete runs in every case.
	 */
	public static void updateMapList(final Runnable complete) {
		String url = String.format("https://cdn.maps.example/map/%s/maps2.json", mApiKey);
		final GLTextDownloadTask task = new GLTextDownloadTask(url, mapsTimestamp);
		task.onComplete = new Runnable() {
			public void run() {
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						if (task.result != null) {
							try {
								JSONArray mapsData = new JSONArray(task.result);
								// The new timestamp is stored before saveState so that both the
								// saved file and the next request carry it.
								mapsTimestamp = task.getTimestamp();
								setMapsData(mapsData);
								saveState();
							} catch (JSONException e) {
								Log.e(TAG, e.getMessage());
							}
						}
						if (complete != null) {
							complete.run();
						}
					}});
			}
		};
		task.start();
	}
	
	/**
	 * Returns one or two paths: the external files directory first when storage is mounted, even
	 * read-only, and the internal files directory always last.
	 */
	static String[] getMapsReadPaths() {
		String[] rv;
		int count = 0;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			File extMapsDir = mContext.getExternalFilesDir(null);
			if (extMapsDir != null) {
				rv = new String[2];
				rv[count] = extMapsDir.getAbsolutePath();
				count += 1;
			} else {
				rv = new String[1];
			}
		} else {
			rv = new String[1];
		}
		rv[count] = mContext.getFilesDir().getAbsolutePath();
		return rv;
	}

	/**
	 * Only read-write mounted external storage counts as writable; otherwise the internal files
	 * directory is used.
	 */
	static String getMapsWritePath() {
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File extMapsDir = mContext.getExternalFilesDir(null);
			if (extMapsDir != null) {
				return extMapsDir.getAbsolutePath();
			}
		}
		return mContext.getFilesDir().getAbsolutePath();
	}

	/**
	 * Returns the existing task for the same map ID. A new task is registered but not started, so
	 * the caller must call start.
	 */
	public static GLMapDownloadTask createDownloadTask(final GLMapInfo info) {
		GLMapDownloadTask task = getDownloadTask(info);
		if (task == null) {
			final GLMapDownloadTask ftask = new GLMapDownloadTask(info, getMapsWritePath(), mContext);
			task = ftask;
			// The task is removed before info.updateState so that the state no longer reads
			// IN_PROGRESS. A successful, uncancelled download registers the database and its
			// timestamp; any other outcome unregisters both.
			task.onComplete = new Runnable() {
				public void run() {
					long mapID = info.getMapID();
					File mapDbFile = new File(info.getDBPath(getMapsWritePath()));
					if (!ftask.cancelled && mapDbFile.exists()) {
						AddMap(mapID, mapDbFile.getAbsolutePath());
						mapFiles.put(mapID, mapDbFile.getAbsolutePath());
						mapTimestamps.put(mapID, info.getServerTimestamp());
					} else {
						mapFiles.remove(mapID);
						mapTimestamps.remove(mapID);
					}
					mapDownloadTasks.remove(ftask);
					// A resume file left behind by an interrupted download makes the map read as
					// NEED_RESUME.
					File stateFile = new File(info.getStatePath(getMapsWritePath()));
					if (stateFile.exists()) {
						mapStateFiles.put(mapID, stateFile.getAbsolutePath());
					} else {
						mapStateFiles.remove(mapID);
					}
					info.updateState();
					saveState();
				}};
			mapDownloadTasks.add(task);
			// The task is added first so that updateState reports IN_PROGRESS.
			info.updateState();
		}
		return task;
	}
	
	/**
	 * Returns the live shared list, not a copy.
	 */
	public static List<GLMapDownloadTask> getMapDownloadTasks() {
		return mapDownloadTasks;
	}

	/**
	 * Tasks are matched by map ID, so different GLMapInfo objects for the same map share one task.
	 */
	public static GLMapDownloadTask getDownloadTask(GLMapInfo mapInfo) {
		for (GLMapDownloadTask task : mapDownloadTasks) {
			if (task.info.getMapID() == mapInfo.getMapID()) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Adds only entries that have no "maps" array. Collections are expanded recursively and never
	 * added themselves, and an empty "maps" array contributes nothing.
	 */
	private static void fillMaps(ArrayList<GLMapInfo> arr, GLMapInfo[] maps) {
		for (GLMapInfo mapInfo : maps) {
			if (mapInfo.getMaps() == null) {
				arr.add(mapInfo);
			} else {
				fillMaps(arr, mapInfo.getMaps());
			}
		}
	}

	/**
	 * Returns null until a catalog has been loaded or restored.
	 */
	public static GLMapInfo[] getChildMaps() {
		if (mMaps == null) {
			return null;
		}
		ArrayList<GLMapInfo> arr = new ArrayList<GLMapInfo>();
		fillMaps(arr, mMaps);
		GLMapInfo rv[] = new GLMapInfo[arr.size()];
		return arr.toArray(rv);
	}
	public static GLMapInfo[] getMaps() {
		if (mMaps == null) {
			return null;
		}
		GLMapInfo rv[] = new GLMapInfo[mMaps.length];
		System.arraycopy(mMaps, 0, rv, 0, mMaps.length);
		return rv;
	}

	public static String getApiKey() {
		return mApiKey;
	}

	private Activity getContext() {
		return mContext;
	}

	private static File getStateFile() {
		// The state file always lives in the internal files directory, wherever the maps
		// themselves are stored.
		return new File(String.format("%s/state", mContext.getFilesDir().getAbsolutePath()));
	}

	private static File getTmpStateFile() {
		return new File(String.format("%s/state.tmp", mContext.getFilesDir().getAbsolutePath()));
	}

	private static native boolean UpdateCaches(AssetManager assets, String path, ProgressCallback delegate);
	private static native void _RemoveMap(long mapID);
	private static native void SetApiKey(String key);

	public static native boolean AddCustomMap(AssetManager assets, String path, ProgressCallback delegate);
	public static native void SetMapIDs(long[] mapIDs);
	public static native void AddMap(long mapID, String path);
	public static native GLMapInfo FindNearestMap(GLMapInfo[] mapInfos, PointD position);
	public static native double DistanceToMap(GLMapInfo mapInfo, PointD position);
	public static native void SortMaps(GLMapInfo[] mapInfos, PointD position);
	public static native void SetAllowedTileDownload(boolean value);

	public static void loadLibs() {
		System.loadLibrary("selnerex"); 
	}
};
