/*
 * Robolectric tests that drive AudioCacheService through started intents, direct calls and a bound
 * controller, and check the items, files, notifications and broadcasts that result. TrackServer
 * serves the stub tracks and counts requests, Host hands started intents to their services and
 * runs the loopers, and Broadcasts records the local broadcasts. A test usually makes a call and
 * then runs the host until it goes idle. The test then checks the result. Tests on slow paths wait
 * on server.started and call server.release themselves, which holds a transfer midway.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every action, extra and broadcast name here is built on this prefix; for example,
	 * action("DOWNLOAD") gives NAME + "AudioCache.action.DOWNLOAD".
	 */
	private static final String NAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.";
	private static final String BROADCAST = NAME + "AudioCache.broadcast.";

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Kept so stop can restore the JVM-wide property that start overrides.
	 */
	private final String tmpdir = System.getProperty("java.io.tmpdir");
	private TrackServer server;
	private Host host;
	private Application app;
	private AudioCacheService cache;
	private Broadcasts broadcasts;

	@Before
	public void start() throws Exception {
		// Set before the server and host are built, so anything they create under java.io.tmpdir
		// lands in this test's own folder.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		server = new TrackServer();
		host = new Host();
		app = host.app;
		// Host keeps one instance per service class and binds clients to this same instance, so
		// direct calls and a bound controller see the same state.
		cache = host.service(AudioCacheService.class);
		// Must come after new Host(): Host clears LocalBroadcastManager's singleton, and
		// Broadcasts registers with whichever instance exists when it is built.
		broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
			BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE", NAME + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	}

	@After
	public void stop() {
		server.close();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private Intent action(String action) {
		// An explicit intent, so Host.dispatch can find the service class from its component name.
		return new Intent(NAME + "AudioCache.action." + action, null, app, AudioCacheService.class);
	}

	private static byte[] track(String name) throws Exception {
		// The expected bytes, read from the stub file the server sends; the path is relative to
		// the working directory.
		return Files.readAllBytes(new File("stubs/tracks", name).toPath());
	}

	private Notification downloadNotification() {
		// Null until the service has posted its download notification.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(R.id.audio_download_notification);
	}

	@Test
	public void downloadsATrackIntoTheCache() throws Exception {
		// Names the file the map is saved to, so AudioCacheLoader.load(app, "tracks") can check
		// the saved state below.
		cache.setCurrentFile("tracks");
		String url = server.url("sunrise.wav");
		app.startService(action("DOWNLOAD")
			.putExtra(NAME + "extra.FROM_URI", url)
			.putExtra(NAME + "extra.AUTOPLAY", true)
			.putExtra(NAME + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
		// Runs until no started intent is pending and the main looper is idle, which covers the
		// whole download here.
		host.run();

		CacheItem item = cache.getItem(url);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
		assertTrue(item.cached);
		assertArrayEquals(track("sunrise.wav"), Files.readAllBytes(new File(item.path).toPath()));
		assertEquals(url, broadcasts.last("DOWNLOADED").getStringExtra(NAME + "extra.FROM_URI"));
		// Every status change is broadcast, in order, and nothing comes after DOWNLOADED.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), broadcasts.extras("STATUS_CHANGE", NAME + "extra.STATUS"));
		// The autoplay PendingIntent goes out as a global broadcast, not through the local manager
		// that Broadcasts watches.
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(AudioCacheLoader.load(app, "tracks").isCached(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aCachedTrackIsFetchedOnlyWhenItsFileIsGone() {
		// The binder is cast to get the controller that clients use instead of intents.
		CacheController controller = ((CacheBinder<?>) cache.onBind(action("START"))).getController();
		String url = server.url("evening.wav");
		assertTrue(controller.download(url));
		host.run();
		assertEquals(1, server.requests.get());

		// A second download of a track whose file is present makes no request; it answers READY
		// and ALREADY_IN_CACHE with the cached path.
		assertTrue(controller.download(url));
		host.run();
		assertEquals(1, server.requests.get());
		assertEquals(CacheItem.ItemStatus.READY, controller.getItem(url).status);
		assertEquals(controller.getFilePath(url), broadcasts.last("ALREADY_IN_CACHE").getStringExtra(NAME + "extra.TO_PATH"));

		// With the file gone, the same download goes to the server again, which raises the request
		// count to 2.
		assertTrue(new File(controller.getFilePath(url)).delete());
		assertTrue(controller.download(url));
		host.run();
		assertEquals(2, server.requests.get());
		assertTrue(new File(controller.getFilePath(url)).exists());
	}

	@Test
	public void nothingStartsOffline() {
		// With no active network, NetworkChecker.isConnected is false, so download refuses and
		// adds no item.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(server.url("sunrise.wav")));
		host.run();
		assertEquals(0, server.requests.get());
		assertFalse(cache.containsItem(server.url("sunrise.wav")));
	}

	/**
	 * The foreground is given up after a real download, after a cache hit, and when an offline
	 * download is refused. The maps saved afterwards hold both tracks.
	 */
	@Test
	public void onlyAStartedDownloadHoldsTheForeground() throws Exception {
		cache.setCurrentFile("tracks");
		String sunrise = server.url("sunrise.wav");
		String evening = server.url("evening.wav");
		cache.download(sunrise);
		host.run();
		assertTrue(cache.download(sunrise));
		host.run();
		assertTrue(shadowOf(cache).isForegroundStopped());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored after the offline step.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.download(evening));
		assertTrue(shadowOf(cache).isForegroundStopped());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		cache.download(evening);
		host.run();
		assertTrue(shadowOf(cache).isForegroundStopped());
		AudioCacheMap saved = AudioCacheLoader.load(app, "tracks");
		assertTrue(saved.isCached(sunrise));
		assertTrue(saved.isCached(evening));
	}

	@Test
	public void anHttpErrorOrAnHtmlAnswerEndsAsError() {
		// missing.wav gets an HTTP 404, and page.html gets an HTML body. The error message carries
		// the status line or the content type, and neither the final file nor the partial file is
		// left.
		for (String name : new String[] {"missing.wav", "page.html"}) {
			String url = server.url(name);
			assertTrue(cache.download(url));
			host.run();
			assertEquals(CacheItem.ItemStatus.ERROR, cache.getItem(url).status);
			assertEquals(app.getString(R.string.unable_to_download, url, name.endsWith("html") ? "text/html; charset=utf-8" : "HTTP 404 Not Found"),
				broadcasts.last("ERROR").getStringExtra(NAME + "extra.ERROR_MESSAGE"));
			assertFalse(new File(cache.getFilePath(url)).exists());
			assertFalse(new File(cache.getPartialPath(url)).exists());
		}
	}

	@Test
	public void aCancelStopsTheTransfer() throws Exception {
		String url = server.url("slow/sunrise.wav");
		assertTrue(cache.download(url));
		// dispatch, not run: the worker must keep running on its own while the server holds the
		// response.
		host.dispatch();
		assertTrue(server.started.await(10, TimeUnit.SECONDS));
		// Waits until the notification shows 1024 bytes received, with the track's full length as
		// its maximum.
		assertTrue(host.waitUntil(() -> downloadNotification() != null
			&& downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) == 1024));
		assertEquals(track("sunrise.wav").length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// The cancel is dispatched before the server is released, so the transfer is still running
		// when the cancel arrives.
		cache.cancelDownload(url);
		host.dispatch();
		server.release();
		host.run();

		assertEquals(CacheItem.ItemStatus.CANCELLED, cache.getItem(url).status);
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(new File(cache.getPartialPath(url)).exists());
	}

	@Test
	public void deletesACachedTrack() throws Exception {
		cache.setCurrentFile("tracks");
		String url = server.url("sunrise.wav");
		cache.download(url);
		host.run();
		String path = cache.getFilePath(url);

		// DELETE removes the file and clears the cached flag, but the item stays in the map with
		// status READY.
		app.startService(action("DELETE").putExtra(NAME + "extra.FROM_URI", url));
		host.runUntil(() -> broadcasts.last("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
		assertEquals(CacheItem.ItemStatus.READY, cache.getItem(url).status);

		// The path now points to a folder that holds a file, so deleting it fails. The service
		// broadcasts ERROR and the item stays cached.
		File folderWithAFile = folder.newFolder("track.wav");
		assertTrue(new File(folderWithAFile, "inside").createNewFile());
		AudioCacheService.getMap("tracks").setItemPath(url, folderWithAFile.getPath());
		cache.setItemFlag(url, true);
		assertTrue(cache.deleteItem(url));
		host.runUntil(() -> broadcasts.last("ERROR") != null);
		assertEquals(app.getString(R.string.unable_to_delete_file, folderWithAFile.getPath()),
			broadcasts.last("ERROR").getStringExtra(NAME + "extra.ERROR_MESSAGE"));
		assertTrue(cache.isCached(url));
	}

	@Test
	public void theMapIsKeptInFiles() {
		String url = server.url("sunrise.wav");
		cache.setCurrentFile("first");
		host.run();
		AudioCacheService.getMap("first").setItemPath(url, "/cache/track.wav");
		cache.setItemSizeAndStatus(url, 42, CacheItem.ItemStatus.DOWNLOADED);
		cache.setItemFlag(url, true);
		// ONLY_IF_CHANGED still writes here, because the item was just changed.
		app.startService(action("SAVE_CACHE").putExtra(NAME + "extra.ONLY_IF_CHANGED", true));
		host.run();
		assertTrue(app.getFileStreamPath("first").exists());

		cache.setCurrentFile("second");
		host.run();
		// "second" has no saved file, so switching to it broadcasts FILE_NOT_FOUND and the URL is
		// absent from its map.
		assertEquals("second", broadcasts.last("FILE_NOT_FOUND").getStringExtra(NAME + "extra.FILENAME"));
		assertFalse(cache.containsItem(url));

		// The test registers null under "first" before LOAD_CACHE, so the path, size, flag and
		// status below are expected to come back from the saved file.
		AudioCacheService.registerMap("first", null);
		app.startService(action("LOAD_CACHE").putExtra(NAME + "extra.FILENAME", "first"));
		host.run();
		cache.setCurrentFile("first");
		host.run();
		CacheItem item = cache.getItem(url);
		assertEquals("/cache/track.wav", item.path);
		assertEquals(42, item.size);
		assertTrue(item.cached);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
	}

	@Test
	public void anotherCacheFileIsMergedAndDeleted() {
		String merged = server.url("sunrise.wav");
		String current = server.url("evening.wav");
		cache.setCurrentFile("other");
		host.run();
		cache.setItemFlag(merged, true);
		cache.setCurrentFile("current");
		host.run();
		cache.setItemFlag(current, true);
		AudioCacheService.registerMap("other", null);

		// Items recorded under "other" are merged into the current map, and the other file is
		// deleted. The test waits for that deletion.
		cache.loadIfNotFound("other");
		host.runUntil(() -> !app.getFileStreamPath("other").exists());

		assertTrue(cache.isCached(merged));
		assertTrue(cache.isCached(current));
		// Once the other file is gone, a second call starts no service.
		cache.loadIfNotFound("other");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = server.url("slow/evening.wav");
		cache.setCurrentFile("before");
		host.run();
		app.startService(action("DOWNLOAD")
			.putExtra(NAME + "extra.FROM_URI", url)
			.putExtra(NAME + "extra.AUTOPLAY", true)
			.putExtra(NAME + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE)));
		host.dispatch();
		assertTrue(server.started.await(10, TimeUnit.SECONDS));
		// Switches files while the held download for "before" is still running; "after" has no
		// file, hence FILE_NOT_FOUND.
		cache.setCurrentFile("after");
		assertTrue(host.waitUntil(() -> broadcasts.last("FILE_NOT_FOUND") != null));
		AudioCacheService.registerMap("before", null);
		server.release();
		// The finished download is recorded in the saved "before" map and still triggers autoplay.
		// The current map ("after") does not get it.
		host.runUntil(() -> broadcasts.last("DOWNLOADED") != null);

		AudioCacheMap before = AudioCacheLoader.load(app, "before");
		assertTrue(before.isCached(url));
		assertArrayEquals(track("evening.wav"), Files.readAllBytes(new File(before.getFilePath(url)).toPath()));
		assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void aDownloadForAnotherCacheFileThatFailsEndsItsForeground() {
		String url = server.url("missing.wav");
		cache.setCurrentFile("before");
		host.run();
		assertTrue(cache.download(url));
		// Switches files before the failing download has run.
		cache.setCurrentFile("after");
		host.run();
		assertTrue(shadowOf(cache).isForegroundStopped());

		assertTrue(cache.download(url));
		host.run();
		// A failed download is not remembered as a result: asking again makes a second request.
		assertEquals(2, server.requests.get());
	}

	@Test
	public void aFullMapDropsItsLeastRecentlyUsedItem() throws Exception {
		cache.setCurrentFile("tracks");
		AudioCacheMap map = AudioCacheService.getMap("tracks");
		// url0 to url2 get real paths, with url2 a folder holding a file so it cannot be deleted.
		// The other URLs, up to defaultCacheSize, get "".
		File[] files = {folder.newFile("0.wav"), folder.newFile("1.wav"), folder.newFolder("2.wav")};
		assertTrue(new File(files[2], "inside").createNewFile());
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
			map.setItemPath("url" + i, i < files.length ? files[i].getPath() : "");
		}
		// Touching url0 makes url1 the least recently used item.
		cache.getItem("url0");

		// One item past the limit evicts url1: its file is deleted and DELETED names it.
		cache.setItemStatus("another", CacheItem.ItemStatus.READY);
		host.runUntil(() -> broadcasts.last("DELETED") != null);
		assertEquals("url1", broadcasts.last("DELETED").getStringExtra(NAME + "extra.FROM_URI"));
		assertFalse(files[1].exists());
		assertFalse(cache.containsItem("url1"));

		// The next eviction is url2, the folder, which fails with an ERROR naming its path. url0,
		// used most recently, stays.
		cache.setItemStatus("more", CacheItem.ItemStatus.READY);
		host.runUntil(() -> broadcasts.last("ERROR") != null);
		assertEquals(app.getString(R.string.unable_to_delete_file, files[2].getPath()),
			broadcasts.last("ERROR").getStringExtra(NAME + "extra.ERROR_MESSAGE"));
		assertTrue(cache.containsItem("url0"));
	}
}
