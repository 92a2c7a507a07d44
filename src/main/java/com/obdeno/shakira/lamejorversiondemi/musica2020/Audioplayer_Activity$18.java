package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_Activity$18 implements Runnable
{

    final Audioplayer_Activity player;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }

    @Override
    public final void run()
    {
	// Fallback without track info: only the title and location come from the item.
	player.removeDialog(3);
	player.clearItemInfo();
        // Unlike the track-info path, the bookmark update starts before the item fields are
        // filled.
        player.beginUpdatingBookmark();
        
        player.itemTitle = item.title;
        player.itemArtist = "";
        player.itemAlbum = "";
        player.itemGenre = "";
        player.itemComment = "";
        player.itemLocation = item.location;
        player.onPlayerInformationUpdated();
        player.hasItemInfo = true;
	player.showDialog(2);
    }
}
