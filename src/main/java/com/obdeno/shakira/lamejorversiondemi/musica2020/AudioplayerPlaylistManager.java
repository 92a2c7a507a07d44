/*
 * Runs playlist jobs one at a time on a worker thread: loading a playlist file, adding tracks to
 * the in-memory playlist from string-array resources, and saving it. Each outcome is reported by
 * local broadcast. ACTION_CANCEL is caught in onStartCommand on the main thread, so it can flag
 * the loader and expander while an earlier job is still running. Every status change goes through
 * setStatus, which stores it in a field and in shared preferences, so static readers such as
 * readStatus and isLoadingOrExpanding can query it from other components. EXPAND and SAVE act on
 * the static loadedPlaylist, so a LOAD or setLoadedPlaylist call must come first.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
	
	/**
	 * Also the basis of the shared-preferences file name below, so changing it orphans any status
	 * already stored.
	 */
	public static final String ACTION_PREFIX = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586861047_3f3199f676.PlaylistManager.";

	//Actions
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	//Broadcasts
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	//Extras

	private static final String EXTRA_PREFIX = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Maximum age in milliseconds for a saved playlist to be accepted; zero or a negative value
	 * turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits in int arithmetic; used when a LOAD
	 * intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000;
	
	/**
	 * Drops the trailing dot, so the prefix ending in "PlaylistManager." gives a preferences name
	 * ending in "PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.replaceFirst("[.]$", "");
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives a single intent or service instance; EXPAND and SAVE read it and do
	 * not take a playlist from the intent.
	 */
	private static Playlist loadedPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Max age 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only if the read neither failed nor was cancelled and the file is young
	 * enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING if the read failed or was cancelled without throwing. Example: maxAge 86,400,000 and
	 * a timestamp 3,600,000 ms old gives diff 3,600,000, which is accepted; a timestamp later than
	 * now gives a negative diff and STALE.
	 */
	private Playlist loadPlaylist(String fileName, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.read(this, fileName);
				if (!loader.isFailed() && !loader.isCancelled()) {
					long diff = now - loader.timestamp;
					if ((maxAge <= 0) || (diff >= 0 && diff <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);						
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the stored
	 * text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING; an IOException ends the same way. Success returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null 
				&& "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts; the preference copy is what readStatus and
	 * the static is* checks see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);		
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so receivers can tell which step failed; filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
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
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
	}

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1586861047_3f3199f676_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before any intent is handled, because every broadcast goes through it.
    	this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish writing; reads and other writes are flagged as
    	// cancelled, and a running or started expander is cancelled.
    	if (status != PlaylistStatus.SAVING) {
    	    if (loader != null) {
    	    	if (loader.isReading() || loader.isWriting()) {
    	    		loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    	    	}
    	   	}
    	}
    	if (expander != null) {
    		if (expander.isRunning() || expander.isStarted()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Extract parameters from intent.
				String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// Falls back to 24 hours when the extra is absent; createLoadIntent passes 0 to
				// turn the check off.
				long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
				// do work
				Playlist playlist = null;
				if (fileName != null && "".equals(fileName) == false) {
					playlist = loadPlaylist(fileName, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
     				broadcastError(fileName, null);
					return;
				}
				// Cancellation is checked after the load returns and outranks success, so a
				// playlist read before the cancel is neither stored in loadedPlaylist nor
				// broadcast.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
     				broadcastError(fileName, null);
     				return;
				}	
				else if (playlist != null) { 
					Intent intent = null;
					if (playlist != null) {
						intent = new Intent();
						intent.setAction(BROADCAST_PLAYLIST_LOADED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getLoadedPlaylist
						// already get this playlist.
						loadedPlaylist = playlist;
						intent.putExtra(EXTRA_FILENAME, fileName);
						intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					}
				    if (intent != null) {
				    	broadcaster.sendBroadcast(intent);
				    }
				}
				else {
					// Reached for STALE, NOT_FOUND, ERROR_LOADING or a load left in LOADING;
					// EXTRA_STATUS tells receivers which one.
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_STATUS, status.name());
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(intent);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four extras are required: 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is set and the name is not empty; a null name
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean write = ("".equals(fileName) == false) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
		    					String [] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descriptions = res.getStringArray(descriptionsResId);
								String [] trackTypes = res.getStringArray(trackTypesResId);
								// The expander is built from id and title only, so the remaining
								// metadata is copied over.
								expander.imageUrl = playlist.imageUrl; 
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								// Builds a new playlist from the four arrays plus the copied
								// metadata; it replaces the local reference until it is stored
								// below.
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// onStartCommand or onDestroy may cancel the expander during the build; the
					// built playlist is then dropped and not published.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, loadedPlaylist and the broadcast get the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent);
						}
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED before
						// SAVED or ERROR.
						if (write) {
							savePlaylist(playlist, fileName);
						}
						return;
					}
					// Reached when resources or the builder gave null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				}
				// Shared error exit for both failed-expand paths; the cancelled paths have already
				// returned.
				broadcastError(null, playlistId);
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				savePlaylist(playlist, fileName);
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
    }
}
