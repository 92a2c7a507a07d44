/*
 * When run, closes the player's dialog 3 and calls clearTrackInfo and resetDisplay. It then sets
 * the title and cover URL from the item and leaves the other text fields blank. Finally it binds
 * those details and opens dialog 2.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Shows the track dialog without track details
 */
final class AudioPlayerDialogRunnable implements Runnable {
    final Audioplayer_1586862054_00ebea2dfa player;
    final AudioItem item;

    AudioPlayerDialogRunnable(final Audioplayer_1586862054_00ebea2dfa player, final AudioItem item) {
        super();

        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(3);

        Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(player);

        Audioplayer_1586862054_00ebea2dfa.resetDisplay(player);

        player.title = item.title;
        // Blank fields are set to empty strings, not null.
        player.genre = "";
        player.artist = "";
        player.album = "";
        player.lyrics = "";
        player.coverUrl = item.coverUrl;

        Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(player);

        // Set infoShown before showDialog(2) runs.
        player.infoShown = true;

        player.showDialog(2);
    }
}
