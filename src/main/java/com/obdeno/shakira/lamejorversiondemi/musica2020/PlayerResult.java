package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * A track's file, ready in the cache.
 */
final class PlayerResult {
	final String url;
	final String path;

	PlayerResult(String url, String path) {
		this.url = url;
		this.path = path;
	}
}
