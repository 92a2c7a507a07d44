/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a stored
 * playlist and checks its age, EXPAND builds a larger playlist from four string-array resources,
 * SAVE writes the current playlist, and CANCEL stops work already running. The static
 * currentPlaylist links these steps: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so
 * a LOAD or setCurrentPlaylist must come before them. Each step records its status both in a field
 * and in private shared preferences, which the static readStatus, isLoading, isExpanding and
 * isSaving read without a service instance. Results go out as local broadcasts carrying the status
 * name, the filename or the playlist id.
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

/***
 * Manages loading, saving and expanding of the current
 * playlist based on intents received.
 */
public class Audioplayer_1586862036_7164a44eb3_PlaylistManager extends IntentService {
	/**
	 * Prefix of the intent actions, broadcasts and preferences of this service.
	 */
	private static final String PKG_NAMESPACE = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862036_7164a44eb3.";
	
    /**
     * Intent action for loading a playlist from a file.
     */
    private static final String ACTION_LOAD = PKG_NAMESPACE + "PlaylistManager.action.LOAD";
    /**
     * Extra keys use a prefix that differs from PKG_NAMESPACE, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age in milliseconds; 0 or less disables the age check, and onHandleIntent defaults a
     * missing value to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Intent action for saving a playlist to a file.
     */
    private static final String ACTION_SAVE = PKG_NAMESPACE + "PlaylistManager.action.SAVE";
    
    /**
     * Intent action for expanding the specified playlist.
     */
    private static final String ACTION_EXPAND = PKG_NAMESPACE + "PlaylistManager.action.EXPAND";
    /**
     * Resource ids of the four string arrays read by EXPAND; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string; see onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent action for cancelling the current background process.
     */
    private static final String ACTION_CANCEL = PKG_NAMESPACE + "PlaylistManager.action.CANCEL";

    /**
     * Intent broadcast for notifying that a playlist could not be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_NAMESPACE + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Intent broadcast for notifying the completion of a loading operation.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = PKG_NAMESPACE + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carried by the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Intent broadcast for notifying the completion of a saving operation.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = PKG_NAMESPACE + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent broadcast for notifying the completion of an expanding operation.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = PKG_NAMESPACE + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent broadcast for notifying an error.
     */
    private static final String BROADCAST_ERROR = PKG_NAMESPACE + "PlaylistManager.broadcast.ERROR";

    /**
     * Name of the PlaylistStatus at the moment a not-loaded or error broadcast is sent.
     */
    private static final String EXTRA_STATUS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.STATUS";

    /**
     * Name of the shared preferences holding the status.
     */
    private static final String PREFS_NAME = PKG_NAMESPACE + "PlaylistManager";
    
	/**
	 * The storage location and options for the playlist being managed.
	 */
	private volatile Playlist.PlaylistFile file;
	
