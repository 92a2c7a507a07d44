package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d$18 implements Runnable {

	
	Audioplayer_1586862238_e1645bc45d$18(final Audioplayer_1586862238_e1645bc45d this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Same as the no-trackInfo case of the callback, except access$5500 runs before the track
	 * fields are filled and before trackInfoReady is set.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1586862238_e1645bc45d.access$5300(this.this$0);
		Audioplayer_1586862238_e1645bc45d.access$5500(this.this$0);
        this.this$0.trackTitle = this.item.title;
	    this.this$0.trackArtist = "";
	    this.this$0.trackAlbum = "";
	    this.this$0.trackGenre = "";
	    this.this$0.trackComment = "";
		this.this$0.trackSource = this.item.source;
		Audioplayer_1586862238_e1645bc45d.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
	}
	
	final Audioplayer_1586862238_e1645bc45d this$0;
	
	final AudioItem item;
}
