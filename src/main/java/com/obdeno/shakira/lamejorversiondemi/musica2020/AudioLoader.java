/*
 * Routes a track request from the player screen through AudioCacheService and turns the service's
 * local broadcasts into one callback per answer. The constructor starts and binds the service and
 * registers the receiver; load stores the item and listener, and download runs once both a bound
 * service and a pending item exist, whichever comes second. The receiver and fail clear the
 * pending item before calling the listener, so later broadcasts for that track are ignored, and
 * close undoes the registration and the binding.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track's file for the player screen through AudioCacheService: starts and binds the
 * service, makes its cache file current, asks it for the track and waits for its broadcasts. One
 * track at a time; a new load replaces the one waiting.
 */
final class AudioLoader {
	interface PlayerListener {
		void onResult(PlayerResult result);

		void onError(String errorMessage, int errorCode);
	}

	/**
	 * Codes passed to onError: ERROR_DOWNLOAD when the service broadcasts ERROR and the track's
	 * status is ERROR, ERROR_OFFLINE when download refuses the request.
	 */
	static final int ERROR_DOWNLOAD = -1;
	static final int ERROR_OFFLINE = -3;

	private static final String CACHE_FILENAME = "audio_cache";
	/**
	 * Result names are appended to this prefix: DOWNLOADED, ALREADY_IN_CACHE or ERROR.
	 */
	private static final String BROADCAST = "com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.broadcast.";
	private static final String EXTRA_FROM_URI = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TO_PATH";
	private static final String EXTRA_ERROR_MESSAGE = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.ERROR_MESSAGE";

	private final Context context;
	/**
	 * Null until the binding connects and again after a disconnect; while null, load only stores
	 * the request.
	 */
	private AudioCacheService cache;
	/**
	 * The pending track; null when no load waits for an answer.
	 */
	private AudioItem item;
	private PlayerListener listener;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = ((CacheBinder<AudioCacheService>) binder).getController();
			cache.setCurrentFile(CACHE_FILENAME);
			// A load made before the binding connected is started here.
			if (item != null) {
				download();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/**
	 * A failed download's message is in EXTRA_ERROR_MESSAGE; the error is this track's when its
	 * status says so.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that come with no pending track or no bound service are dropped.
			if (item == null || cache == null) {
				return;
			}
			if ((BROADCAST + "ERROR").equals(intent.getAction())) {
				// An ERROR broadcast does not name the track, so it fails the load only when the
				// pending track's own status is ERROR.
				if (cache.getItem(item.url).status == CacheItem.ItemStatus.ERROR) {
					fail(intent.getStringExtra(EXTRA_ERROR_MESSAGE), ERROR_DOWNLOAD);
				}
			} else if (item.url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
				// The listener is copied and both fields cleared before the call, so a new load
				// started inside onResult is not wiped out afterwards.
				PlayerListener listener = AudioLoader.this.listener;
				item = null;
				AudioLoader.this.listener = null;
				listener.onResult(new PlayerResult(intent.getStringExtra(EXTRA_TO_PATH)));
			}
		}
	};

	AudioLoader(Context context) {
		this.context = context;
		// The same intent both starts and binds the service, so it keeps running after close
		// unbinds it.
		Intent intent = new Intent("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCache.action.START",
								   null, context, AudioCacheService.class);
		context.startService(intent);
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
		filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	/**
	 * Replaces any pending load; the earlier listener is never called.
	 */
	void load(AudioItem item, PlayerListener listener) {
		this.item = item;
		this.listener = listener;
		if (cache != null) {
			download();
		}
	}

	private void download() {
		// A false return fails the load at once with the no_network string.
		if (!cache.download(item.url)) {
			fail(context.getString(R.string.no_network), ERROR_OFFLINE);
		}
	}

	private void fail(String errorMessage, int errorCode) {
		PlayerListener listener = this.listener;
		item = null;
		this.listener = null;
		listener.onError(errorMessage, errorCode);
	}

	/**
	 * After this no callbacks arrive; a load still pending gets no answer.
	 */
	void close() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		context.unbindService(connection);
	}
}
