package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d$18 implements Runnable {

	
	Audioplayer_1586862238_e1645bc45d$18(final Audioplayer_1586862054_00ebea2dfa this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Same as the no-trackInfo case of the callback, except resetDisplay runs before the track
	 * fields are filled and before infoShown is set.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.this$0);
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.this$0);
        this.this$0.title = this.item.title;
	    this.this$0.artist = "";
	    this.this$0.album = "";
	    this.this$0.genre = "";
	    this.this$0.lyrics = "";
		this.this$0.coverUrl = this.item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.this$0);
        this.this$0.infoShown = true;
        this.this$0.showDialog(2);
	}
	
	final Audioplayer_1586862054_00ebea2dfa this$0;
	
	final AudioItem item;
}
