package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d_ResetRunnable implements Runnable {

	
	Audioplayer_1586862238_e1645bc45d_ResetRunnable(final Audioplayer_1586862054_00ebea2dfa outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Same as the no-trackInfo case of the callback, except resetDisplay runs before the track
	 * fields are filled and before infoShown is set.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.outer);
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.outer);
        this.outer.title = this.item.title;
	    this.outer.artist = "";
	    this.outer.album = "";
	    this.outer.genre = "";
	    this.outer.lyrics = "";
		this.outer.coverUrl = this.item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.outer);
        this.outer.infoShown = true;
        this.outer.showDialog(2);
	}
	
	final Audioplayer_1586862054_00ebea2dfa outer;
	
	final AudioItem item;
}
