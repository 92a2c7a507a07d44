/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a PlaylistFile, rejects it when
 * it is too old, and makes the result the static current playlist. An expand builds a new playlist
 * from that current one plus tracks from string-array resources, and a save writes the current
 * playlist to a named file. Each status change is stored both in a field and in private
 * preferences, and cancel intents reach the running store or builder through volatile fields.
 */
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

public class Audioplayer_1586862173_f75e6fd0c2_PlaylistManager extends IntentService {
    static final String PKG_NAME = "com.obdeno.shakira.lamejorversiondemi.musica2020";

    static final String ACTION_LOAD =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.action.LOAD";

    static final String ACTION_SAVE =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.action.SAVE";

    static final String ACTION_EXPAND =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.action.EXPAND";

    static final String ACTION_CANCEL =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.action.CANCEL";

    /**
     * Returns the same prefix that the action constants use after the package name, ending in a
     * dot, so callers can build keys in this class's namespace.
     */
    public static String getKeyPrefix() {
        return PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.";
    }

    private static final String PREFS_NAME =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager";

    /**
     * Single preference key under PREFS_NAME; it holds an enum constant name, which readStatus
     * parses back with valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    static final String EXTRA_FILENAME = PKG_NAME + ".PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = PKG_NAME + ".PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = PKG_NAME + ".PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = PKG_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = PKG_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read as a long: zero or a negative value turns the age check off, and a load intent without
     * this extra uses 86400000 ms, which is 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = PKG_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Honoured only when the filename extra is not the empty string; the expand branch shows how a
     * null filename is treated.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PKG_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_PLAYLIST_LOADED =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String
            ACTION_PLAYLIST_NOT_LOADED =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String
            ACTION_PLAYLIST_SAVED =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String
            ACTION_PLAYLIST_EXPANDED =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for every failure and cancellation, with the status name and, when known, the filename
     * or the playlist id.
     */
    private static final String ERROR_ACTION =
            PKG_NAME + ".Audioplayer_1586862173_f75e6fd0c2.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = PKG_NAME + ".PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = PKG_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the file of the latest load or save.
     */
    private volatile PlaylistFile store;

