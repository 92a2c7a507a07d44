package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obdeno.shakira.lamejorversiondemi.musica2020.Playlist.PlaylistBuilder;
import com.obdeno.shakira.lamejorversiondemi.musica2020.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586862238_e1645bc45d_PlaylistManager extends IntentService {
	/**
	 * <p>Try to load a playlist from a file</p>
	 */
	private static final String ACTION_LOAD = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.action.LOAD";
	/**
	 * <p>File name of the playlist</p>
	 */
	public static final String EXTRA_PLAYLIST_FILENAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILENAME";
	/**
	 * Expand the current playlist from resource arrays.
	 */
	public static final String ACTION_EXPAND = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.action.EXPAND";
	/**
	 * <p>Save the current playlist to a file</p>
	 */
	public static final String ACTION_SAVE = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.action.SAVE";
	/**
	 * <p>Cancel execution of ACTION_LOAD, ACTION_SAVE, or ACTION_EXPAND if it is running</p>
	 */
	public static final String ACTION_CANCEL = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.action.CANCEL";
	/**
	 * Read only by ACTION_LOAD. A value of zero or less turns the age check off.
	 */
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 hours (24 * 60 * 60 * 1000 = 86,400,000 ms). Applies only when a load intent carries no
	 * max-age extra.
	 */
	private static final long EXTRA_PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;
	private static final String EXTRA_STATUS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_SAVED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.broadcast.ERROR";
	private static final String PLAYLIST_LOADED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * <p>Name of the shared preferences that hold the last status</p>
	 */
	private static final String PREFERENCES_NAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager";
	/**
	 * <p>The current playlist, shared across instances of this service</p>
	 */
	private static Playlist currentPlaylist;
	/**
	 * <p>Used to reference the file loaded by this service</p>
	 */
	private volatile PlaylistFile fileLoader;
	/**
	 * <p>Used to reference the calculator responsible for expanding the loaded playlist</p>
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * <p>Indication to cancel any ongoing operation</p>
	 */
	private volatile boolean cancelled;
	/**
	 * <p>Sends local broadcasts about the playlist operations</p>
	 */
	private LocalBroadcastManager broadcastManager;
	/* Last {@link PlaylistStatus} set by this service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService handles queued intents one at a time on a single worker thread, which gets
	 * this name.
	 */
	public Audioplayer_1586862238_e1645bc45d_PlaylistManager() {
		super("Audioplayer_1586862238_e1645bc45d_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a file.
	 *
	 * @param context  the context to perform this operation in
	 * @param filename the path to the file to load
	 * @return the intent with which to start this action
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1586862238_e1645bc45d_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// Zero disables the staleness check in loadPlaylist, so a file of any age is accepted.
		i.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Handle ACTION_LOAD in the provided background thread
	 *
	 * @param maxAgeMS the maximum age in milliseconds of the file to retrieve
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		fileLoader = new PlaylistFile();
		if (fileLoader == null)
			return null;
		try {
			// The time is taken before the load, so time spent reading does not count toward the
			// file's age.
			long currentTime = System.currentTimeMillis();
			fileLoader.read(this, filename);
			// Returns without setting a status, so a failed read leaves the status the caller set.
			if (fileLoader.isCancelled() || fileLoader.isFailed())
				return null;
			long fileAge = currentTime - fileLoader.timestamp;
			// A timestamp in the future (negative age) also counts as stale. Example: with
			// maxAgeMS 86,400,000, a file written 90,000,000 ms ago is rejected.
			if (maxAgeMS > 0 && (fileAge < 0 || fileAge > maxAgeMS)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = fileLoader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * <p>Read the last {@link PlaylistStatus status} from persistent storage</p>
	 *
	 * @param w context from which to retrieve the shared preference
	 * @return the last {@link PlaylistStatus status} written to persistent storage
	 */
	static PlaylistStatus readStatus(ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This returns the last status committed, possibly by an earlier
		// instance, not whether work is still running.
		SharedPreferences settings = w.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * @return the common prefix of this service's action strings
	 */
	public static String getPrefix() {
		return "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862238_e1645bc45d.PlaylistManager" + ".";
	}

	/**
	 * Sets the playlist managed by this service
	 *
	 * @param p the new current playlist
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Handle ACTION_SAVE in the provided background thread
	 *
	 * @param playlist  the Playlist to save
	 * @param filename the name of the file to which the parameter playlist will be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Also reached from ACTION_EXPAND with a null filename, which ends here as ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileLoader = new PlaylistFile(playlist);
		if (fileLoader == null)
			return;
		try {
			fileLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Write the parameter status to persistent storage so it can be read upon instantiation by an Activity
	 *
	 * @param newStatus the new {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// broadcastError reads this field, so the specific status must be set before any error
		// broadcast.
		status = newStatus;
		writeStatus("STATUS", status);
	}

	/**
	 * <p>Broadcast that a {@link Playlist} was saved to a file</p>
	 *
	 * @param filename the filename
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * <p>Write a {@link PlaylistStatus} to persistent storage so it can be read upon instantiation by an Activity</p>
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it is sent.
				editor.commit();
			}
		}
	}

	/**
	 * <p>Broadcast an error message and the status for a Playlist</p>
	 *
	 * @param filename FILENAME (optional) or null
	 * @param id     PLAYLIST_ID (optional) or null
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * @return the {@link Playlist} being managed
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param w use that context to retrieve the last {@link PlaylistStatus} as noted.
	 * @return true if expanding currently, false otherwise
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isExpanding(ContextWrapper w) {
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param w use that context to retrieve the last {@link PlaylistStatus} as noted.
	 * @return true if loading or expanding currently, false otherwise
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param w use that context to retrieve the last {@link PlaylistStatus} as noted.
	 * @return true if saving or expanding currently, false otherwise
	 * @see #readStatus(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Clean up on exit
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone; other file work is stopped
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting())) {
				fileLoader.state = PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isStarted())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions for the current {@link Playlist}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is checked, so isLoadingOrExpanding reports true from here
			// until the load ends.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			long maxAgeMS = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, EXTRA_PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMS);
			// Cancellation wins even when a playlist was read; it is then reported as an error,
			// not as loaded.
			if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// Announce the loaded playlist by its id; receivers fetch it via getCurrentPlaylist()
					Intent i = new Intent();
					i.setAction(PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sendBroadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// Broadcast a message to whomever is listening that a playlist was NOT loaded, for error handling
				Intent i = new Intent();
				i.setAction(PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on the static playlist shared by all instances, which must have been loaded or
			// set first.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept so that error broadcasts still name the source playlist.
			String playlistId = playlist.id;
			Playlist expanded = null;
			// The four resource IDs default to 0, which is not a valid resource. getStringArray
			// then throws Resources.NotFoundException, so every extra must be supplied.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check, so saving can be requested without a name and
			// then fails in savePlaylist.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] types = resources.getStringArray(typesId);
						// The expanded playlist inherits description, imageUrl, author and category from the
						// source playlist.
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expanded = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded != null) {
				// EXPANDED is written before the optional save. After it, the status moves to
				// SAVING and then to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					// Announce the expanded playlist by its id; receivers fetch it via getCurrentPlaylist()
					Intent i = new Intent();
					i.setAction(Audioplayer_1586862238_e1645bc45d_PlaylistManager.PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before it is announced, as on load.
					currentPlaylist = expanded;
					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued. A cancel
			// therefore takes effect while another intent is still being handled on the worker
			// thread. The volatile fields make the flag visible there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
