/*
 * Takes track info for one AudioItem and fills the owner's display fields, with title and cover
 * from the item and artist, album and genre from the info, then binds them, marks the info as
 * shown, resets the display and shows dialog 2.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862193_78248c142e_TrackInfoHandler
        implements TrackInfoCallback {
    final Audioplayer_1586862054_00ebea2dfa owner;
    final AudioItem item;

    Audioplayer_1586862193_78248c142e_TrackInfoHandler(
            final Audioplayer_1586862054_00ebea2dfa owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(owner);
        owner.title = item.title;
        // A null trackInfo is treated as no info: the three fields become empty strings, as in the
        // reset runnable.
        if (trackInfo != null) {
            owner.artist = trackInfo.artist;
            owner.album = trackInfo.album;
            owner.genre = trackInfo.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        // Lyrics is always cleared; nothing from trackInfo fills it.
        owner.lyrics = "";
        owner.coverUrl = item.coverUrl;
        Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(owner);
        owner.infoShown = true;
        // resetDisplay runs only after the fields are bound and infoShown is set.
        Audioplayer_1586862054_00ebea2dfa.resetDisplay(owner);
        owner.showDialog(2);
    }
}
