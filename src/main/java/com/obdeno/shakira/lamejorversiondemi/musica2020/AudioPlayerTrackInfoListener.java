/*
 * Callback for one AudioItem's track info lookup. It closes dialog 3 and calls clearTrackInfo. It
 * then copies the item's title and cover URL and the info's genre, artist and album into the
 * player. Last, it binds them, calls resetDisplay and opens dialog 2.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class AudioPlayerTrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1586862054_00ebea2dfa player;
    final AudioItem item;

    AudioPlayerTrackInfoListener(final Audioplayer_1586862054_00ebea2dfa player, final AudioItem item) {
        super();

        this.player = player;
        this.item = item;
    }

    /**
     * Sets the player fields before resetDisplay, so the views show this item's values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        player.removeDialog(3);

        Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(player);

        player.title = item.title;

        // A null info still opens the dialog, with genre, artist and album set to empty strings.
        if (info != null) {
            player.genre = info.genre;
            player.artist = info.artist;
            player.album = info.album;
        } else {
            player.genre = "";
            player.artist = "";
            player.album = "";
        }

        player.lyrics = "";
        player.coverUrl = item.coverUrl;

        Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(player);

        // Set infoShown before showDialog(2) runs.
        player.infoShown = true;

        Audioplayer_1586862054_00ebea2dfa.resetDisplay(player);

        player.showDialog(2);
    }

}
