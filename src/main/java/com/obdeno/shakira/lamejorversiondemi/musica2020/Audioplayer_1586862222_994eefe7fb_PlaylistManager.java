/*
 * Runs playlist work on a background queue. Load intents read a playlist file and check its age,
 * expand intents rebuild the current playlist with extra tracks from string-array resources, and
 * save intents write the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static query methods can read progress
 * from any component without a handle to the service. Results go out as local broadcasts carrying
 * the status name, file name and playlist id, and through the static current playlist, which load
 * and expand replace and save reads. A cancel intent is handled on the main thread so it can flag
 * work already running on the worker thread.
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

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread, hence the volatile fields.
 */
public class Audioplayer_1586862222_994eefe7fb_PlaylistManager extends IntentService {
	/**
	 * Serves both as the shared preferences file name for the status and as the prefix of every
	 * action and broadcast name.
	 */
	private static final String PREFIX = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862222_994eefe7fb.PlaylistManager";
	
	private static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    
    private static final String PLAYLIST_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance; it is set after a successful load or expand
     * and is the playlist that a save intent writes.
     */
    private static Playlist currentPlaylist;
    
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to preferences, and supplies the status name put into error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set only by a cancel intent, and no code here clears it, so every later load or expand
     * handled by this same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The zero max age overrides the one-day default that onHandleIntent applies when the extra is
     * absent, so a file loaded this way is never treated as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586862222_994eefe7fb_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means expiry is not used
        return intent;
    }
    
    public Audioplayer_1586862222_994eefe7fb_PlaylistManager() {
        super("Audioplayer_1586862222_994eefe7fb_PlaylistManager");
    }

	/**
	 * Reads the persisted status rather than the field, so it works without a running service and
	 * returns UNKNOWN until a status has first been stored; the stored text is always an enum name
	 * because putStatus writes name().
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    	final SharedPreferences preferences = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains(PLAYLIST_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return playlistStatus;
    }
    
    /**
     * The trailing dot lets callers append a suffix such as "broadcast.ERROR" to build the full
     * names used here.
     */
    public static String getPrefix() {
    	return PREFIX + ".";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;    	    	    	
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus playlistStatus = getStatus(context);    	    	    	
    	return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus playlistStatus = getStatus(context);    	    	    	
    	return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Marks a running read or write as cancelled and cancels a started or running expansion, but
     * leaves the loader alone while saving, so a write in progress is not interrupted.
     */
    @Override
    public void onDestroy() {
        // set state to cancelled to interrupt any ongoing loop
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
    		loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED; // signal load to stop
    	}
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
            	expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel arrives here before it would reach the queue, which lets it flip the flags
            // while onHandleIntent is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
                	loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED; // signal load to stop
            	}
                if (expander != null) {
                	expander.cancel();
                }
            	stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent matches none of its
        // branches for it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the limit is 24 × 60 × 60 × 1000 = 86400000 ms, one day;
            	// createLoadIntent passes 0 to turn expiry off.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename != null && !"".equals(filename)) {        		
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so even a successfully read
                    // playlist is reported as CANCELLED_LOADING through an error broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);                    	        
            		} else if (playlist != null) {
            			if (playlist != null) {
                			// send the broadcast saying we loaded the playlist
                	    	final Intent broadcastIntent = new Intent();
                	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	        
                	        // Updated before the broadcast is sent, so a receiver that calls
                	        // getCurrentPlaylist sees the new playlist.
                	        setCurrentPlaylist(playlist);
                	        
                	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	        broadcaster.sendBroadcast(broadcastIntent);
            			}
        			} else {
                    	// send the broadcast saying the playlist was not loaded
                    	final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. It can also be LOADING, when the loader failed without
                        // throwing, or FRESH, when toPlaylist returned null.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcaster.sendBroadcast(broadcastIntent);
            		}
            	} else {
            		// bad file name
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);                    	        
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion builds on whatever playlist the last load or expand left, so a load
            	// must have succeeded first, or the else branch reports ERROR_EXPANDING with no
            	// id.
            	final Playlist oldPlaylist = getCurrentPlaylist();
            	if (oldPlaylist != null) {
	            	final String oldPlaylistId = oldPlaylist.id;
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null file name passes the empty check, because "".equals(null) is false;
	            	// the save is then attempted and savePlaylist reports ERROR_SAVING.
	            	final boolean savePlaylist = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
	            	Playlist newPlaylist = null;
	            	// A cancel that arrived before this intent stops the expansion here, before
	            	// any resources are read.
	            	if (cancelled) {
	            		newPlaylist = null;
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, oldPlaylistId);
	                	return;
	            	} else if (oldPlaylist != null) {
	    				final Resources resources = getResources();
	    				if (resources != null) {
		    				// Kept in a field so a cancel or onDestroy on the main thread can call
		    				// cancel() on it while tracks are being added.
		    				this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
		    				if (this.expander != null) {
		    					// Each id extra must name a string-array resource; the four arrays
		    					// are handed to addTracks in the same order.
		    					final String[] files = resources.getStringArray(filesResId);
		    					final String[] titles = resources.getStringArray(titlesResId);
		    					final String[] descriptions = resources.getStringArray(descriptionsResId);
		    					final String[] trackTypes = resources.getStringArray(trackTypesResId);
		    					
		    					this.expander.description = oldPlaylist.description;
		    					this.expander.imageUrl = oldPlaylist.imageUrl;
		    					this.expander.author = oldPlaylist.author;
		    					this.expander.category = oldPlaylist.category;
		    					// Copies the old metadata so the rebuilt playlist keeps the same
		    					// id, title, description, image, author and category, with the
		    					// extra tracks added.
		    					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    					}	    				
	    				}
	            	}
	            	// A cancel during addTracks or build is checked before the result, so a built
	            	// playlist can still end as CANCELLED_EXPANDING.
	            	if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
	            	} else {
	            		if (newPlaylist != null) {
		                	setStatus(PlaylistStatus.EXPANDED);
		            		// AudioService receives the expanded playlist.
		            		AudioService.onPlaylistExpanded(newPlaylist);
		
		            		// send the broadcast saying we expanded the playlist
		            		if (newPlaylist != null) {
		                        final Intent broadcastIntent = new Intent();
		                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                        // Replacing the current playlist before saving means the save
		                        // below writes the expanded version.
		                        setCurrentPlaylist(newPlaylist);
		                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		                        broadcaster.sendBroadcast(broadcastIntent);
		            		}
		        			// Runs on the same worker thread after the expanded broadcast, so
		        			// SAVED or ERROR_SAVING follows EXPANDED.
		        			if (savePlaylist) {
		        				savePlaylist(newPlaylist, filename);
		        			}
	            		} else {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, oldPlaylistId);                	
	            		}
	            	}
            	} else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves the current playlist as it stands; if none is set, or the file name is
            	// null or empty, savePlaylist reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final Playlist savePlaylist = getCurrentPlaylist();
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(savePlaylist, filename);
    		}
        }
    }
    
    /**
     * Every path that does not return after a successful write ends in ERROR_SAVING with an error
     * broadcast, including bad arguments and an IOException.
     */
    private void savePlaylist(final Playlist savePlaylist, final String filename) {
    	if (savePlaylist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Stored in the shared loader field, so a cancel intent can mark it CANCELLED, while
        	// onDestroy skips it during SAVING.
        	loader = new Playlist.PlaylistFile(savePlaylist);
        	if (loader == null) {
        		return;
        	}
        	try {
        		loader.write(this, filename);
            	setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
        		return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    /**
     * Receivers tell the kind of failure apart by the status extra; the file name and playlist id
     * are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);    	
    }

	/**
	 * Updates the field first and then persists, so broadcasts built on this thread and the static
	 * getters agree on the latest status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	putStatus(PLAYLIST_STATUS, newStatus);
    }
    
    private void putStatus(final String key, final PlaylistStatus status) {
    	final SharedPreferences preferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		final SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit() writes synchronously, so the status is stored before any broadcast that
    			// follows it is sent.
    			editor.commit();
    		}
    	}
   }
    
    private void broadcastPlaylistSaved(final String filename) {
    	final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
	/**
	 * Returns null for stale, missing, unreadable, failed or cancelled files and leaves the reason
	 * in status; a failed or cancelled read without an exception leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
    	if (loader != null) {
    		try {
    			// The time is taken before reading, so a slow read does not add to the measured
    			// age.
    			final long now = System.currentTimeMillis(); 
    			loader.read(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				// For example, with the one-day limit, a timestamp 90000000 ms before now
    				// gives an age above 86400000 and so STALE; a timestamp later than now gives a
    				// negative age and is also stale, while a max age of 0 skips the check.
    				final long ageMillis = (now - loader.timestamp);
    				// if max age is 0 then it means there is no expiry set; if it is > 0 then check if the expiry is exceeded
    				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
    					// file is too old
           				setStatus(PlaylistStatus.STALE);
           				return playlist;
    				} else {
    					// AudioService is told about the loaded playlist here, before
    					// onHandleIntent checks for cancellation.
    					playlist = loader.toPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(playlist);
    				}
    			}
    		} catch (FileNotFoundException fnfe) {
            	// Caught before the general IOException, since FileNotFoundException is a
            	// subclass, so a missing file gets its own NOT_FOUND status.
            	setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    	    	e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		return playlist;
    }
}
