package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.media.MediaMetadataRetriever;

/**
 * A track's details, as its file's tags give them.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	private TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Returns null for a file without any of the details; throws a RuntimeException for a file
	 * that cannot be read. A detail the file lacks is "".
	 */
	static TrackInfo read(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (artist == null && album == null && genre == null) {
				return null;
			}
			return new TrackInfo(artist != null ? artist : "", album != null ? album : "", genre != null ? genre : "");
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing left to free
			}
		}
	}
}
