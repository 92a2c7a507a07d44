package com.obdeno.shakira.lamejorversiondemi.musica2020;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track URLs and the files they are cached in, least recently used first. Past its capacity it
 * drops the least recently used item and deletes that item's file. Setting anything on an unknown
 * URL adds it.
 */
final class AudioCacheMap {
	interface MapListener {
		void onDeleteResult(String url, String path, boolean deleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	MapListener mapListener;
	StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, MapListener mapListener) {
		this.mapListener = mapListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue().path);
				return true;
			}
		};
	}

	private void deleteFile(final String url, final String path) {
		if (path.length() > 0 && new File(path).exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean deleted) {
					if (mapListener != null) {
						mapListener.onDeleteResult(url, path, deleted);
					}
				}
			}).execute(path);
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * The directory the cached files go to: Android points java.io.tmpdir at the app's cache
	 * directory.
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A path in the directory named after the URL's hash, with the URL's file extension.
	 */
	String createFilePath(String url) {
		String name = AudioCacheService.baseName(url);
		int dot = name.lastIndexOf('.');
		String extension = dot >= 0 ? "." + name.substring(dot + 1).replaceAll("\\W", "") : "";
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + extension).getPath();
	}

	synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.ItemStatus getItemStatus(String key) {
		return getItem(key).status;
	}

	void setItemStatus(String key, CacheItem.ItemStatus status) {
		synchronized (this) {
			item(key).status = status;
		}
		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	synchronized void setItemSize(String key, int size) {
		item(key).size = size;
	}

	void setItemSizeAndStatus(String key, int size, CacheItem.ItemStatus status) {
		setItemSize(key, size);
		setItemStatus(key, status);
	}

	synchronized void setItemPath(String key, String path) {
		item(key).path = path;
	}

	synchronized void setItemFlag(String key, boolean downloaded) {
		item(key).cached = downloaded;
	}

	synchronized boolean isCached(String key) {
		return items.containsKey(key) && items.get(key).cached;
	}

	synchronized String getFilePath(String key) {
		return getItem(key).path;
	}

	/**
	 * Where the item's file is written while it downloads.
	 */
	synchronized String getPartialPath(String key) {
		String path = getItem(key).path;
		return path.length() > 0 ? path + FileDownloader.PARTIAL_SUFFIX : "";
	}

	/**
	 * Takes in every item of the other map; an item of the other map replaces one under the same
	 * URL.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(others);
		}
	}

	/**
	 * One line an item: URL, path, size, flag and status, separated by tabs.
	 */
	synchronized void write(OutputStream out) throws IOException {
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.cached + "\t" + item.status + "\n");
		}
		writer.flush();
	}

	synchronized void read(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			for (String line; (line = reader.readLine()) != null; ) {
				String[] fields = line.split("\t", -1);
				CacheItem item = item(fields[0]);
				item.path = fields[1];
				item.size = Integer.parseInt(fields[2]);
				item.cached = Boolean.parseBoolean(fields[3]);
				item.status = CacheItem.ItemStatus.valueOf(fields[4]);
			}
		} catch (RuntimeException e) {
			throw new IOException(e);
		}
	}
}
