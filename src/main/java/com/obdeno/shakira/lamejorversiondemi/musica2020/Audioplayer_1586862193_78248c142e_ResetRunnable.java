package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862193_78248c142e_ResetRunnable implements Runnable {
    final Audioplayer_1586862054_00ebea2dfa owner;
    final AudioItem item;

    Audioplayer_1586862193_78248c142e_ResetRunnable(final Audioplayer_1586862054_00ebea2dfa owner,
                                  final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same fields as the TrackInfoCallback path with no track info, but resetDisplay runs before
     * the fields are filled, not after infoShown is set.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(owner);
        Audioplayer_1586862054_00ebea2dfa.resetDisplay(owner);
        // Only title and coverUrl come from the item; the rest are blanked.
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
