package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_Activity$17 implements TrackInfoCallback
{

    final Audioplayer_Activity player;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
	// Dialog 3 is removed before dialog 2 is shown at the end.
	player.removeDialog(3);
	player.clearItemInfo();
	
	player.itemTitle = item.title;
        // Null track info leaves artist, album and genre empty, while title and location still
        // come from the item.
        if (trackInfo != null) {
            player.itemArtist = trackInfo.artist;
            player.itemAlbum = trackInfo.album;
            player.itemGenre = trackInfo.genre;
        } else {
            player.itemArtist = "";
            player.itemAlbum = "";
            player.itemGenre = "";
        }
        player.itemComment = "";
        player.itemLocation = item.location;
	player.onPlayerInformationUpdated();
        // Set after onPlayerInformationUpdated has run.
        player.hasItemInfo = true;
        player.beginUpdatingBookmark();
	player.showDialog(2);
    }
}
