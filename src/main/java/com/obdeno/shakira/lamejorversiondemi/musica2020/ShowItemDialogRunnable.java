package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Opens the info dialog with only title and path, blanking the fields a previous track may have
 * set.
 */
final class ShowItemDialogRunnable implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;
	ShowItemDialogRunnable(AudioplayerActivity owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelTrackInfoRequest();
		owner.resetTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoDescription = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfo();
		owner.infoShown = true;
		owner.showDialog(2);
	}
}
