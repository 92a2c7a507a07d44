/*
 * Keeps the audio cache map in use, which holds items keyed by URL, and ties it to a named cache
 * file, answering CacheController calls through a binder and action intents through
 * onStartCommand. The work itself runs in other services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater), and their local broadcasts come back through four inner
 * receivers that update the map and rebroadcast results to clients. The receivers and methods
 * share cache, currentFileName, the saving, loading and pending file names, pendingUrls and
 * foregroundCount. The foreground notification stays up while foregroundCount is above zero. When
 * the count falls back to zero, the current map is saved if lastChangeTime is newer than
 * lastSaveTime.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each CacheController item call is passed on to the current map. When no map is set, as after
 * onDestroy, the calls do nothing or return "", false or CacheItem.empty().
 */
public class AudioCacheService extends Service implements CacheController {

	// Error Message:
	private static final String ACTION_ERROR_MESSAGE =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.ERROR";
	/**
	 * broadcastError never sets this extra, so an error broadcast may arrive without any text.
	 */
	private static final String EXTRA_ERROR_MESSAGE =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.extra.ERROR_MESSAGE";
	/**
	 * What this holds depends on the action: the file name on status changes, the URL on per-item
	 * error messages, and "" on generic errors.
	 */
	private static final String EXTRA_FILE =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.extra.FILE";

	/**
	 * Holds ItemStatus.name() as a plain string, not the enum value.
	 */
	private static final String EXTRA_STATUS =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.extra.STATUS";

	// Item:
	private static final String ACTION_ITEM_DOWNLOADING =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.DOWNLOADING";
	private static final String ACTION_ITEM_DOWNLOADED =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.DOWNLOADED";
	private static final String ACTION_ITEM_DELETED =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.DELETED";

	/**
	 * Downloader broadcasts and outgoing client broadcasts use the same key, so one name is both
	 * read and written.
	 */
	private static final String EXTRA_FROM_URI =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.extra.FROM_URI";
	private static final String EXTRA_TO_PATH =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TO_PATH";

	// Cache:
	private static final String ACTION_ALREADY_IN_CACHE =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Sent by statusListener for every status change of an item in a map that has that listener
	 * attached.
	 */
	private static final String ACTION_STATUS_CHANGE =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.STATUS_CHANGE";

	// Loader:
	private static final String ACTION_CACHE_LOADED =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.LOADED";

	/**
	 * The file name goes out under this key to the loader and saver, and their broadcasts are
	 * matched on it when they come back.
	 */
	private static final String EXTRA_FILENAME =
		"com.obdeno.shakira.lamejorversiondemi.musica2020.extra.FILENAME";


	/**
	 * SharedPreferences file that holds only the not-found flags written by markNotFound.
	 */
	private static final String PREFS_FILENAME = "AudioCacheService";

	/**
	 * Prepended to a cache file name to form its flag key. For example, "old" is stored as
	 * "notfound_old".
	 */
	private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

	/**
	 * Passed to each AudioCacheMap this service creates and returned by defaultCacheSize(). It is
	 * not final.
	 */
	private static int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * onCreate creates this channel on Android 8.0 and later, and getNotificationBuilder posts to
	 * it.
	 */
	static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";

	// broadcasts:
	LocalBroadcastManager broadcastManager;

	// name of the file the current cache belongs to
	private String currentFileName = "";
	// file to load once the running save has finished
	private String pendingFileName = "";
	/**
	 * Saver broadcasts for any other name are ignored. startSaver will not start a second save
	 * under the name held here. Each saver outcome resets it to "".
	 */
	private String savingFileName;
	/**
	 * Loader results for any other name are dropped. startLoader skips a request for the name held
	 * here.
	 */
	private String loadingFileName;


