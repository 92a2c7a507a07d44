/*
 * Tests the playlist service by starting it with intents and then checking several things: its
 * stored status, the current playlist held statically, AudioService.playlist, files in app storage
 * and the broadcasts it sends. Each broadcast action and extra name is built from the PREFIX and
 * EXTRA strings. Every test starts with no current playlist. run starts the service and lets host
 * run the queued work, so assertions see the finished job. writeTimestamp rewrites the timestamp
 * field of a saved file in place to give it a chosen age.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Broadcast actions are this prefix plus a name such as PLAYLIST_LOADED; unlike EXTRA, it
	 * includes the activity's class name.
	 */
	private static final String PREFIX = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.";

	private final Host host = new Host();
	private final Application app = host.app;
	/**
	 * Records broadcasts of these five actions for the assertions below.
	 */
	private final Broadcasts broadcasts = new Broadcasts(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
		PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED", PREFIX + "ERROR");

	@Before
	public void noPlaylist() {
		PlaylistManager.setCurrentPlaylist(null);
	}

	private static Playlist playlist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
		builder.description = "Description";
		builder.imageUrl = "http://127.0.0.1/cover.png";
		builder.author = "Author";
		builder.category = "Category";
		// One track, so every array the assertions compare has length one.
		return builder.addTracks(new String[] {"http://127.0.0.1/a.wav"}, new String[] {"A"}, new String[] {"first"},
			new String[] {"audio/wav"}).build();
	}

	/**
	 * Compares field by field, since the loaded playlist is a different object from the one
	 * written.
	 */
	private static void assertSamePlaylist(Playlist expected, Playlist actual) {
		for (String[] fields : new String[][] {
				{expected.id, actual.id}, {expected.title, actual.title}, {expected.description, actual.description},
				{expected.imageUrl, actual.imageUrl}, {expected.author, actual.author}, {expected.category, actual.category}}) {
			assertEquals(fields[0], fields[1]);
		}
		assertArrayEquals(expected.files, actual.files);
		assertArrayEquals(expected.titles, actual.titles);
		assertArrayEquals(expected.descriptions, actual.descriptions);
		assertArrayEquals(expected.trackTypes, actual.trackTypes);
	}

	private void run(Intent intent) {
		app.startService(intent);
		host.run();
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, PlaylistManager.class);
	}

	private void writeTimestamp(String name, long timestamp) throws Exception {
		File file = app.getFileStreamPath(name);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Reparses the written JSON and replaces only timestamp, leaving every other field as
		// PlaylistFile wrote it.
		Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadsASavedPlaylist() throws Exception {
		Playlist saved = playlist();
		new Playlist.PlaylistFile(saved).write(app, "list");
		// A timestamp of 0 must still load as FRESH, unlike the 25-hour-old one in the next test.
		writeTimestamp("list", 0L);

		run(PlaylistManager.buildLoadIntent(app, "list"));

		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
		assertSamePlaylist(saved, PlaylistManager.getCurrentPlaylist());
		// Loading also hands the very same instance to AudioService.
		assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		Intent loaded = broadcasts.last("PLAYLIST_LOADED");
		assertEquals("list", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void aFileTooOldMissingOrUnreadableIsNotLoaded() throws Exception {
		new Playlist.PlaylistFile(playlist()).write(app, "list");
		// 25 hours before now: 25*60*60*1000 = 90,000,000 ms, old enough to be STALE.
		writeTimestamp("list", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		run(intent(PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", "list"));
		assertEquals(PlaylistStatus.STALE, PlaylistManager.getStatus(app));
		// One hour in the future is also refused as STALE, so the check is not only an upper bound
		// on age.
		writeTimestamp("list", System.currentTimeMillis() + 60 * 60 * 1000L);
		run(intent(PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", "list"));
		assertEquals(PlaylistStatus.STALE.name(), broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// A missing file reports NOT_FOUND and a file that is not JSON reports ERROR_LOADING, both
		// sent as PLAYLIST_NOT_LOADED.
		run(PlaylistManager.buildLoadIntent(app, "none"));
		assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		Files.write(app.getFileStreamPath("list").toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
		run(PlaylistManager.buildLoadIntent(app, "list"));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

		// Without a FILENAME extra the failure is sent as ERROR rather than PLAYLIST_NOT_LOADED,
		// and no playlist is set.
		run(intent(PlaylistManager.ACTION_LOAD));
		assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandsTheCurrentPlaylistWithTheAppsTracksAndSavesIt() throws Exception {
		Playlist current = playlist();
		PlaylistManager.setCurrentPlaylist(current);

		// Each *_RES_ID extra names a string array resource; SAVE_AFTER_EXPANDING makes the
		// service also write the result to FILENAME.
		run(intent(PlaylistManager.ACTION_EXPAND)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
			.putExtra(EXTRA + "FILENAME", "expanded")
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		// Exactly two broadcasts, expanded then saved, in that order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
		assertSame(expanded, AudioService.playlist);
		// Files and titles equal the resource arrays exactly, so the original track is not kept,
		// while the id and category carry over from the current playlist.
		assertArrayEquals(app.getResources().getStringArray(R.array.track_files), expanded.files);
		assertArrayEquals(app.getResources().getStringArray(R.array.track_titles), expanded.titles);
		assertEquals(current.id, expanded.id);
		assertEquals(current.category, expanded.category);
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(app, "expanded");
		// Reading the saved file back must give the same playlist as the one in memory.
		assertSamePlaylist(expanded, file.toPlaylist(app));

		PlaylistManager.setCurrentPlaylist(null);
		// Expanding with no current playlist leaves the status ERROR_EXPANDING.
		run(intent(PlaylistManager.ACTION_EXPAND));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.getStatus(app));
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		PlaylistManager.setCurrentPlaylist(playlist());
		long before = System.currentTimeMillis();

		run(intent(PlaylistManager.ACTION_SAVE).putExtra(EXTRA + "FILENAME", "saved"));

		assertEquals("saved", broadcasts.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.read(app, "saved");
		// The saved timestamp is taken at save time, so it is at or after the moment recorded
		// before the call.
		assertTrue(file.timestamp >= before);
		assertSamePlaylist(playlist(), file.toPlaylist(app));

		// Saving without FILENAME is broadcast as ERROR with ERROR_SAVING; saving with a name but
		// no playlist sets ERROR_SAVING and writes no file.
		run(intent(PlaylistManager.ACTION_SAVE));
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
		PlaylistManager.setCurrentPlaylist(null);
		run(intent(PlaylistManager.ACTION_SAVE).putExtra(EXTRA + "FILENAME", "other"));
		assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.getStatus(app));
		assertFalse(app.getFileStreamPath("other").exists());
	}

	@Test
	public void aCancelEndsTheRunningJobAndKeepsThePlaylist() throws Exception {
		Playlist current = playlist();
		PlaylistManager.setCurrentPlaylist(current);
		new Playlist.PlaylistFile(playlist()).write(app, "list");
		// Drives the service by hand rather than through run, so the cancel is seen before the two
		// jobs are handled.
		PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();

		// After this one ACTION_CANCEL, both following jobs end as cancelled, each with its own
		// status, and neither replaces the current playlist. The stored status ends as the last
		// one, CANCELLED_EXPANDING.
		manager.onStartCommand(intent(PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(PlaylistManager.buildLoadIntent(app, "list"));
		manager.onHandleIntent(intent(PlaylistManager.ACTION_EXPAND));
		host.run();
		assertEquals(Arrays.asList(PlaylistStatus.CANCELLED_LOADING.name(), PlaylistStatus.CANCELLED_EXPANDING.name()),
			broadcasts.extras("ERROR", EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.getStatus(app));
		assertSame(current, PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void othersReadTheStoredStatus() {
		for (PlaylistStatus status : PlaylistStatus.values()) {
			// Writes each status straight into the service's preferences, whose name is getPrefix
			// without its trailing dot, to check that the readers take their answer from that
			// stored value.
			app.getSharedPreferences(PlaylistManager.getPrefix().replaceFirst("[.]$", ""), 0).edit()
				.putString("STATUS", status.name()).commit();
			assertEquals(status, PlaylistManager.getStatus(app));
			// EXPANDING counts as both loading and saving, LOADING only as loading, and SAVING
			// only as saving.
			assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, PlaylistManager.isLoading(app));
			assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, PlaylistManager.isSaving(app));
			assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(app));
		}
	}
}
