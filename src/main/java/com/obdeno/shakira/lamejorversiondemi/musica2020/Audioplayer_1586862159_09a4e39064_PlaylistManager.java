/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Every status change
 * goes through setStatus, which keeps it in a field and in shared preferences, so the static
 * helpers can read it from any context. A loaded or expanded playlist becomes the static
 * currentPlaylist. A later expand or save works on that, so it must be set first by a load, an
 * expand or setCurrentPlaylist. A cancel intent is handled on the main thread in onStartCommand
 * and flags the running loader and builder.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586862159_09a4e39064_PlaylistManager extends IntentService {
	/**
	 * getActionPrefix returns a constant literal, so these static initializers can call it before
	 * any other static field is set.
	 */
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_FILENAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_FILES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.STATUS";
	public final static String EXTRA_TITLES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * The preferences file name is the action prefix with its trailing dot removed, since length()
	 * - 1 drops the final '.'.
	 */
	public final static String SAVED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	public final static String SAVED_PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns to other
	 * components.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing clears it, so once set it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager; 
	/**
	 * The current file reader or writer, kept so that cancel and onDestroy can mark it CANCELLED
	 * while the worker thread is inside read or write.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The last status set on this instance; the static helpers read the preference copy that
	 * setStatus writes, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Audioplayer_1586862159_09a4e39064_PlaylistManager() {
		super("Audioplayer_1586862159_09a4e39064_PlaylistManager");
	}
	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
	 * file that reads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1586862159_09a4e39064_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is missing or too old, with status NOT_FOUND or STALE. It also
	 * returns null on a read error, with status ERROR_LOADING. If the read is cancelled or fails,
	 * it returns null and leaves status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured from when the read
				// started.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// Status is not changed here, so onHandleIntent reports either a cancellation or a
				// NOT_LOADED broadcast that still carries LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// The loading of this playlist was cancelled or failed
					return null;
				}
				long ageMillis = now - loader.timestamp;
				// A timestamp in the future (negative age) also counts as stale. Example: with
				// maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago, the age exceeds
				// the limit, giving STALE. With maxAgeMillis 0 the check is skipped.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					// The playlist is too old, and needs refreshing
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before this method returns, and so before the LOADED
				// broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, so that
				// a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}	
	/**
	 * Returns UNKNOWN when no status has been stored yet. It needs only a ContextWrapper, so
	 * callers need no reference to a running service.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences savedPrefs = context.getSharedPreferences(
				SAVED_PREFS_NAME, Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			if (savedPrefs.contains(SAVED_PREFS_STATUS)) {
				String statusString = savedPrefs.getString(SAVED_PREFS_STATUS,
						PlaylistStatus.UNKNOWN.name());
				savedStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		return savedStatus;
	}
	static public String getActionPrefix() {
		return "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862159_09a4e39064.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The new PlaylistFile also becomes loader, so onDestroy can see a write in progress. A null
	 * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null  &&  filename != null  &&  ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}	
	/**
	 * Every status change must pass through here so that the field and the stored preference stay
	 * in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusToPrefs(SAVED_PREFS_STATUS, newStatus);
	}	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}	
	/**
	 * commit writes synchronously, so the status is stored before the caller sends its broadcast.
	 */
	private void saveStatusToPrefs(String name, PlaylistStatus status) {
		SharedPreferences savedPrefs = getSharedPreferences(SAVED_PREFS_NAME, 
																												Context.MODE_PRIVATE);
		if (savedPrefs != null) {
			SharedPreferences.Editor editor = savedPrefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}	
	/**
	 * Receivers learn the kind of failure from EXTRA_STATUS, the status set just before this call.
	 * The filename and id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Like the two helpers below, this reads the stored status, which reflects the last setStatus
	 * call from any service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || 
					 status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);		
		return status == PlaylistStatus.SAVING || 
					 status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent and the send helpers all use it. Local broadcasts
		// reach only receivers in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader is left alone while status is SAVING, so a write in progress is not marked
		// cancelled. Otherwise a reading or writing loader is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting()) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true while the read
				// runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				// createLoadIntent instead passes 0 for no limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
																								// default to 1 day
																								24L * 60L * 60L * 1000L);
				if (filename != null  &&  ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns because a cancel during the
					// read leaves a null playlist. Any of these three flags turns the result into
					// CANCELLED_LOADING instead of NOT_LOADED.
					if (cancelled                                              || 
						  (loader != null  &&  loader.isCancelled())             ||
						  (expander != null  &&  expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent newIntent = new Intent();
								newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								newIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so a receiver
								// calling getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								newIntent.putExtra(EXTRA_FILENAME, filename);
								newIntent.putExtra(EXTRA_PLAYLIST_ID, 
								                   playlist.id);
								broadcastManager.sendBroadcast(newIntent);
							}
						} else {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// after a failed read.
							newIntent.putExtra(EXTRA_STATUS, status.name());
							newIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(newIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist this ends in ERROR_EXPANDING with neither filename
				// nor id in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					// The old id is kept so that failure broadcasts can name the playlist while
					// expandedPlaylist stays null.
					String oldPlaylistId = playlist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = (! "".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the id and title and copies the description,
							// image, author and category. It then adds tracks from four parallel
							// string arrays read from resources.
							expander = 
								new Playlist.PlaylistBuilder(playlist.id, 
					                           playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = 
									res.getStringArray(descriptionsResId);
								String[] trackTypes = 
									res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
    						expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(files, 
																																titles, 
																																descriptions, 
																																trackTypes).build();
							}
						}
					}
					// A cancel that arrives while tracks are being added is caught here, after
					// build, and reported with the old id.
					if (expander != null  &&  expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
						return;
					}
					if (expandedPlaylist != null) {
						// The order is: status EXPANDED, AudioService notified, currentPlaylist
						// replaced, then the broadcast. Saving comes last and moves status on to
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							newIntent.putExtra(EXTRA_PLAYLIST_ID, 
							                   expandedPlaylist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist is null if nothing has been loaded, expanded or set, which
				// savePlaylist turns into ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand already running on the worker thread.
		if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
