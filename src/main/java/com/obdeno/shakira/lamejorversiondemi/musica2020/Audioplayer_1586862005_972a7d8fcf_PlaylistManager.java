/*
 * Loads, extends and saves one playlist as a background IntentService, keeping the latest result
 * in a static field that other code reads through getCurrentPlaylist. Each request Intent's action
 * picks a branch in onHandleIntent: load reads a file through a PlaylistFile, expand appends
 * tracks from string-array resources through a PlaylistBuilder, and save writes the current
 * playlist back. Every status change is stored in a field and in private SharedPreferences, so
 * readStatus and the isLoading, isSaving and isExpanding helpers can see it from any context.
 * Outcomes are reported as local broadcasts carrying a filename, playlist id or status name. A
 * cancel request is handled in onStartCommand, which flags whichever loader or builder is running.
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

public class Audioplayer_1586862005_972a7d8fcf_PlaylistManager
		extends IntentService
{

	/**
	 * Static so the playlist outlives a single service instance; the expand and save actions read
	 * it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, which is why they are volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so a cancel reaches only the most recent read or write.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent in onStartCommand and checked between steps of the load and expand
	 * actions.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static final String ACTION_LOAD   =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE   =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.action.CANCEL";

	public final static String EXTRA_FILENAME               =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID            =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID           =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID          =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID    =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID     =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING   =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS      =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS                 =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.STATUS";
	public final static String BROADCAST_PLAYLIST_LOADED    =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED  =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED     =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR              =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.broadcast.ERROR";

	private static final String PREFS_NAME =
			"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ names, not of the EXTRA_ names.
	 */
	public static String getPrefix()
	{
		return "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A write in progress during SAVING is left to finish; any other read or write is marked
		// cancelled by setting its state directly.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
		{
			this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isStarted())))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents are handled one at a time on the worker thread; a null intent does nothing.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no extra the limit is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Catches a cancel that arrived while the file was read, whether it reached the
				// service flag, the loader or a builder left from an earlier expand.
				if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result carries whatever status loadPlaylist left, such as STALE or
				// NOT_FOUND, so receivers can tell why nothing was loaded.
				if (playlist == null)
				{
					Intent originatorMsg = new Intent();
					originatorMsg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					originatorMsg.addCategory(Intent.CATEGORY_DEFAULT);
					originatorMsg.putExtra(EXTRA_STATUS, this.status.name());
					originatorMsg.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(originatorMsg);
					return;
				}
				if (playlist != null)
				{
					Intent originatorMsg = new Intent();
					originatorMsg.setAction(BROADCAST_PLAYLIST_LOADED);
					originatorMsg.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before the broadcast so a receiver calling getCurrentPlaylist sees
					// the new playlist.
					currentPlaylist = playlist;

					originatorMsg.putExtra(EXTRA_FILENAME, filename);
					originatorMsg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(originatorMsg);
					return;
				}
				return;
			}
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String rootId = playlist.id;

					// All four resource ids must be supplied; a missing extra reads as 0 and is
					// passed to getStringArray as is.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both a non-empty filename and the flag; a null filename passes this
					// test and is then refused by savePlaylist with ERROR_SAVING.
					boolean autoSave = (!"".equals(saveFilename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expanded = null;
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (this.expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);

								// The builder starts from the existing track arrays, so addTracks
								// places the resource tracks after them.
								this.expander.files = playlist.files;
								this.expander.titles = playlist.titles;
								this.expander.descriptions = playlist.descriptions;
								this.expander.trackTypes = playlist.trackTypes;

								expanded = this.expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// A cancel during addTracks or build is reported as cancelled even when build
					// returned a playlist.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootId);
						return;
					}
					if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, which is stored just below.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null)
						{
							Intent originatorMsg = new Intent();
							originatorMsg.setAction(BROADCAST_PLAYLIST_EXPANDED);
							originatorMsg.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expanded;

							originatorMsg.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcastManager.sendBroadcast(originatorMsg);
						}
						// Runs on the same worker thread after the broadcast, so the status moves
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (autoSave)
						{
							savePlaylist(expanded, saveFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rootId);
					}
				}
				else
				{
					// Expanding needs an earlier successful load or a call to setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Whatever playlist is current is saved; if none is, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a job already running instead of waiting behind it. The cancel intent is still passed to
		// super, which queues it for onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The action string is the same as ACTION_LOAD, and the max age of 0 accepts the file however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862005_972a7d8fcf.PlaylistManager.action.LOAD", null, context,
				Audioplayer_1586862005_972a7d8fcf_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (this.loader != null) {
			try
			{
				// Taken before the read so the time spent reading does not count toward the file's
				// age.
				long timestamp = System.currentTimeMillis();
				this.loader.read(this, filename);
				if ((this.loader.isCancelled()) || (this.loader.isFailed()))
				{
					return playlist;
				}
				long lastModified = this.loader.timestamp;
				long age = timestamp - lastModified;
				// With a limit of 86,400,000 ms, a file last written 90,000,000 ms ago gives age >
				// limit and becomes STALE; a timestamp in the future gives a negative age and is
				// also STALE. A limit of 0 or less skips both checks.
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// AudioService is told about the playlist before the caller stores it and sends
				// the LOADED broadcast.
				playlist = this.loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException x)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename gives ERROR_SAVING, and the error broadcast
		// includes the filename only when it is non-null.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Becoming the loader while the status is SAVING is what makes onDestroy leave this write
		// running.
		this.loader = new Playlist.PlaylistFile(playlist);
		if (this.loader == null) {
			return;
		}
		try
		{
			this.loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException x)
		{
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_STATUS)))
		{
			retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	/**
	 * True for LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True for SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the in-memory status first, since broadcastError reads it, then persists it for
	 * readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		storeStatus(PREF_STATUS, status);
	}

	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent originatorMsg = new Intent();
		originatorMsg.setAction(BROADCAST_PLAYLIST_SAVED);
		originatorMsg.addCategory(Intent.CATEGORY_DEFAULT);
		originatorMsg.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(originatorMsg);
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must check
	 * that they are present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent originatorMsg = new Intent();
		originatorMsg.setAction(BROADCAST_ERROR);
		originatorMsg.addCategory(Intent.CATEGORY_DEFAULT);
		originatorMsg.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			originatorMsg.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			originatorMsg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(originatorMsg);
	}

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public Audioplayer_1586862005_972a7d8fcf_PlaylistManager()
	{
		super("Audioplayer_1586862005_972a7d8fcf_PlaylistManager");
	}
}
