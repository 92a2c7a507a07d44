package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d_TrackInfoHandler implements TrackInfoCallback {

	Audioplayer_1586862238_e1645bc45d_TrackInfoHandler(final Audioplayer_1586862054_00ebea2dfa outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed first. Title and coverUrl always come from the item. Artist, album and
	 * genre come from trackInfo, or become "" when it is null. The lyrics is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.outer);
	    	
		// take the returned track metadata, or clear it when there is none
	    this.outer.title = this.item.title;
	    if (trackInfo != null) {
	    	this.outer.artist = trackInfo.artist;
	    	this.outer.album = trackInfo.album;
	    	this.outer.genre = trackInfo.genre;
	    } else {
	    	this.outer.artist = "";
	    	this.outer.album = "";
	    	this.outer.genre = "";
	    }
	    this.outer.lyrics = "";
		this.outer.coverUrl = this.item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.outer);
        // infoShown is set before resetDisplay and showDialog(2) run.
        this.outer.infoShown = true;
        Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.outer);
        this.outer.showDialog(2);
	}
	
	final AudioItem item;
	
	final Audioplayer_1586862054_00ebea2dfa outer;
}
