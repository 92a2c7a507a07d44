/*
 * Fills the outer object's track fields when track info arrives, then shows dialog 2; title and
 * cover come from the item, and lyrics are blanked.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862054_00ebea2dfa_TrackInfoHandler implements
																TrackInfoCallback {
	final Audioplayer_1586862054_00ebea2dfa				outer;
	final AudioItem						item;

	Audioplayer_1586862054_00ebea2dfa_TrackInfoHandler(
																final Audioplayer_1586862054_00ebea2dfa outer,
																final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo result) {
		outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(outer);
		outer.title = item.title;
		// A null result blanks artist, album and genre, as ResetRunnable does.
		if (result != null) {
			outer.artist = result.artist;
			outer.album = result.album;
			outer.genre = result.genre;
		} else {
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.lyrics = "";
		outer.coverUrl = item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(outer);
		outer.infoShown = true;
		// Unlike ResetRunnable, resetDisplay runs after bindTrackDetails here, not before it.
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(outer);
		outer.showDialog(2);
	}
}
