package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Fills the activity's info fields from the fetched track info, then shows dialog 2.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final AudioplayerActivity owner;
	final AudioItem item;
	TrackInfoReadyCallback(AudioplayerActivity owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.infoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and description left empty.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoDescription = trackInfo.description;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoDescription = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfo();
		owner.infoShown = true;
		owner.resetTrackInfoDialog();
		owner.showDialog(2);
	}

}
