package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862193_78248c142e$17
        implements TrackInfoCallback {
    final Audioplayer_1586862193_78248c142e owner;
    final AudioItem item;

    Audioplayer_1586862193_78248c142e$17(
            final Audioplayer_1586862193_78248c142e higher,
            final AudioItem item) {
        this.owner = higher;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        owner.removeDialog(3);
        Audioplayer_1586862193_78248c142e.access$5300(owner);
        owner.infoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and genre blank.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // Comment is always cleared; nothing from trackInfo fills it.
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1586862193_78248c142e.access$5100(owner);
        owner.trackInfoShown = true;
        Audioplayer_1586862193_78248c142e.access$5500(owner);
        // All info fields are set before showDialog(2) runs.
        owner.showDialog(2);
    }
}
