/*
 * Shows track details for one item using only what the item holds: title and cover come from it,
 * and artist, album, genre and lyrics are blanked.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862054_00ebea2dfa_ResetRunnable implements Runnable {
	final Audioplayer_1586862054_00ebea2dfa				outer;
	final AudioItem						item;

	Audioplayer_1586862054_00ebea2dfa_ResetRunnable(
																final Audioplayer_1586862054_00ebea2dfa outer,
																final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Dialog 3 is removed and the display cleared before the fields are set; bindTrackDetails
		// then runs before dialog 2 is shown.
		outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(outer);
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.lyrics = "";
		outer.coverUrl = item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(outer);
		outer.infoShown = true;
		outer.showDialog(2);
	}
}
