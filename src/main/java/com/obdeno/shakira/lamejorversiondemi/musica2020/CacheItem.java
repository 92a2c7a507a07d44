package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * One entry of an AudioCacheMap: the file a URL is cached in, its size, whether it is downloaded
 * (the cached flag) and its status.
 */
final class CacheItem {
	enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	int size;
	boolean cached;
	ItemStatus status = ItemStatus.READY;

	/**
	 * What a lookup of an unknown key answers.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
