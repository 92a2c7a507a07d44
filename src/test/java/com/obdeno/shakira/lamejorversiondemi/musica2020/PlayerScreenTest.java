/*
 * Drives the player activity under Robolectric against a local TrackServer. It checks the track
 * grid, its column count per orientation, playback and details after a tap, and the toast or error
 * text when a track cannot be read or fetched. Each test gets its own temporary folder as
 * java.io.tmpdir, a fresh server and Host, and no current playlist, and all of this is undone
 * after the test. startScreenWith writes a playlist file pointing at the server before the
 * activity starts, so the screen lists those tracks instead of the app's own. tap clicks a row and
 * waits out the progress dialog before returning the newest dialog.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Saved so that stop can restore the JVM-wide temp dir, which start points at the rule's
	 * folder.
	 */
	private final String tmpdir = System.getProperty("java.io.tmpdir");
	private TrackServer server;
	private Host host;
	private Audioplayer_1586862054_00ebea2dfa screen;
	private RecyclerView list;

	@Before
	public void start() throws Exception {
		// Anything the code under test puts in the temp dir now lands in a folder the rule deletes
		// after the test.
		System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
		server = new TrackServer();
		host = new Host();
		// Both calls reset static state shared across tests, so each test starts with no current
		// playlist and a null audio_cache entry.
		PlaylistManager.setCurrentPlaylist(null);
		AudioCacheService.registerMap("audio_cache", null);
	}

	@After
	public void stop() {
		server.close();
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private void startScreen() {
		screen = Robolectric.buildActivity(Audioplayer_1586862054_00ebea2dfa.class).setup().get();
		list = (RecyclerView) screen.findViewById(R.id.list);
		// Fails unless host.runUntil reports at least one row in the list, so callers can read
		// children right away.
		assertTrue(host.runUntil(() -> list.getChildCount() > 0));
	}

	/**
	 * The screen's playlist file, its tracks on the test's server.
	 */
	private void startScreenWith(String... names) throws Exception {
		String[] urls = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			urls[i] = server.url(names[i]);
		}
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
		builder.imageUrl = server.url("cover.png");
		// Writes the playlist under the name playlist in the app's storage before the activity
		// starts. Each file name is used as title, description and type, and the cover URL also
		// points at the server.
		new Playlist.PlaylistFile(builder.addTracks(urls, names, names, names).build()).write(host.app, "playlist");
		startScreen();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Reads only the rows currently attached as children, so the result covers visible
			// rows, not the whole adapter.
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	private Dialog tap(int item) {
		list.getChildAt(item).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		// A tap must first put up a showing ProgressDialog. The helper then waits for dialog 3 to
		// be gone and runs remaining work before returning the latest dialog, which is the details
		// dialog when one was shown.
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());
		assertTrue(host.runUntil(() -> shadowOf(screen).getDialogById(3) == null));
		host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void listsThePlaylistsTracks() {
		startScreen();
		// Without a playlist file the screen lists the app's own track_titles array, in order, on
		// a two-column grid in the default orientation.
		assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.track_titles)), titles());
		assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		// Once loaded, the playlist gets saved; restarting with the in-memory playlist cleared
		// leaves the status FRESH and shows the same number of rows.
		assertTrue(host.runUntil(() -> PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED));

		PlaylistManager.setCurrentPlaylist(null);
		startScreen();
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(screen));
		assertEquals(screen.getResources().getStringArray(R.array.track_titles).length, list.getChildCount());
	}

	@Test
	@Config(qualifiers = "land")
	public void moreColumnsFitAWiderView() {
		startScreen();
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		ViewGroup parent = (ViewGroup) list.getParent();
		// Detaching and reattaching the list must not change the span count worked out for the
		// landscape width.
		parent.removeView(list);
		parent.addView(list);
		assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	@Test
	public void playsATappedTrackAndShowsItsDetails() throws Exception {
		startScreenWith("sunrise.wav");
		Dialog details = tap(0);

		AudioService service = host.service(AudioService.class);
		assertTrue(service.player.isPlaying());
		// The player must be given the cached copy's path for the server URL, not the URL itself.
		String path = host.service(AudioCacheService.class).getFilePath(server.url("sunrise.wav"));
		assertEquals(DataSource.toDataSource(path), shadowOf(service.player).getDataSource());
		assertTrue(details.isShowing());
		// Artist, album and genre are not in the playlist, so they must come from the track file;
		// lyrics stays empty and cover_url is the playlist's image URL.
		assertArrayEquals(new String[] {"sunrise.wav", "The Test Tones", "Daybreak", "Ambient", "", server.url("cover.png")},
			new String[] {text(details, R.id.title), text(details, R.id.artist), text(details, R.id.album),
				text(details, R.id.genre), text(details, R.id.lyrics), text(details, R.id.cover_url)});
	}

	@Test
	public void aTrackWithoutDetailsShowsItsTitleOnly() throws Exception {
		startScreenWith("sunrise.wav", "untagged.wav");
		// Tapping the first track before the second checks that details switch to a track with no
		// tags, leaving its fields empty while infoShown stays true.
		tap(0);
		Dialog details = tap(1);
		assertTrue(details.isShowing());
		assertEquals("untagged.wav", text(details, R.id.title));
		assertEquals("", text(details, R.id.artist));
		assertEquals("", text(details, R.id.genre));
		assertTrue(screen.infoShown);
	}

	@Test
	public void anUnreadableTrackToasts() throws Exception {
		startScreenWith("broken.wav");
		tap(0);
		// When the track's info cannot be read, the screen toasts instead and infoShown stays
		// false.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.infoShown);
	}

	@Test
	public void aFailedLoadShowsItsMessage() throws Exception {
		startScreenWith("missing.wav", "sunrise.wav");
		TextView error = (TextView) screen.findViewById(R.id.error_message);
		tap(0);
		// A 404 from the server fills the error line with the URL and the status text.
		assertEquals(screen.getString(R.string.unable_to_download, server.url("missing.wav"), "HTTP 404 Not Found"), error.getText().toString());

		// With no active network, the next tap reports no_network instead of a download error.
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(1);
		assertEquals(screen.getString(R.string.no_network), error.getText().toString());
	}
}