	/**
	 * The playlist expander.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Flag indicating whether the current background processing operations
	 * should be cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so it outlives each service instance and can be read or set by other classes without
	 * binding; LOAD and EXPAND replace it, SAVE reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts stay inside this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile like file, expander and cancelled, because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent runs on the worker thread; setStatus also writes this value
	 * to the preferences that other components read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Creates an IntentService.
     */
	public Audioplayer_1586862036_7164a44eb3_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super(Audioplayer_1586862036_7164a44eb3_PlaylistManager.class.getSimpleName());
    }

	/**
	 * Creates an loadIntent for loading a playlist from the specified <code>file</code>.
	 * The maximum age is set to 0, so the stored file is never treated as stale.
	 * 
	 * @param context the context
	 * @param filename the name of the file on the internal storage containing
	 *   the playlist
	 *   
	 * @return the created loadIntent
	 */
    static Intent loadIntent(final Context context, final String filename) {
        // Explicit intent addressed to this class, so startService delivers it here.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586862036_7164a44eb3_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        
        // A max age of 0 disables the staleness check
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return loadIntent;
    }

    /**
     * Loads the playlist stored in <code>filename</code>. A <code>maxAge</code>
     * of 0 or less accepts the file whatever its age.
     * The status is set to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * 
     * @param filename
     * @param maxAge
     * @return the loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
		// The time is taken before file.read, so the time spent loading does not count toward the
		// file's age.
		Playlist playlist = null;
		// Each load replaces the file field, so onStartCommand and onDestroy cancel this read
		// rather than an earlier one.
		file = new Playlist.PlaylistFile();
		if (file != null) {
			try {
				long currentTime = System.currentTimeMillis();
				
				file.read(this, filename);
				// When the read is cancelled or failed, no status is set here, so it stays LOADING
				// and null is returned.
				if (!file.isCancelled() && !file.isFailed()) {
					// Example: maxAge 86400000 and a timestamp two hours old give age 7200000,
					// within range, so FRESH; a timestamp in the future gives a negative age and
					// STALE unless maxAge is 0 or less.
					long age = currentTime - file.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = file.toPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file is stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

	/**
	 * Reads the status written by setStatus, or UNKNOWN when none has been stored; valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ constant starts with this prefix; the EXTRA_ keys and
	 * PREFS_NAME do not.
	 */
	public static String getActionPrefix() {
		return PKG_NAMESPACE + "PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE intent works on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, because an expansion may end by
	 * saving its result.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so the status is stored before the caller goes on to send its
	 * broadcast.
	 */
	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A file being read, or being written while status is not SAVING, is marked cancelled; a
    	// save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING) {
	    	if (file != null) {
	    		if (file.isReading() || file.isWriting()) {
	    			file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	    		}
	    	}
    	}
    	// A started or running expansion is cancelled on destroy whatever the status.
    	if (expander != null) {
    		if (expander.isRunning() || expander.isStarted()) {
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
            	// Status becomes LOADING before the filename is checked, so an empty or null name
            	// moves straight on to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if ((filename != null) && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, maxAge);

            		// Cancellation is checked after loadPlaylist returns, so a cancelled load
            		// reports CANCELLED_LOADING and an error broadcast even if the read itself
            		// finished.
            		if (cancelled || ((file != null) && file.isCancelled()) || ((expander != null) && expander.isCancelled())) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
            		} else if (playlist == null) {
                    	Intent notLoadedIntent = new Intent();
                    	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    	notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(notLoadedIntent);
            		} else {
                    	if (playlist != null) {
	                    	Intent loadedIntent = new Intent();
	                    	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// currentPlaylist is set before the broadcast, so receivers that call
	                    	// getCurrentPlaylist see the new playlist.
	                    	currentPlaylist = playlist;
	                    	loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    	broadcastManager.sendBroadcast(loadedIntent);
                    	}
            		}
            	} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null) {
                	final String playlistId = playlist.id;
            		// A missing id reads as 0, and Resources.getStringArray throws
            		// Resources.NotFoundException for an id that names no resource.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// Example: a filename of "" disables saving; a null filename still allows it,
            		// and savePlaylist then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = ("".equals(saveToFilename)==false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		Playlist expandedPlaylist = null;
            		// Only the cancelled flag is checked before building; the expander's own
            		// cancellation is checked after build returns.
            		if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
            		} else if (playlist != null) {
            			Resources res = getResources();
            			if (res != null) {
            				// The builder is kept in a field so onStartCommand and onDestroy can
            				// cancel it while addTracks or build runs.
            				expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
            				if (expander != null) {
			            		String[] paths = res.getStringArray(filesResId);
			                	String[] titles = res.getStringArray(titlesResId);
			                	String[] descriptions = res.getStringArray(descriptionsResId);
			                	String[] contentTypes = res.getStringArray(trackTypesResId);
			                	
			                	// The new playlist keeps the id, title, description, image, author
			                	// and category of the current one; only the tracks come from the
			                	// resources.
			                	expander.description = playlist.description;
			                	expander.imageUrl = playlist.imageUrl;
			                	expander.author = playlist.author;
			                	expander.category = playlist.category;
			                	
			            		// The four arrays are passed as read; their lengths are not
			            		// compared here.
			            		expandedPlaylist = expander.addTracks(paths, titles, descriptions, contentTypes).build();
            				}
            			}
            		}
            		if ((expander != null) && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
            		} else {
                		if (expandedPlaylist != null) {
    						setStatus(PlaylistStatus.EXPANDED);
                    		// AudioService receives the expanded playlist, which replaces
                    		// currentPlaylist below.
                    		AudioService.onPlaylistExpanded(expandedPlaylist);
                    		
                    		if (expandedPlaylist != null) {
	                    		Intent expandedIntent = new Intent();
	                    		expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    		// Replacing currentPlaylist means a later SAVE writes the expanded
	                    		// playlist.
	                    		currentPlaylist = expandedPlaylist;
	                    		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                    		broadcastManager.sendBroadcast(expandedIntent);
                    		}
                    		
                    		// Saving runs after the expanded broadcast, so the status moves from
                    		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    		if (saveAfterExpanding == true) {
                    			savePlaylist(expandedPlaylist, saveToFilename);
                    		}
                		} else {
	        				setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, playlistId);
                		}
            		}
            	} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
            	// the filename is null or empty.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	/**
	 * Keeps the field and the stored preference in step; broadcasts read the field.
	 */
	private void setStatus(final PlaylistStatus value) {
		this.status = value;
		storeStatus("STATUS", value);
	}

	/**
	 * Null until a load or expansion succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastSaved(final String filename) {
    	Intent savedIntent = new Intent();
    	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(savedIntent);
    }

	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell cancellation from failure.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Both the EXPAND and SAVE branches end here; a null playlist or a null or empty filename
	 * gives ERROR_SAVING without touching the file field.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The file field is replaced, so onDestroy now sees a writer, which it leaves running
			// while status is SAVING.
			file = new Playlist.PlaylistFile(playlist);
			
			if (file != null) {
				try {
					file.write(this, filename);
					
		        	setStatus(PlaylistStatus.SAVED);
		        	// SAVED is set only when write returns without an IOException.
		        	broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
                	broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// super.onStartCommand only queues intents for the worker thread, so CANCEL is acted
			// on here on the main thread to reach work that is already running.
			if (ACTION_CANCEL.equals(action)) {
				// Set the flag to stop any pending or currently running tasks
				cancelled = true;
				// Marking the file cancelled lets a read or write in progress see the cancel, and
				// a finished load then reports CANCELLED_LOADING.
				if (file != null) {
					file.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop this service itself
				this.stopSelf();
			}
		}
		// CANCEL is still passed on and queued, reaching onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
