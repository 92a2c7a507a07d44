package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Shows the track dialog without track details
 */
final class AudioPlayerDialogRunnable implements Runnable {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerDialogRunnable(final AudioPlayer player, final AudioItem item) {
        super();

        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);

        AudioPlayer.dismissLoading(player);

        AudioPlayer.refreshTrackViews(player);

        // The track fields are cleared, as for null track info, so nothing from an earlier track
        // remains.
        player.itemTitle = item.title;
        player.trackTitle = "";
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackExtra = "";
        player.itemSubtitle = item.subtitle;

        AudioPlayer.resetTrackState(player);

        // Set to loaded before showDialog(2) runs.
        player.loaded = true;

        player.showDialog(2);
    }
}
