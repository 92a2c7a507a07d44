package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Told of each status change of an AudioCacheMap item; fileName is the item's key.
 */
interface StatusListener {
	void onStatusChanged(String fileName, CacheItem.ItemStatus status);
}
