package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class AudioPlayerTrackInfoListener implements TrackInfoListener {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerTrackInfoListener(final AudioPlayer player, final AudioItem item) {
        super();

        this.player = player;
        this.item = item;
    }

    /**
     * Sets the player fields before refreshTrackViews, so the views show this item's values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        player.removeDialog(3);

        AudioPlayer.dismissLoading(player);

        player.itemTitle = item.title;

        if (info != null) {
            player.trackTitle = info.title;
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
        } else {
            player.trackTitle = "";
            player.trackArtist = "";
            player.trackAlbum = "";
        }

        player.trackExtra = "";
        player.itemSubtitle = item.subtitle;

        AudioPlayer.resetTrackState(player);

        // Set to loaded before showDialog(2) runs.
        player.loaded = true;

        AudioPlayer.refreshTrackViews(player);

        player.showDialog(2);
    }

}
