/*
 * Fills the owner's display fields for one AudioItem, then shows dialog 2. The title and cover
 * come from the item, artist, album and genre from the track info, and lyrics are always blanked.
 * Dialog 3 is removed first, clearTrackInfo runs before the fields are set, and resetDisplay runs
 * after binding.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audioplayer_1586862054_00ebea2dfa owner;
	final AudioItem item;
	TrackInfoReadyCallback(Audioplayer_1586862054_00ebea2dfa owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(owner);
		owner.title = item.title;
		// A null trackInfo still opens the dialog, with artist, album and genre left empty.
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.lyrics = "";
		owner.coverUrl = item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(owner);
		owner.infoShown = true;
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(owner);
		owner.showDialog(2);
	}

}
