package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * A track as the player screen lists it.
 */
final class AudioItem {
	final String url;
	final String title;
	final String coverUrl;

	AudioItem(String url, String title, String coverUrl) {
		this.url = url;
		this.title = title;
		this.coverUrl = coverUrl;
	}
}
