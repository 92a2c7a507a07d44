/*
 * Fills the player's display fields when track info arrives for one item. It first dismisses
 * dialog 3 and clears the old info. Title and cover then come from the item, artist, album and
 * genre from the track info, and lyrics stay empty. Last, the details are bound, the display is
 * reset and dialog 2 is shown.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_Activity_TrackInfoHandler implements TrackInfoCallback
{

    final Audioplayer_1586862054_00ebea2dfa player;
    final AudioItem item;

    Audioplayer_Activity_TrackInfoHandler(Audioplayer_1586862054_00ebea2dfa player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	player.removeDialog(3);
	Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(player);
	
	player.title = item.title;
        // Null track info leaves artist, album and genre empty, while title and coverUrl still
        // come from the item.
        if (trackInfo != null) {
            player.artist = trackInfo.artist;
            player.album = trackInfo.album;
            player.genre = trackInfo.genre;
        } else {
            player.artist = "";
            player.album = "";
            player.genre = "";
        }
        player.lyrics = "";
        player.coverUrl = item.coverUrl;
	Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(player);
        // Set after bindTrackDetails has run.
        player.infoShown = true;
        // The reset comes after the fields are bound and infoShown is set, which is the reverse of
        // the order in the no-track-info runnable.
        Audioplayer_1586862054_00ebea2dfa.resetDisplay(player);
	player.showDialog(2);
    }
}