    /**
     * Set by an expand before building, so that a cancel intent or onDestroy on the main thread
     * can stop it.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Static, so it outlives each service instance: a later expand or save works on whatever an
     * earlier load, expand or setCurrentPlaylist left here.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a cancel intent and never cleared in this instance; load checks it after reading
     * and expand checks it before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last value written to preferences; error broadcasts send its name, so it must be
     * set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1586862173_f75e6fd0c2_PlaylistManager() {
        super("Audioplayer_1586862173_f75e6fd0c2_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate because the service's context is attached only after construction.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write underway during SAVING is left to finish, while a read or write under any other
        // status is marked cancelled through its state field.
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isReading() || store.isWriting())) {
            store.state =
                    PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null) {
            // Only an expander that has started or is still running is cancelled.
            if (expander.isStarted() ||
                    expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // a cancel takes effect at once instead of waiting behind a long load; super still
            // queues the intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state =
                            PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for a
                // store or expander that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the limit is 86400000 ms; createLoadIntent always sends 0 instead.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            // A null or empty name fails before any file access; a null name leaves the filename
            // extra out of the error broadcast, but an empty one is still sent.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself; if the store ends
            // cancelled or failed, it returns null and leaves the status at LOADING.
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over a loaded result: the check covers the cancel flag, the store
            // just read, and any expander this instance still holds.
            if (cancelled || (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static field is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist already see the new playlist.
                    currentPlaylist = playlist;

                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            } else {
                // Carries the status name so receivers can tell STALE, NOT_FOUND, ERROR_LOADING,
                // or a LOADING left by a failed read, apart.
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            // Taken as a snapshot of the static field, so a setCurrentPlaylist call during the
            // build does not change the base.
            final Playlist basePlaylist = currentPlaylist;
            String basePlaylistId = null;
            String filename;
            boolean saveAfterExpanding;
            int filesId, titlesId, descriptionsId, trackTypesId;
            if (basePlaylist != null) {
                basePlaylistId = basePlaylist.id;
                // Each id defaults to 0 and must name a string-array resource; getStringArray
                // throws Resources.NotFoundException for an id it does not know.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the flag set saveAfterExpanding is
                // true and savePlaylist then reports ERROR_SAVING; an empty filename turns saving
                // off without an error.
                saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            // Only a cancel already seen before the build stops here; one that arrives during the
            // build is caught by the expander check after it.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, basePlaylist.id);
                playlist = null;
                return;
            } else if (basePlaylist != null) {
                final Resources res = getResources();
                playlist = null;
                if (res != null) {
                    // Stored in the field before building so that the main thread can cancel it
                    // during addTracks or build.
                    expander =
                            new PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (expander != null) {
                        String[] filesArray = res.getStringArray(filesId);
                        String[] titlesArray = res.getStringArray(titlesId);
                        String[] descriptionsArray = res.getStringArray(descriptionsId);
                        String[] trackTypesArray = res.getStringArray(trackTypesId);

                        // The new playlist keeps the base id and title from the constructor and
                        // copies these four fields, so only the tracks come from the resources.
                        expander.author = basePlaylist.author;
                        expander.imageUrl = basePlaylist.imageUrl;
                        expander.description = basePlaylist.description;
                        expander.category = basePlaylist.category;

                        playlist =
                                expander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                    }
                }
            } else {
                playlist = null;
            }

            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, basePlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the new playlist before the static field and the broadcast
                // are updated.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();

                    playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // The save runs in the same worker call after the broadcast, so receivers hear of
                // the expansion before the file is written; the status then moves on to SAVING,
                // and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, basePlaylistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever the static field holds at this moment; a null playlist or a missing
            // filename ends as ERROR_SAVING with an error broadcast.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
            return;
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        final Playlist playlist;
        store = new PlaylistFile();
        if (store == null) {
            return null;
        }
        try {
            // Time is taken before reading, so the time spent in read does not add to the age.
            final long now = System.currentTimeMillis();
            store.read(this, filename);
            if (store.isCancelled() || store.isFailed()) {
                return null;
            }
            // Example: with now at 10000 and a timestamp of 4000, the age is 6000, which is stale
            // for a maxAge of 5000 but fresh for 7000; a timestamp later than now gives a negative
            // age, which is also stale.
            final long age = now - store.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before the caller's cancel check, so it hears of a load
            // even when that load is then reported as cancelled.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the store field so that onDestroy sees this write; a write under SAVING status
        // is not cancelled there.
        store = new PlaylistFile(playlist);
        if (store == null) {
            return;
        }

        try {
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status change goes through here to keep the field and the preference equal; commit
     * writes synchronously, so other components read the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_KEY, status);
    }

    private void putStatusPref(final String key, final PlaylistStatus value) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (p == null) return;
        SharedPreferences.Editor editor = p.edit();
        if (editor == null) return;
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when nothing has been stored; the text was written with name(), so valueOf
     * maps it back, and it throws IllegalArgumentException for any other text.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences p =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (p == null || !p.contains(STATUS_KEY)) return retval;
        String strStatus = p.getString(STATUS_KEY,
                PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(strStatus);
    }

    /**
     * These checks read the stored value, which stays at the last status set, so they report the
     * last recorded step rather than whether a worker is still running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends a max age of 0, which turns the staleness check off, so any readable file loads.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent retval;
        retval = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1586862173_f75e6fd0c2_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retval;
    }

    private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();

        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Reads the status field, so callers set the failure status first; a null filename or id
     * leaves that extra out.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(Audioplayer_1586862173_f75e6fd0c2_PlaylistManager.ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(Audioplayer_1586862173_f75e6fd0c2_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(Audioplayer_1586862173_f75e6fd0c2_PlaylistManager.EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Static accessors to the same field that the worker writes after a load or an expand.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
