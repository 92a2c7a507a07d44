package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not current: the file's
 * registered map, else the one in the file, else a new one. It then saves that map and answers
 * SAVED or ERROR with the extras it got. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, fileName);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setItemPath(key, intent.getStringExtra("com.obdeno.shakira.lamejorversiondemi.musica2020.extra.PATH"));
			map.setItemFlag(key, true);
			AudioCacheSaver.save(this, fileName, map);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.obdeno.shakira.lamejorversiondemi.musica2020.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
