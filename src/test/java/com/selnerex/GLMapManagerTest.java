/*
 * Tests the offline-map manager under Robolectric against a map server named by the selnerex.cdn
 * system property, reading what the engine was told through ShadowGLMapManager. Each test starts
 * from a reset shadow and a new Activity, usually calls initialize and updateMapList, then works
 * on maps looked up by id. The download and listen helpers wait through Host.await, which runs the
 * main looper, because task events arrive on the main thread. Tests that point the property at
 * another place, or at a temporary folder made by serveList, depend on restoreCdn to put the first
 * value back after each test.
 */
package com.selnerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GLMapManagerTest {
	/**
	 * Read once at class load, before any test changes the property, so restoreCdn always returns
	 * to this value.
	 */
	static final String CDN = System.getProperty("selnerex.cdn");
	Activity activity;
	List<Double> progress = new ArrayList<>();

	@Before
	public void setUp() {
		// Resets the engine shadow before each test, since the assertions read what it recorded.
		ShadowGLMapManager.reset();
		activity = Host.activity();
	}

	@After
	public void restoreCdn() {
		// System.setProperty throws on a null value, so the test run must set selnerex.cdn.
		System.setProperty("selnerex.cdn", CDN);
	}

	/** Initializes the manager as a new start of the program does (no key held yet). */
	void initialize() {
		// Clearing the held key lets a test call initialize again as a fresh start, for example to
		// reload the saved state after updateMapList.
		ReflectionHelpers.setStaticField(GLMapManager.class, "mApiKey", null);
		assertTrue(GLMapManager.initialize(activity, "demo", progress::add));
	}

	/** Loads the map list from the map server; true once complete has run. */
	void updateMapList() {
		AtomicInteger completed = new AtomicInteger();
		// The await holds only if complete has run exactly once by the time the count is checked.
		GLMapManager.updateMapList(completed::incrementAndGet);
		Host.await(() -> completed.get() == 1);
	}

	GLMapInfo map(long id) {
		for (GLMapInfo info : GLMapManager.getChildMaps()) {
			if (info.getMapID() == id) {
				return info;
			}
		}
		throw new AssertionError("no map " + id);
	}

	/** A task's events as "name=value", heard on the main thread only. */
	static List<String> listen(GLMapDownloadTask task) {
		List<String> events = new ArrayList<>();
		task.addListener((obj, field, value) -> {
			// Each event must come from this task and on the main looper.
			assertSame(task, obj);
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			events.add(field + "=" + value);
		});
		return events;
	}

	List<String> download(GLMapInfo info) {
		GLMapDownloadTask task = GLMapManager.createDownloadTask(info);
		List<String> events = listen(task);
		task.start();
		// finished=1 arrives both on success and on failure (see failedDownloadLeavesNoFiles), so
		// waiting for it covers either outcome.
		Host.await(() -> events.contains("finished=1"));
		return events;
	}

	/** A map server in a temporary folder, holding the given map list. */
	void serveList(String json) throws Exception {
		// Builds the map/demo/maps2.json layout under a new temporary folder and points the
		// property at that folder's file URI.
		File dir = Files.createTempDirectory("cdn").toFile();
		new File(dir, "map/demo").mkdirs();
		Files.writeString(new File(dir, "map/demo/maps2.json").toPath(), json);
		System.setProperty("selnerex.cdn", dir.toURI().toString());
	}

	@Test
	public void initializeMakesCachesFindsMapsAndRestoresState() throws Exception {
		File files = activity.getFilesDir();
		// 7.vm is expected to be registered with the engine by initialize; the 8.vm.state file is
		// there for the state path check below.
		new File(files, "7.vm").createNewFile();
		new File(files, "8.vm.state").createNewFile();
		GLMapManager.setCachesDir(files + "/caches");
		initialize();
		assertTrue(new File(files, "caches").isDirectory());
		// The last progress report must be exactly 1.0, meaning cache building was reported as
		// complete.
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
		assertEquals("demo", ShadowGLMapManager.apiKey);
		assertEquals(files + "/7.vm", ShadowGLMapManager.maps.get(7L));
		assertEquals(files + "/7.vm", GLMapManager.dbPathForMapID(7));
		assertEquals(files + "/8.vm.state", GLMapManager.statePathForMapID(8));
		// No list has been loaded or saved yet, so getMaps is null.
		assertNull(GLMapManager.getMaps());

		updateMapList();
		// The second initialize restores the list from saved state: three top-level entries,
		// Iceland second.
		initialize();
		assertEquals("Iceland", GLMapManager.getMaps()[1].getName());
		assertEquals(3, GLMapManager.getMaps().length);
	}

	@Test
	public void stateOfAnotherFormatOrBrokenIsDropped() throws Exception {
		initialize();
		updateMapList();
		// A serialized long, and below a plain-text file, must both leave the list null rather
		// than make initialize fail.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(activity.getFilesDir(), "state")))) {
			out.writeLong(1);
		}
		initialize();
		assertNull(GLMapManager.getMaps());
		Files.writeString(new File(activity.getFilesDir(), "state").toPath(), "garbage");
		initialize();
		assertNull(GLMapManager.getMaps());
	}

	@Test
	public void namesFollowLanguageWithFallbacks() throws Exception {
		initialize();
		updateMapList();
		// Under German map 1 reads Island; under Portuguese it falls back to Iceland; setLangs
		// then orders de before en; a map with only an id reads No name.
		GLMapManager.updateLocale(Locale.GERMAN);
		assertEquals("Island", map(1).getName());
		assertEquals("Malta", map(2).getName());
		GLMapManager.updateLocale(new Locale("pt"));
		assertEquals("Iceland", map(1).getName());
		GLMapManager.setLangs(new String[] {"de", "en"});
		assertEquals("Benelux-Staaten", GLMapManager.getMaps()[0].getName());
		assertEquals("No name", new GLMapInfo(new org.json.JSONObject("{\"id\": 5}")).getName());
	}

	@Test
	public void mapListLoadsAndBrowses() {
		initialize();
		updateMapList();
		GLMapInfo[] maps = GLMapManager.getMaps();
		assertEquals(3, maps.length);
		assertTrue(maps[0].isCollection());
		assertFalse(maps[1].isCollection());
		// The first entry is a collection whose second child has id 102.
		assertEquals(102, maps[0].getMaps()[1].getMapID());
		assertNull(maps[1].getMaps());
		GLMapInfo iceland = map(1);
		assertEquals(300, iceland.getSize());
		assertEquals(-19.02, iceland.getX(), 0);
		assertEquals(64.96, iceland.getY(), 0);
		// getChildMaps gives four entries while the engine gets five ids, in ascending order.
		assertEquals(4, GLMapManager.getChildMaps().length);
		assertArrayEquals(new long[] {1, 2, 100, 101, 102}, ShadowGLMapManager.mapIDs);
	}

	@Test
	public void mapListStaysWhenNotNewerMissingOrBroken() throws Exception {
		initialize();
		updateMapList();
		// The first entry is kept, then three loads follow: the same list again, a folder without
		// the list, and truncated JSON; assertSame shows none replaced the loaded objects.
		GLMapInfo first = GLMapManager.getMaps()[0];
		updateMapList();
		System.setProperty("selnerex.cdn", CDN + "/missing");
		updateMapList();
		serveList("[{\"id\": 1,");
		updateMapList();
		assertSame(first, GLMapManager.getMaps()[0]);
	}

	@Test
	public void downloadReportsProgressAndInstallsMap() {
		initialize();
		updateMapList();
		GLMapInfo info = map(1);
		assertEquals(GLMapInfo.State.NOT_DOWNLOADED, info.getState());
		// createDownloadTask marks the map IN_PROGRESS at once and returns the existing task on a
		// second call instead of making another.
		GLMapDownloadTask task = GLMapManager.createDownloadTask(info);
		assertEquals(GLMapInfo.State.IN_PROGRESS, info.getState());
		assertSame(task, GLMapManager.createDownloadTask(info));
		assertSame(task, GLMapManager.getDownloadTask(info));
		assertEquals(List.of(task), GLMapManager.getMapDownloadTasks());
		List<String> removed = listen(task);
		// The first listener is removed by reading task.listeners directly; its event list must
		// stay empty to the end.
		task.removeListener(task.listeners.get(0));
		List<String> events = listen(task);
		task.start();
		Host.await(() -> events.contains("finished=1"));
		// Events run finished=0, then progressDownload values that never go down ending at 1.0,
		// then finished=1; the loop checks the middle ones.
		assertEquals("finished=0", events.get(0));
		assertEquals("progressDownload=1.0", events.get(events.size() - 2));
		double last = -1;
		for (String event : events.subList(1, events.size() - 1)) {
			double value = Double.parseDouble(event.substring("progressDownload=".length()));
			assertTrue(value >= last);
			last = value;
		}
		assertTrue(events.size() > 5);
		assertTrue(removed.isEmpty());
		File installed = new File(activity.getFilesDir(), "1.vm");
		assertTrue(installed.exists());
		// After install no resume state file is left, and the engine holds the installed path.
		assertFalse(new File(activity.getFilesDir(), "1.vm.state").exists());
		assertEquals(GLMapInfo.State.DOWNLOADED, info.getState());
		assertEquals(installed.getAbsolutePath(), ShadowGLMapManager.maps.get(1L));
		assertTrue(GLMapManager.getMapDownloadTasks().isEmpty());
	}

	@Test
	public void cancelledDownloadNeedsResumeAndCompletesLater() throws Exception {
		initialize();
		updateMapList();
		// Drops the first five characters of the CDN URI to read the real map bytes as a file
		// path.
		byte[] map = Files.readAllBytes(new File(CDN.substring(5), "map/demo/1.vm").toPath());
		CountDownLatch cancelled = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler sends 100 bytes, flushes, then blocks until the test has cancelled, so the
		// cancel lands mid-transfer.
		server.createContext("/map/demo/1.vm", exchange -> {
			exchange.sendResponseHeaders(200, map.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(map, 0, 100);
				out.flush();
				cancelled.await();
				out.write(map, 100, map.length - 100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		server.start();
		try {
			System.setProperty("selnerex.cdn", "http://127.0.0.1:" + server.getAddress().getPort());
			GLMapInfo info = map(1);
			GLMapDownloadTask task = GLMapManager.createDownloadTask(info);
			List<String> events = listen(task);
			task.start();
			// More than two events means at least two progress reports have followed finished=0,
			// so data is flowing.
			Host.await(() -> events.size() > 2);
			task.cancel();
			cancelled.countDown();
			// A cancelled task still ends with finished=1 but installs nothing and leaves
			// NEED_RESUME; a later download from the same server completes.
			Host.await(() -> events.contains("finished=1"));
			assertFalse(new File(activity.getFilesDir(), "1.vm").exists());
			assertEquals(GLMapInfo.State.NEED_RESUME, info.getState());
			download(info);
			assertEquals(GLMapInfo.State.DOWNLOADED, info.getState());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedDownloadLeavesNoFiles() {
		initialize();
		updateMapList();
		// With the list gone from the server the download fails, and the files folder must hold
		// only the manager's state file.
		System.setProperty("selnerex.cdn", CDN + "/missing");
		GLMapInfo info = map(2);
		download(info);
		assertEquals(GLMapInfo.State.NOT_DOWNLOADED, info.getState());
		assertArrayEquals(new String[] {"state"}, activity.getFilesDir().list());
	}

	@Test
	public void installedMapNeedsUpdateWhenListChanges() throws Exception {
		initialize();
		updateMapList();
		download(map(101));
		String list = Files.readString(new File(CDN.substring(5), "map/demo/maps2.json").toPath());
		// Changing one value in the served list makes the installed map 101 NEED_UPDATE, while
		// 102, never downloaded, stays NOT_DOWNLOADED.
		serveList(list.replace("1700000101", "1800000101"));
		updateMapList();
		assertEquals(GLMapInfo.State.NEED_UPDATE, map(101).getState());
		assertEquals(GLMapInfo.State.NOT_DOWNLOADED, map(102).getState());
	}

	@Test
	public void deleteFilesRemovesMapFromEveryReadPath() throws Exception {
		// With external storage mounted the downloaded map is expected under getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		initialize();
		updateMapList();
		GLMapInfo info = map(2);
		download(info);
		File external = activity.getExternalFilesDir(null);
		assertTrue(new File(external, "2.vm").exists());
		// A leftover state file and a temporary folder are planted so deleteFiles is shown to
		// remove those as well.
		new File(activity.getFilesDir(), "2.vm.state").createNewFile();
		new File(activity.getFilesDir(), "2.tmp.tmp/part").mkdirs();
		info.deleteFiles();
		assertEquals(GLMapInfo.State.NOT_DOWNLOADED, info.getState());
		assertFalse(new File(external, "2.vm").exists());
		assertArrayEquals(new String[] {"state"}, activity.getFilesDir().list());
		assertFalse(ShadowGLMapManager.maps.containsKey(2L));
	}

	@Test
	public void nearestMapsByDistance() {
		initialize();
		updateMapList();
		PointD nearMalta = new PointD(14, 36);
		GLMapInfo[] maps = GLMapManager.getChildMaps();
		assertEquals(2, GLMapManager.FindNearestMap(maps, nearMalta).getMapID());
		// Distance is 0 at the map's own point and 5 for an offset of (3, 4): sqrt(3 * 3 + 4 * 4)
		// = 5.
		assertEquals(0, GLMapManager.DistanceToMap(map(1), new PointD(-19.02, 64.96)), 1e-9);
		assertEquals(5, GLMapManager.DistanceToMap(map(1), new PointD(-16.02, 68.96)), 1e-9);
		GLMapInfo[] all = GLMapManager.getMaps();
		// Sorted from the point near Malta: Malta (2) first, Iceland (1) next, the collection last
		// here.
		GLMapManager.SortMaps(all, nearMalta);
		assertEquals(2, all[0].getMapID());
		assertEquals(1, all[1].getMapID());
		assertTrue(all[2].isCollection());
		// An empty array gives null.
		assertNull(GLMapManager.FindNearestMap(new GLMapInfo[0], nearMalta));
	}

	@Test
	public void mapsRegisterWithEngine() {
		initialize();
		progress.clear();
		// AddCustomMap reads an asset, reports progress ending at 1.0 and returns false when the
		// asset is missing.
		assertTrue(GLMapManager.AddCustomMap(activity.getAssets(), "world.vm", progress::add));
		assertEquals(1.0, progress.get(progress.size() - 1), 0);
		assertEquals(List.of("world.vm"), ShadowGLMapManager.customMaps);
		assertFalse(GLMapManager.AddCustomMap(activity.getAssets(), "missing.vm", null));
		GLMapManager.AddMap(9, "/maps/9.vm");
		assertEquals("/maps/9.vm", ShadowGLMapManager.maps.get(9L));
		GLMapManager.SetAllowedTileDownload(true);
		assertTrue(ShadowGLMapManager.allowedTileDownload);
	}
}