	/**
	 * Ends the running save on SAVED, CANCELLED or ERROR. Each outcome clears savingFileName and
	 * then starts any load deferred in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null  &&
					fileName.equals(savingFileName)) {
					// Only a successful save advances lastSaveTime, to the time the save started,
					// so changes made while it wrote count as unsaved. After a cancel or error
					// hasChangesSinceSave stays true, so the next saveIfChanged tries again.
					lastSaveTime = saveStartTime;
					broadcastSaved(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null &&
					fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null &&
					fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;


	/**
	 * Follows each download through its DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR
	 * broadcasts. A broadcast concerns this cache when it carries currentFileName or the current
	 * map already holds its URL. Downloads the service counted lower foregroundCount when they
	 * end, and at zero the service saves and leaves the foreground.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUDIO_CACHE_FILENAME");
			// downloadWithIntent tags each request with the file current at that time. If the file
			// is switched before the download ends, isCurrent is false for its broadcasts.
			boolean isCurrent = filename != null && filename.equals(currentFileName);
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				// The URL is recorded as pending so that the later DOWNLOADED, CANCELLED or ERROR
				// broadcast can be matched with isPending.
				if (url != null  &&  url.length() > 0  &&
					(isCurrent || cache.containsItem(url))) {
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					cache.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADING);
					addPendingUrl(url);
					broadcastDownloading(url, path);
				}
			}
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null  &&  url.length() > 0) {
					if (isCurrent || cache.containsItem(url)) {
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The item is marked downloaded before the autoplay PendingIntent fires.
						cache.setItemFlag(url, true);
						cache.setItemStatus(url, CacheItem.ItemStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// doesn't matter
								}
							}
						}
						// wasPending must be read before the URL is removed below, because
						// isPending returns false after that.
						boolean wasPending = isCurrent || isPending(url);
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							// pendingUrls goes back to null when it is empty, and isPending and
							// addPendingUrl both treat null as an empty set.
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, path);
						// For example, with two counted downloads foregroundCount is 2. The first
						// DOWNLOADED leaves 1 and the notification stays. The second reaches 0,
						// starts a save if anything changed, and removes the notification with
						// stopForeground(true).
						if (wasPending) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								// Clamping at 0 stops an extra end broadcast from driving the
								// count below zero.
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This branch also runs when the block above handled the URL because the
					// current map holds it. Such an item is then updated both here and, through
					// the updater, in its own file.
					if (!isCurrent) {
						// the download belongs to another cache file: let the updater record it there
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null  &&  !filename.isEmpty()  &&
							url != null  &&  !url.isEmpty()  &&
							path != null  &&  !path.isEmpty()) {
							// The updater gets every extra of the received broadcast, plus the
							// file name, the URL as KEY and the path as PATH. Its reply comes back
							// to AudioCacheUpdaterReceiver.
							Intent downloadedIntent =
								new Intent("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.action.SET_DOWNLOADED",
										   null,
										   getApplicationContext(),
										   AudioCacheUpdater.class);
							if (intent != null) {
								downloadedIntent.putExtras(intent.getExtras());
							}
							downloadedIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUDIO_CACHE_FILENAME", filename);
							downloadedIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.KEY", url);
							downloadedIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
						}
					}
				}
			}
			// Uses the shared builder and the same notification id as startForeground, so the
			// foreground notification is updated in place. Its text is the base name of the target
			// path, for example "song.mp3" for "/dir/song.mp3".
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null  &&  url.length() > 0  &&
					(isCurrent || cache.containsItem(url))) {
					long bytesSoFar = intent.getLongExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TOTAL_BYTES", 0L);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";
					if (path != null) {
						fileName = baseName(path);
					}
					Notification notification =
						getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) totalBytes,
										 (int) bytesSoFar,
										 false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null  &&  url.length() > 0  &&
					(isCurrent || cache.containsItem(url))) {
					cache.setItemStatus(url, CacheItem.ItemStatus.CANCELLED);
				}
				// Only downloads that belong to the current file or that this service tracks
				// count against foregroundCount, whether or not the current map holds the URL.
				if (url != null  &&  url.length() > 0  &&
					(isCurrent  ||  isPending(url))) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra(EXTRA_FROM_URI);
				if (url != null  &&  url.length() > 0  &&
					(isCurrent || cache.containsItem(url))) {
					cache.setItemStatus(url,
							CacheItem.ItemStatus.ERROR);
					// If the broadcast message didn't include an error message, send a generic one:
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null  &&  errorMessage.length() > 0) {
						broadcastErrorMessage(errorMessage);
					} else {
						broadcastError();
					}
				}
				// As with CANCELLED, the count is lowered for current-file or tracked downloads
				// even when the map holds no such URL.
				if (url != null  &&  url.length() > 0  &&
					(isCurrent  ||  isPending(url))) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;


	/**
	 * Handles loader results in two modes, chosen by the MERGE_AND_DELETE extra. A plain load
	 * applies to the current file. A merge load, started by loadIfNotFound, folds an older file
	 * into the current cache and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null  &&  filename.length() > 0) {
					// A successful merge counts as a change, so lastChangeTime moves forward and
					// the next saveIfChanged writes the merged map under the current file.
					if (intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(filename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load is applied only while its file is still current. The result
						// for a file that was switched away from is dropped.
						if (filename.equals(currentFileName)) {
							// With mergeCurrent set to true, the map in use is merged into the
							// registered map if the two differ, so items added during the load are
							// kept.
							switchToFile(filename, true);
							if (filename.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null &&
					filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (!intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.MERGE_AND_DELETE", false)) {
					if (filename != null  &&
						filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Completes downloads handed to AudioCacheUpdater for other cache files. SAVED sends any
	 * autoplay intent and broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR release foreground
	 * counts only for URLs in pendingUrls.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.KEY");
				if (url != null  &&  url.length() > 0) {
					String path = intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.PATH");
					if (intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// doesn't matter
							}
						}
					}
					// Clients get DOWNLOADED in both branches; only the pending check decides
					// whether the count is lowered.
					boolean wasPending = isPending(url);
					if (wasPending) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, path);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, path);
					}
				}
			} else if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.KEY");
				if (url != null  &&  url.length() > 0  &&
					isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.KEY");
				if (url != null  &&  url.length() > 0  &&
					isPending(url)) {
					if (pendingUrls != null) {
						pendingUrls.remove(url);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Maps keyed by cache file name. startSaver registers a map here before sending only its name
	 * to the saver, and switchToFile and mergeAndDelete look maps up here by name.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Empty keys are ignored. A null cache removes the entry instead of storing it, since
	 * ConcurrentHashMap rejects null values. The registry is created on first use.
	 */
	public static void registerMap(final String key, final AudioCacheMap cache) {
		if (key != null  &&  key.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (cache != null) {
					caches.put(key, cache);
				} else {
					caches.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, before any registration, or when nothing is stored
	 * under the key.
	 */
	public static AudioCacheMap getMap(final String key) {
		if (key != null  &&  key.length() > 0  &&  caches != null) {
			return caches.get(key);
		}
		return null;
	}


	/**
	 * Writes true under the prefixed key that loadIfNotFound reads. apply() commits the change in
	 * the background. Null or empty names are ignored.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null  &&  fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean(NOT_FOUND_KEY_PREFIX + fileName, true);
					editor.apply();
				}
			}
		}
	}


	/**
	 * Registers the map, records the name in savingFileName and stamps saveStartTime, then starts
	 * AudioCacheSaver as a foreground service. A second request for the name already saving is
	 * dropped. A different name replaces savingFileName, so the earlier save's broadcasts no
	 * longer match and are ignored.
	 */
	private void startSaver(String fileName, AudioCacheMap cache) {
		if (fileName != null  &&  fileName.length() > 0  &&
			cache != null  &&
			!fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(fileName, cache);
			intent.putExtra(EXTRA_FILENAME, fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// Makes the map registered for fileName current; without one, a new map is created and the file is loaded into it
	private void switchToFile(final String fileName, final boolean mergeCurrent) {
		// isNew decides between creating a map and loading its file from storage, or reusing a map
		// that is already registered.
		boolean isNew;
		AudioCacheMap map = getMap(fileName);
		if (map == null) {
			map = new AudioCacheMap(DEFAULT_CACHE_SIZE,
							mapListener);
			isNew = true;
		} else {
			isNew = false;
			// A reused map gets this service's listeners, so its delete results and status changes
			// reach this service.
			map.mapListener = mapListener;
		}
		map.statusListener = statusListener;
		if (isNew) {
			cache = map;
			registerMap(fileName, cache);
			startLoader(fileName);
		} else {
			// setCurrentFile passes false when leaving a named file, because the old map has just
			// been saved under its own name and must not leak into the new one.
			if (mergeCurrent  &&
				cache != null  &&
				map != cache) {
				map.merge(cache);
			}
			cache = map;
		}
		// Set in both branches. A later LOADED result for this name is applied only while it
		// equals currentFileName.
		currentFileName = fileName;
	}



	/**
	 * Adopts the map the loader registered for an old file. The current map is merged into it, it
	 * becomes current under currentFileName, and the old file is deleted in the background,
	 * flagged not found and removed from the registry. Returns false and changes nothing when the
	 * name is empty, is the current file or has no registered map.
	 */
	private boolean mergeAndDelete(final String fileName) {
		if (fileName != null  &&  fileName.length() > 0) {
			if (!fileName.equals(currentFileName)) {
				AudioCacheMap loadedCache = getMap(fileName);
				if (loadedCache != null) {
					if (loadedCache != null) {
						loadedCache.mapListener = mapListener;
						loadedCache.statusListener = statusListener;
						if (loadedCache != cache  &&
							cache != null) {
							loadedCache.merge(cache);
						}
						// Registering under currentFileName makes the next save write the merged
						// content to the current file.
						cache = loadedCache;
						registerMap(currentFileName, cache);
					}
					// getFileStreamPath resolves the name inside the app's private files
					// directory. The file is flagged not found below whether or not it existed or
					// was deleted.
					File toDelete = getFileStreamPath(fileName);
					String path = toDelete.getAbsolutePath();
					if (toDelete.exists()) {
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onComplete(boolean deleted) {
							}
						}).execute(path);
					}
					markNotFound(this, fileName);
					// finally, remove that cache from the registry:
					if (fileName != null  &&  fileName.length() > 0  &&  caches != null) {
						caches.remove(fileName);
					}
					return true;
				}
			}
		}
		return false;
	}


	@Override
	public void setItemStatus(String key,
							  CacheItem.ItemStatus status) {
		if (cache != null) {
			cache.setItemStatus(key, status);
		}
	}

	/**
	 * Returns CacheItem.empty(), not null, when no map is set.
	 */
	@Override
	public CacheItem getItem(String key) {
		if (cache != null) { return cache.getItem(key); }
		return CacheItem.empty();
	}

	@Override
	public boolean containsItem(String key) {
		if (cache != null) { return cache.containsItem(key); }	return false;
	}

	@Override
	public void setItemSize(String key,
							int size) {
		if (cache != null) { cache.setItemSize(key, size); }
	}

	@Override
	public void setItemSizeAndStatus(String key,
									 int size,
									 CacheItem.ItemStatus status) {
		if (cache != null) { cache.setItemSizeAndStatus(key, size, status); }
	}

	@Override
	public boolean isCached(String key) {
		return cache != null  &&  cache.isCached(key);
	}

	@Override
	public String getFilePath(String key) {
		// Returns "" rather than null when no map is set, and likewise in getPartialPath and
		// getCacheDirPath.
		return cache != null  ?  cache.getFilePath(key)  :  "";
	}

	@Override
	public String getPartialPath(String key) {
		return cache != null  ?  cache.getPartialPath(key)  :  "";
	}

	@Override
	public void setItemFlag(String key,
							boolean downloaded) {
		if (cache != null) { cache.setItemFlag(key, downloaded); }
	}

	/**
	 * Binder-side download with no overwrite and no autoplay; the return value is the same as for
	 * downloadWithIntent.
	 */
	@Override
	public boolean download(String key) {
		return downloadWithIntent(key,
								  false,
								  false,
								  null);
	}

	/**
	 * Saves the map in use under fileName, whichever file that map was loaded from.
	 */
	private void saveCache(String fileName) {
		startSaver(fileName, cache);
	}


	/**
	 * Created once and reused. Each caller sets only some fields, so values such as progress carry
	 * over into later builds.
	 */
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;

	/**
	 * Sent instead of DOWNLOADED when downloadWithIntent finds the cached file already present.
	 */
	private void broadcastAlreadyInCache(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	// save&load cache handling:

	private long lastChangeTime;
	/**
	 * Changes are detected by time. Each status change and each applied load advance
	 * lastChangeTime, and a successful save sets lastSaveTime to saveStartTime.
	 */
	private long lastSaveTime;
	// when the running save started
	private long saveStartTime;

	/**
	 * For example, a save that starts at t=900 and a change at t=1000 leave lastSaveTime at 900,
	 * which is below 1000, so the change still counts as unsaved.
	 */
	private boolean hasChangesSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Always targets currentFileName. startSaver ignores the request when that name is empty or is
	 * already being saved.
	 */
	private void saveIfChanged() {
		if (hasChangesSinceSave()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Low-key ongoing notification without a timestamp. setOnlyAlertOnce keeps the frequent
	 * progress updates silent.
	 */
	private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), DOWNLOAD_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}


	/**
	 * Raised by each startForegroundNotification and lowered as counted downloads end.
	 * stopForeground is called only when it reaches zero.
	 */
	private int foregroundCount;

	/**
	 * Each call repeats startForeground with the same id, which replaces the notification rather
	 * than adding a second one.
	 */
	private void startForegroundNotification(Notification notification) {
		this.foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Cuts at the last '/', and only when there is none at the last '\'. For example, "a/b\c.mp3"
	 * gives "b\c.mp3", "c:\x\y.mp3" gives "y.mp3", and null gives "".
	 */
	static String baseName(final String fileName) {
		if (fileName == null) return "";
		int pos = fileName.lastIndexOf('/');
		if (pos < 0) pos = fileName.lastIndexOf('\\');
		if (pos >= 0) return fileName.substring(pos + 1);
		return fileName;
	}

	private NotificationManager notificationManager;

	/**
	 * Gets the broadcast manager, NetworkChecker and the notification manager, creates the channel
	 * where Android 8.0 or later requires one, makes sure a map with statusListener exists, then
	 * registers the four receivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkChecker.init(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(DOWNLOAD_NOTIFICATION_CHANNEL_ID,
																  this.getString(R.string.audio_manager_notification_channel),
																  NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer already builds a map, so a new one is made here only if cache is
		// null or the shared EMPTY map.
		if (cache == null  ||  cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
							  mapListener);
		}
		cache.statusListener = statusListener;

		// Each receiver is registered only when its field is null. onDestroy unregisters all four
		// and resets them to null, so a recreated service registers them again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver,
										 filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver,
										 filter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver,
										 filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver,
										 filter);
			}
		}
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each bind returns a new CacheBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new CacheBinder<>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}


	/**
	 * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
	 * START_NOT_STICKY means the system does not recreate the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty or missing name falls back to the current file. If that is empty too,
			// startSaver ignores the request.
			if ((fileName == null  ||  fileName.length() == 0) &&
				(currentFileName != null  &&  currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when hasChangesSinceSave() is true.
			// Without it, the save always starts unless that name is already saving.
			if (!intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.ONLY_IF_CHANGED", false)  ||
				hasChangesSinceSave()) {
				saveCache(fileName);
			}

		} else if (action.equals("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if ((fileName == null  ||  fileName.length() == 0) &&
				(currentFileName != null  &&  currentFileName.length() > 0)) {
				fileName = currentFileName;
			}
			// startLoader ignores empty names and a name that is already loading.
			startLoader(fileName);
		} else if (action.equals("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.action.DOWNLOAD")) {
			downloadWithIntent(intent.getStringExtra(EXTRA_FROM_URI),
							   intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.OVERWRITE", false),
							   intent.getBooleanExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY", false),
							   intent.getParcelableExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	/**
	 * The receivers are removed first, then saveIfChanged starts a saver. startSaver registers the
	 * map in the static registry before cache is set to null here, and the listeners are detached
	 * first.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.mapListener = null;
		}
		cache = null;
		super.onDestroy();
	}


	/**
	 * Directory of the current map, or "" when none is set.
	 */
	@Override
	public String getCacheDirPath() {
		return cache != null  ?  cache.getDirectory()  :  "";
	}

	// URLs whose downloads this service started and still waits for:
	private Set<String> pendingUrls;

	/**
	 * Membership test that returns false for a null set or a null URL.
	 */
	boolean isPending(String url) {
		return pendingUrls != null && url != null && pendingUrls.contains(url);
	}

	/**
	 * Creates the set on first use. Adding a URL twice stores it once, so a single end broadcast
	 * removes it.
	 */
	private void addPendingUrl(String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	/**
	 * Starts AudioCacheLoader as a plain service, unlike the saver, for a non-empty name that is
	 * not already loading. The name goes into loadingFileName, and pendingFileName is cleared when
	 * it names the same file.
	 */
	final void startLoader(String fileName) {
		if (fileName != null  &&  fileName.length() > 0  &&
			!fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	// broadcasts

	final void broadcastDownloading(String url, String path) {
		// Every outgoing broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so
		// only this process receives it, and only through filters that list that category.
		Intent intent = new Intent();
		intent.setAction(ACTION_ITEM_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ITEM_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CACHE_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a successful delete, from deleteItem's callback or from mapListener.
	 */
	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ITEM_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both saver and loader cancellations, and carries only the file name.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an empty EXTRA_FILE. Both broadcastErrorMessage methods put their text in
	 * EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_MESSAGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Leaves EXTRA_FILE unset.
	 */
	final void broadcastErrorMessage(String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_MESSAGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * mapListener and deleteItem pass the URL as filename here, so EXTRA_FILE holds a URL on these
	 * broadcasts.
	 */
	final void broadcastErrorMessage(String filename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_MESSAGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS carries the constant's name, for example "DOWNLOADED" for
	 * ItemStatus.DOWNLOADED.
	 */
	private void broadcastStatusChange(String fileName, CacheItem.ItemStatus status) {
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached to each map made current. Every status change marks the cache as changed for
	 * saveIfChanged, is broadcast, and is forwarded to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.ItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fileName, status);
			if (listener != null) {
				listener.onStatusChanged(fileName, status);
			}
		}
	};
	/**
	 * Optional second receiver of status changes. When it is null, statusListener skips the
	 * forward.
	 */
	private StatusListener listener;


	static int defaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}



	/**
	 * Returns true when the URL is already pending, when it is cached and its file exists (status
	 * READY), or when a download was started. Returns false when there is no map, the URL is
	 * empty, or there is no network. The foreground notification is raised only when a download
	 * is started.
	 */
	public final boolean downloadWithIntent(String url,
									   boolean overwrite,
									   boolean autoplay,
									   PendingIntent autoplayIntent) {
		// A URL already in flight is neither requested again nor counted again in foregroundCount.
		if (isPending(url)) {
			return true;
		}
		if (cache != null) {
			if (url != null  &&  url.length() > 0) {
				// The empty branch falls through to a download when overwrite is set or the URL is
				// not cached. Only a cached URL without overwrite has its file checked.
				if (overwrite || !cache.isCached(url)) {
				} else {
					String path = cache.getFilePath(url);
					// Returns at once, with no network access, when the cached file exists.
					if (new File(path).exists()) {
						cache.setItemStatus(url, CacheItem.ItemStatus.READY);
						broadcastAlreadyInCache(url, path);
						return true;
					} else {
						// file is not there, so we'll download it again
					}
				}
				// With no connection nothing is changed and the method returns false.
				if (NetworkChecker.isConnected()) {
					NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
					Notification notification =
						notificationBuilder
							.setContentText("")
							.build();
					// The service enters the foreground before the downloader starts, and
					// foregroundCount gains one for this download.
					startForegroundNotification(notification);
					cache.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
					// mkdirs does nothing when the cache directory already exists.
					new File(cache.getDirectory()).mkdirs();
					String path = cache.createFilePath(url);
					cache.setItemPath(url, path);
					Intent downloadIntent = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra(EXTRA_FROM_URI, url);
					downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(url));
					downloadIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.ACCEPT_HEADER", "audio/*");
					downloadIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY", autoplay);
					// The file name at request time lets FileDownloaderReceiver recognise these
					// broadcasts later. If the file is no longer current by then, the receiver
					// hands them to the updater.
					downloadIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
					downloadIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						downloadIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The downloader is always told not to overwrite. The overwrite argument only
					// decides whether a cached file is fetched again.
					downloadIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					this.startService(downloadIntent);
					// The URL is recorded as pending after the request is sent, so the isPending
					// check at the top blocks repeats of a started download.
					addPendingUrl(url);
					return true;
				}
			}
		}
		return false;
	}




	/**
	 * Handles three cases for a non-empty name. The current name does nothing. With no current
	 * name yet, the map in use is merged into the new file's map. Otherwise the map in use is
	 * registered and saved under the old name and replaced unmerged. If cache is null, the switch
	 * happens without a save.
	 */
	public void setCurrentFile(String file) {
		if (file.length() > 0) {
			// save map content to old current file
			if (cache != null) {
				if (file.equals(currentFileName)) {
					return;
				}
				// no current file yet: merge the current map into the new file's map
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchToFile(file, true);
					return;
				} else {
					registerMap(currentFileName, cache);
					saveCache(currentFileName);
				}
			}
			switchToFile(file, false);
		}
	}

	/**
	 * Asks AudioCacheLoader to load another file in merge-and-delete mode unless that file is
	 * current or flagged not found; the result arrives in AudioCacheLoaderReceiver. For example,
	 * once "old" has been merged, "notfound_old" is true and a second call for "old" starts
	 * nothing.
	 */
	public void loadIfNotFound(String fileName) {
		boolean notFound = false;
		if (fileName.length() > 0) {
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean(NOT_FOUND_KEY_PREFIX + fileName, false);
				}
			}
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				intent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}


	/**
	 * Turns map delete results into broadcasts. A failure is reported as an error message naming
	 * the path and tagged with the URL.
	 */
	private AudioCacheMap.MapListener mapListener =
		new AudioCacheMap.MapListener() {
			@Override
			public final void onDeleteResult(String url,
								String path,
								boolean deleted) {
				if (deleted) {
					broadcastDeleted(url, path);
				} else {
					broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
				}
			}
		};

	/**
	 * Declared after mapListener, so that field is already set when this initializer runs.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

	/**
	 * For a cached URL, deletes its file in the background, then clears the downloaded flag and
	 * sets READY; if the file is already missing, only the flag and status are reset. Returns true
	 * for any cached URL, before the deletion finishes. Returns false when there is no map, the
	 * URL is empty, there is no connection or the URL is not cached.
	 */
	public boolean deleteItem(String url) {
		if (cache != null) {
			if (url != null  &&  url.length() > 0) {
				if (NetworkChecker.isConnected()) {
					if (cache.isCached(url)) {
						String path = cache.getFilePath(url);
						if (path != null  &&  path.length() > 0) {
							if (new File(path).exists()) {
								// The callback runs after the method has returned, so its outcome
								// reaches clients only through DELETED or error broadcasts.
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onComplete(boolean deleted) {
										if (deleted) {
											cache.setItemFlag(url, false);
											cache.setItemStatus(url, CacheItem.ItemStatus.READY);
											broadcastDeleted(url, path);
										} else {
											broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
										}
									}
								}).execute(path);
							} else {
								cache.setItemFlag(url, false);
								cache.setItemStatus(url, CacheItem.ItemStatus.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
	 * then updates the status and foregroundCount in FileDownloaderReceiver. Items in any other
	 * state are left alone.
	 */
	public void cancelDownload(String url) {
		if (cache != null) {
			if (url != null  &&  url.length() > 0) {
				CacheItem.ItemStatus status = cache.getItemStatus(url);
				if (status == CacheItem.ItemStatus.QUEUED  || status == CacheItem.ItemStatus.DOWNLOADING) {
					Intent cancelIntent = new Intent("com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.action.CANCEL",
													 null,
													 getApplicationContext(),
													 FileDownloader.class);
					cancelIntent.putExtra(EXTRA_FROM_URI, url);
					cancelIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
					startService(cancelIntent);
				}
			}
		}
	}


}
