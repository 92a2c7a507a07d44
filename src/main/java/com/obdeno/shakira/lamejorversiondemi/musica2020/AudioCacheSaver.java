package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under a file name into the app's private file of
 * that name, and answers SAVED or ERROR with the name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache's foreground helpers show while they write.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, AudioCacheService.DOWNLOAD_NOTIFICATION_CHANNEL_ID)
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.setOngoing(true)
			.build();
	}

	static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
		OutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
		try {
			map.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		String result = "ERROR";
		if (map != null) {
			try {
				save(this, fileName, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
