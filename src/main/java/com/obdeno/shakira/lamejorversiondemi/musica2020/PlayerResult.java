package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * A track's file, ready in the cache.
 */
final class PlayerResult {
	final String path;

	PlayerResult(String path) {
		this.path = path;
	}
}
