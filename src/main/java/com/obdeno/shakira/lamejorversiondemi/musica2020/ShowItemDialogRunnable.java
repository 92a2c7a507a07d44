package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Opens the info dialog with only title and coverUrl, blanking the fields a previous track may have
 * set.
 */
final class ShowItemDialogRunnable implements Runnable {
	final Audioplayer_1586862054_00ebea2dfa owner;
	final AudioItem item;
	ShowItemDialogRunnable(Audioplayer_1586862054_00ebea2dfa owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(owner);
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(owner);
		owner.title = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.lyrics = "";
		owner.coverUrl = item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(owner);
		owner.infoShown = true;
		owner.showDialog(2);
	}
}
