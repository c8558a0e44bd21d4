/*
 * Describes one downloadable map, or a collection of maps, backed by a JSON object from the map
 * catalog, and derives its download state from GLMapManager's registries. Each getter reads one
 * JSON field and falls back to a default (0, an empty string, NaN or "No name") when the field is
 * missing or has the wrong type. Serialization stores only the JSON text and recomputes the state
 * on read, so the state reflects the manager at that moment. deleteFiles removes the map's files
 * from every read path, then unregisters the map and refreshes its state.
 */
package com.selnerex;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class GLMapInfo implements Serializable {
	private static final long serialVersionUID = -5467648568218747544L;

	private JSONObject data;

	/**
	 * Cached result that only updateState changes, so updateState must be called again after the
	 * manager's registries change.
	 */
	private State state;

	public static enum State {
		REMOVED,
		NOT_DOWNLOADED,
		DOWNLOADED,
		NEED_UPDATE,
		NEED_RESUME,
		IN_PROGRESS
	}

	GLMapInfo(JSONObject data) {
		this.data = data;
		updateState();
	}

	private void writeObject(ObjectOutputStream out)
			throws IOException {
		// Only the JSON text is written; the state and the child-map cache are rebuilt after
		// reading.
		out.writeObject(data.toString());
	}
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		try {
			data = new JSONObject((String)in.readObject());
			updateState();
		} catch (JSONException e) {
			// readObject cannot throw JSONException, so malformed JSON is reported as
			// ClassNotFoundException.
			throw new ClassNotFoundException(e.getMessage());
		}
	}

	/**
	 * Checks run in priority order: a running task, then a leftover resume file, then a registered
	 * database whose stored timestamp is compared with the server's, otherwise not downloaded. For
	 * example, stored timestamp 100 against server timestamp 120 gives NEED_UPDATE, and a missing
	 * stored timestamp counts as 0.
	 */
	void updateState() {
		long mapID = getMapID();
		if (GLMapManager.getDownloadTask(this) != null) {
			state = State.IN_PROGRESS;
		} else if (GLMapManager.statePathForMapID(mapID) != null) {
			state = State.NEED_RESUME;
		} else if (GLMapManager.dbPathForMapID(mapID) != null) {
			if (GLMapManager.timestampForMapID(mapID) != getServerTimestamp()) {
				state = State.NEED_UPDATE;
			} else {
				state = State.DOWNLOADED;				
			}
		} else {
			state = State.NOT_DOWNLOADED;
		}
	}

	public State getState() {
		return state;
	}
	
	public boolean isCollection() {
		try {
			JSONArray maps = data.getJSONArray("maps");
			return maps.length() > 0;
		} catch (JSONException e) {
			return false;
		}
	}
	
	public String getName() {
		try {
			JSONObject names = data.getJSONObject("name");
			try {
				// Tries the first entry of GLMapManager.langs, then English, then "No name"; langs
				// must already be set through updateLocale or setLangs, because a null array
				// raises an exception that these catches do not handle.
				return names.getString(GLMapManager.langs[0]);
			} catch (JSONException e) { }
			try {
				return names.getString("en");
			} catch (JSONException e) { }
			return "No name";
		} catch (JSONException e) {
			return "No name";
		}
	}

	public long getMapID() {
		try {
			return data.getLong("id");
		} catch (JSONException e) {
			return 0;
		}
	}

	String getURL() {
		try {
			return data.getString("url");
		} catch (JSONException e) {
			return "";
		}
	}

	long getServerTimestamp() {
		try {
			return data.getLong("ts");
		} catch (JSONException e) {
			return 0;
		}
	}

	public double getX() {
		try {
			return data.getDouble("x");
		} catch (JSONException e) {
			return Double.NaN;
		}
	}

	public double getY() {
		try {
			return data.getDouble("y");
		} catch (JSONException e) {
			return Double.NaN;
		}
	}
	
	public long getSize() {
		try {
			return data.getLong("size");
		} catch (JSONException e) {
			return 0;
		}
	}

	String getDBPath(String mapsPath) {
		// For example, maps path /x and map ID 42 give /x/42.vm; getStatePath gives /x/42.vm.state
		// for the same input.
		return String.format(Locale.getDefault(), "%s/%d.vm", mapsPath, getMapID());
	}

	String getStatePath(String mapsPath) {
		return String.format(Locale.getDefault(), "%s/%d.vm.state", mapsPath, getMapID());
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be removed; a path that does
	 * not exist returns false because delete fails.
	 */
	static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				boolean success = deleteDir(new File(dir, child));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	public void deleteFiles() {
		long mapID = getMapID();
		for (String mapsPath : GLMapManager.getMapsReadPaths()) {
			File file = new File(String.format(Locale.getDefault(), "%s/%d.vm", mapsPath, mapID));
			file.delete();
			file = new File(String.format(Locale.getDefault(), "%s/%d.vm.state", mapsPath, mapID));
			file.delete();
			file = new File(String.format(Locale.getDefault(), "%s/%d.vm.tmp", mapsPath, mapID));
			file.delete();
			// Unlike the three files above, the .tmp.tmp path is removed recursively, so it can be
			// a directory.
			file = new File(String.format(Locale.getDefault(), "%s/%d.tmp.tmp", mapsPath, mapID));
			deleteDir(file);
		}
		GLMapManager.RemoveMap(mapID);
		updateState();
	}
	
	/**
	 * Lazily built child list; it is cached once built and reused on later calls.
	 */
	private GLMapInfo[] maps;

	public GLMapInfo[] getMaps() {
		if (maps == null) {
			try {
				JSONArray mapsData = data.getJSONArray("maps");
				maps = new GLMapInfo[mapsData.length()];
				for (int i = 0; i < mapsData.length(); i++) {
					JSONObject obj = mapsData.getJSONObject(i);
					maps[i] = new GLMapInfo(obj);

				}
			} catch (JSONException e) {
				// Without a "maps" array nothing is cached, so every later call parses again and
				// returns null; a partly built array is discarded.
				maps = null;
				return maps;
			}
		}
		// Callers receive a fresh array so they cannot replace the cached entries, although the
		// GLMapInfo objects inside are shared.
		GLMapInfo rv[] = new GLMapInfo[maps.length];
		System.arraycopy(maps, 0, rv, 0, maps.length);
		return rv;
	}
}
