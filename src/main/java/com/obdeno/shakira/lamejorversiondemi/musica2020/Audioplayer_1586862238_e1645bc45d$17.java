package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d$17 implements TrackInfoCallback {

	Audioplayer_1586862238_e1645bc45d$17(final Audioplayer_1586862054_00ebea2dfa this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. Title and coverUrl always come from the item. Artist, album and
	 * genre come from trackInfo, or become "" when it is null. The lyrics is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.this$0);
	    	
		// take the returned track metadata, or clear it when there is none
	    this.this$0.title = this.item.title;
	    if (trackInfo != null) {
	    	this.this$0.artist = trackInfo.artist;
	    	this.this$0.album = trackInfo.album;
	    	this.this$0.genre = trackInfo.genre;
	    } else {
	    	this.this$0.artist = "";
	    	this.this$0.album = "";
	    	this.this$0.genre = "";
	    }
	    this.this$0.lyrics = "";
		this.this$0.coverUrl = this.item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.this$0);
        // infoShown is set before resetDisplay and showDialog(2) run.
        this.this$0.infoShown = true;
        Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.this$0);
        this.this$0.showDialog(2);
	}
	
	final AudioItem item;
	
	final Audioplayer_1586862054_00ebea2dfa this$0;
}
