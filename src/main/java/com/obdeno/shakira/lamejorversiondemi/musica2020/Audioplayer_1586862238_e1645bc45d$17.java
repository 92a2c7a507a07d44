package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d$17 implements TrackInfoCallback {

	Audioplayer_1586862238_e1645bc45d$17(final Audioplayer_1586862238_e1645bc45d this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. Title and source always come from the item. Artist, album and
	 * genre come from trackInfo, or become "" when it is null. The comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1586862238_e1645bc45d.access$5300(this.this$0);
	    	
		// take the returned track metadata, or clear it when there is none
	    this.this$0.trackTitle = this.item.title;
	    if (trackInfo != null) {
	    	this.this$0.trackArtist = trackInfo.artist;
	    	this.this$0.trackAlbum = trackInfo.album;
	    	this.this$0.trackGenre = trackInfo.genre;
	    } else {
	    	this.this$0.trackArtist = "";
	    	this.this$0.trackAlbum = "";
	    	this.this$0.trackGenre = "";
	    }
	    this.this$0.trackComment = "";
		this.this$0.trackSource = this.item.source;
		Audioplayer_1586862238_e1645bc45d.access$5100(this.this$0);
        // trackInfoReady is set before access$5500 and showDialog(2) run.
        this.this$0.trackInfoReady = true;
        Audioplayer_1586862238_e1645bc45d.access$5500(this.this$0);
        this.this$0.showDialog(2);
	}
	
	final AudioItem item;
	
	final Audioplayer_1586862238_e1645bc45d this$0;
}
