/*
 * Handles playlist load, expand and save requests on an IntentService worker thread, one at a
 * time, and reports each outcome as a local broadcast. The playlist being worked on lives in a
 * static field that other code reads and sets through static methods. A successful load or expand
 * replaces it and hands the new playlist to AudioService. Every status change goes into a volatile
 * field and into SharedPreferences, so static helpers such as isLoading work from any Context. A
 * CANCEL intent, seen on the main thread in onStartCommand, marks the running file read or
 * builder, and onHandleIntent checks those marks afterwards.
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

public class PlaylistManager extends IntentService {

    static final String ACTION_LOAD = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.action.SAVE";
    /**
     * onHandleIntent has branches for LOAD, EXPAND and SAVE only. CANCEL is acted on in
     * onStartCommand, and when the queued CANCEL intent later reaches onHandleIntent, no branch
     * matches it.
     */
    static final String ACTION_CANCEL = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of four string arrays that the EXPAND branch reads and passes together to
     * addTracks; each defaults to 0 when the extra is absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obdeno.shakira.lamejorversiondemi.musica2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS. The product is 24 * 60 * 60 *
     * 1000 = 86,400,000, which fits in an int, so the product does not overflow before widening to
     * long.
     */
    private static final long MAX_PLAYLIST_FILE_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    private static final String PREFS_FILENAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.Audioplayer_1586862054_00ebea2dfa.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; load and expand write it on the worker thread,
     * while setCurrentPlaylist and getCurrentPlaylist let other code swap or read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread; broadcastNotLoaded and broadcastError send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written only in onStartCommand and only to true, so once set it stays set for the life of
     * this instance.
     */
    private volatile boolean cancelled;
    /**
     * These two hold the operation in progress, assigned before the work starts, so that
     * onStartCommand and onDestroy can mark it cancelled mid-run. Each is replaced by the next
     * operation of its kind and not cleared afterwards.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Audioplayer_1586862054_00ebea2dfa_PlaylistManager");
    }

    /**
     * Explicit intent naming this class, for use with startService; the file is read with no age
     * limit.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the file and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. It returns a playlist only
     * when FRESH. If the read reports cancelled or failed, it returns null and leaves the status
     * the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long loadTime = System.currentTimeMillis();

                playlistFile.read(this, filename);

                if (!playlistFile.isCancelled() &&
                        !playlistFile.isFailed()) {
                    // Verify that the file is not too old
                    long ageMillis = loadTime - playlistFile.timestamp;
                    // With the default limit of 86,400,000 ms, a file stamped 10 hours earlier has
                    // an age of 36,000,000 and is FRESH. One stamped 25 hours earlier is STALE, as
                    // is one with a future timestamp, whose age is negative. A limit of 0 or below
                    // accepts any age.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation or stores it as current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service and reflects the last
     * setStatus call. It returns UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                PlaylistManager.PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PlaylistManager.PREF_STATUS))) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    public static String getPrefix() { return PlaylistManager.PREFS_FILENAME + "."; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * EXPANDING counts as loading and as saving, so during an expand isExpanding, isLoading and
     * isSaving all return true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);

        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = PlaylistManager.getStatus(context);

        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastLoaded(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        // IntentFilter matching requires every category on the intent to be in the filter, so
        // receivers must register CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status sent is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the read
        // reported failure without throwing.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for every failed or cancelled operation; filename and playlist id are added only when
     * not null, so receivers must allow either to be missing.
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

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all skip the completed write
     * and end in ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) &&
                (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                    saved = true;
                } catch (IOException e) { e.printStackTrace(); }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL reaches a load or expand the worker is already
        // running instead of waiting in the queue behind it.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // The CANCEL intent is still passed to super below, which queues it for
            // onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished read or write as cancelled when the service is destroyed, except
        // while the status is SAVING.
        if ((status != PlaylistStatus.SAVING) &&
                (playlistFile != null) &&
                (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if ((playlistBuilder != null) &&
                (playlistBuilder.isStarted() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    /**
     * Keeps the field, read by broadcasts and onDestroy, in step with the stored value, read by
     * the static helpers. Calling it before a broadcast lets the broadcast carry the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //
                // Load the playlist
                //
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from buildLoadIntent carry 0 and skip the age check; an intent without
                // the extra gets the 24-hour default.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_FILE_AGE_MILLISECS);

                if ((filename != null) &&
                        !"".equals(filename)) {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result. A cancel after a successful read
                    // therefore reports CANCELLED_LOADING and the playlist is not made current,
                    // though loadPlaylist has already set FRESH and handed it to AudioService.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        currentPlaylist = playlist;
                        broadcastLoaded(filename, playlist.id);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // Missing file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                //
                // Expand the current playlist into a new playlist
                //
                Playlist newPlaylist = null;

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);

                    // "".equals(null) is false, so a missing filename with the flag set still
                    // makes save true, and savePlaylist then reports ERROR_SAVING.
                    boolean save = (!"".equals(filenameToSave) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (playlistBuilder != null) {
                                // Initialize the file arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Add the new playlist details
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.imageUrl = currentPlaylist.imageUrl;
                                playlistBuilder.author = currentPlaylist.author;
                                playlistBuilder.category = currentPlaylist.category;
                                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist, which becomes current below.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Make the expanded playlist the current one
                        PlaylistManager.currentPlaylist = newPlaylist;
                        broadcastExpanded(newPlaylist.id);

                        // The save runs after the EXPANDED broadcast. It moves the status to
                        // SAVING, then to SAVED with a saved broadcast or to ERROR_SAVING with an
                        // error broadcast.
                        if (save) {
                            savePlaylist(newPlaylist, filenameToSave);
                        }
                    } else {
                        // Expanding playlist failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding playlist failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //
                // Save the current playlist
                //
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // SAVING was just set above and is set again inside savePlaylist. A null current
                // playlist or a null or empty filename then moves it to ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

}
