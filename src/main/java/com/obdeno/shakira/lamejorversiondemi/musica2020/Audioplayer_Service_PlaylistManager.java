/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences under "STATUS", so the static helpers can query
 * progress without a reference to the service. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND uses as its base and SAVE writes out, and AudioService is
 * told of each load and expansion. A CANCEL request is handled in onStartCommand: it sets a flag
 * and marks the running file operation or playlist build as cancelled, and onHandleIntent checks
 * these after loading and expanding.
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

public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * PREFIX names the preferences file and begins every action and broadcast name. Extra keys use
     * EXTRA_PREFIX instead, so each key must be built from the right one.
     */
    private static final String PREFIX =
    		"com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862193_78248c142e.PlaylistManager";

    private static final String EXTRA_PREFIX =
    		"com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager";

    /**
     * Static, so the playlist outlives any single instance of the service and is shared with the
     * static getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcaster;


    public Audioplayer_Service_PlaylistManager() {
        super("Audioplayer_1586862193_78248c142e_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(PREFIX + ".action.LOAD", 
        		null, context, Audioplayer_Service_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        // 0: accept a playlist of any age
        intent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only in the fresh case. A cancelled or failed read returns null without
     * setting any status, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	PlaylistStatus loadingError = null; 
    	
    	playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null) {
        	try {
        		// Taken before the read, so the age is measured from when reading began.
        		long now = System.currentTimeMillis();
        		playlistStorage.read(this, filename);
		        // A non-positive maxAgeMillis accepts any age. Otherwise now minus timestamp must
		        // lie in 0..maxAgeMillis. With the 24 h default of 86,400,000, a file stamped 2 h
		        // ago (7,200,000) is FRESH, while one stamped 25 h ago or in the future (a
		        // negative age) is STALE.
		        if (playlistStorage.isCancelled() || 
		        		playlistStorage.isFailed()) {
		        	// opening was cancelled or failed
		        } else if (maxAgeMillis <= 0 ||
		        		((now - playlistStorage.timestamp) <= maxAgeMillis &&
		        				(now - playlistStorage.timestamp) >= 0)) {
			        playlist = playlistStorage.toPlaylist(this);
			        updateStatus(PlaylistStatus.FRESH);
			        // AudioService hears of the playlist here, before onHandleIntent runs its
			        // cancel check and sends the LOADED broadcast.
			        AudioService.onPlaylistLoaded(playlist);
		        } else {
		        	// playlist is too old
					updateStatus(PlaylistStatus.STALE);
		        }
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get its own status.
				loadingError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadingError = PlaylistStatus.ERROR_LOADING;
			}
        }
        
        if (loadingError != null) {
        	updateStatus(loadingError);
        }

        return playlist;
    }
    
    /**
     * The stored names come from status.name(), so valueOf maps them back. A name that is not a
     * constant of the enum would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Assume the status is UNKNOWN until the first instance
    	// of this service has written the current status. 
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(
        		PREFIX, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		currentStatus = PlaylistStatus.valueOf(
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}

    	return currentStatus;
    }
   
    static public String getActionPrefix() {
    	return PREFIX + ".";
    }
    
    /**
     * Seeds the base playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. A write that throws IOException falls
     * through to the error path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	        updateStatus(PlaylistStatus.SAVING);
	        playlistStorage = new Playlist.PlaylistFile(playlist);
	        if (playlistStorage == null) {
	        	return;
	        }
	        try {
		        playlistStorage.write(this, filename);
		        updateStatus(PlaylistStatus.SAVED);
		        this.broadcastPlaylistSaved(filename);
		        return;
	        } catch (IOException e) {
				e.printStackTrace();
			}
    	}
        // Reached for a null playlist, a null or empty filename, or a failed write. The error
        // broadcast carries ERROR_SAVING.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * broadcastError reads the status field, so every error path calls this first to make the
     * broadcast carry the new reason.
     */
    private void updateStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	writeStatus("STATUS", newStatus);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + ".broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so a readStatus that runs after updateStatus
    			// returns sees the new value.
    			editor.commit();
    		}
    	}
    }

    /**
     * Filename and id are added only when non-null, so receivers must allow either extra to be
     * missing.
     */
    private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + ".broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_PREFIX + ".extra.STATUS", 
    			status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
    	}
    	if (id != null) {
    		intent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", id);
    	}
		this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status, which stays in preferences after the service stops,
     * so they report the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A running read or write is marked cancelled unless the status is SAVING, so a save in
    	// progress is not marked.
    	if (status != PlaylistStatus.SAVING && 
    			playlistStorage != null && 
    			(playlistStorage.isReading() ||
    					playlistStorage.isWriting())) {
    		// mark the running file operation as cancelled
    		playlistStorage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
    	}
    	if (playlistBuilder != null &&
    			(playlistBuilder.isStarted() ||
    					playlistBuilder.isRunning())) {
    		playlistBuilder.cancel();
    	}
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX + ".action.LOAD").equals(action)) {
            	updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
                // Defaults to 24 h (86,400,000 ms) when the extra is absent, while
                // createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(
                        EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A missing or empty filename fails before any file access, and the error
                // broadcast omits the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                	updateStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // loading was cancelled
                if (cancelled || 
                		(playlistStorage != null &&
	        			playlistStorage.isCancelled()) ||
	        			(playlistBuilder != null &&
	        			playlistBuilder.isCancelled())) {
                	// Cancellation overrides whatever status loadPlaylist set, even FRESH with a
                	// playlist in hand.
                	updateStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PREFIX + ".broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on a successful load.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", 
                    		filename);
                    localIntent.putExtra(
                            EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();     
                    localIntent.setAction(PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries NOT_FOUND, ERROR_LOADING or STALE, or LOADING when the read failed
                    // without an exception.
                    localIntent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
                    localIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if ((PREFIX + ".action.EXPAND").equals(action)) {
            											updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist playlist = null;
                // Read once, so a setCurrentPlaylist call during the build does not change the
                // base used.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                	playlistId = oldPlaylist.id;
                	// All four resource ids default to 0, which is not a valid resource id, so a
                	// caller has to supply every one.
                	int trackFilesResId = intent.getIntExtra(
                			EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
                	int trackTitlesResId = intent.getIntExtra(
                			EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
                	int trackDescriptionsResId = intent.getIntExtra(
                			EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
                	int trackTypesResId = intent.getIntExtra(
                			EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
                	String savePlaylistFilename = intent.getStringExtra(
                    		EXTRA_PREFIX + ".extra.FILENAME");
                	// A null filename passes this test, and savePlaylist then rejects it with
                	// ERROR_SAVING.
                	boolean saveAfterExpanding = !"".equals(savePlaylistFilename) && 
                			intent.getBooleanExtra(
                    		EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", 
                    		false);

	                // This flag is checked before building starts. The error broadcast carries the
	                // old playlist's id.
	                if (cancelled) {
	                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, oldPlaylist.id);
	                	return;
	                } else {
		                if (oldPlaylist != null) {
			                Resources resources = this.getResources(); 
							if (resources != null) {
								// The expanded playlist keeps the old id, title, description,
								// author, category and imageUrl, and only adds the tracks.
								playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
								if (playlistBuilder != null) {
									String[] trackFiles = resources.getStringArray(trackFilesResId);
									String[] trackTitles = resources.getStringArray(trackTitlesResId);
									String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistBuilder.description = oldPlaylist.description;
									playlistBuilder.author = oldPlaylist.author;
									playlistBuilder.category = oldPlaylist.category;
									playlistBuilder.imageUrl = oldPlaylist.imageUrl;
									playlist = playlistBuilder.addTracks(
											trackFiles, trackTitles, trackDescriptions, 
											trackTypes).build();
								}
							}
	                	}
	                }
                                                                        		
	                // Only the builder's own state is checked here, and onStartCommand cancels it
	                // directly.
	                if (playlistBuilder != null && 
                			playlistBuilder.isCancelled()) {
	                	updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                    return;
	                }
	                if (playlist != null) {
            			// The status becomes EXPANDED and AudioService is told before
            			// currentPlaylist is replaced and the broadcast is sent.
            			updateStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(playlist);
	                	if (playlist != null) {
	                        Intent localIntent = new Intent();
	                        localIntent.setAction(PREFIX + 
	                        		".broadcast.PLAYLIST_EXPANDED");
	                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        localIntent.putExtra(EXTRA_PREFIX + 
	                                ".extra.PLAYLIST_ID", playlist.id);
	                        broadcaster.sendBroadcast(localIntent);
	                	}
	                	// Saving moves the stored status on to SAVED or ERROR_SAVING, so EXPANDED
	                	// does not remain the last value.
	                	if (saveAfterExpanding) {
		                    savePlaylist(playlist, savePlaylistFilename);
	                	}
            		} else {
                	    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	    broadcastError(null, playlistId);
	                }
                } else {
                    // With no current playlist, the error broadcast has neither a filename nor an
                    // id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }		        
            } else if ((PREFIX + ".action.SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                String savePlaylistFilename = intent.getStringExtra(
                		EXTRA_PREFIX + ".extra.FILENAME");
                // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
                savePlaylist(Audioplayer_Service_PlaylistManager.currentPlaylist, savePlaylistFilename);
            } else if ((PREFIX + ".action.CANCEL").equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the running request. The cancelled flag is
        // never cleared, so it stays set for the rest of this instance's life.
        if (intent != null &&
        		(PREFIX + ".action.CANCEL").equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistStorage != null) {
        		playlistStorage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        	}
        	if (playlistBuilder != null) {
        		playlistBuilder.cancel();
        	}
        	this.stopSelf();
        }
        // The CANCEL intent is still queued here, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

}
