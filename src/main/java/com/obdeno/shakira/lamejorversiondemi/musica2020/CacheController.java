package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * The calls through which a client reads and changes the download cache.
 */
interface CacheController {
	String getCacheDirPath();

	void setItemStatus(String key, CacheItem.ItemStatus status);

	CacheItem getItem(String key);

	boolean containsItem(String key);

	void setItemSize(String key, int size);

	void setItemSizeAndStatus(String key, int size, CacheItem.ItemStatus status);

	boolean isCached(String key);

	String getFilePath(String key);

	String getPartialPath(String key);

	void setItemFlag(String key, boolean downloaded);

	boolean download(String key);
}
