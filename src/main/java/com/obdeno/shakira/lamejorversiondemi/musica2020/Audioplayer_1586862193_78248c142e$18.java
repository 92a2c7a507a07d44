package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862193_78248c142e$18 implements Runnable {
    final Audioplayer_1586862193_78248c142e owner;
    final AudioItem item;

    Audioplayer_1586862193_78248c142e$18(final Audioplayer_1586862193_78248c142e higher,
                                  final AudioItem item) {
        owner = higher;
        this.item = item;
    }

    /**
     * Same fields as the TrackInfoCallback path with no track info, but access$5500 runs before
     * the fields are filled, not after trackInfoShown is set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1586862193_78248c142e.access$5300(owner);
        Audioplayer_1586862193_78248c142e.access$5500(owner);
        // Only title and location come from the item; the rest are blanked.
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1586862193_78248c142e.access$5100(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
