package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_Activity_ResetRunnable implements Runnable
{

    final Audioplayer_1586862054_00ebea2dfa player;
    final AudioItem item;

    Audioplayer_Activity_ResetRunnable(Audioplayer_1586862054_00ebea2dfa player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }

    @Override
    public final void run()
    {
	// Fallback without track info: only the title and coverUrl come from the item.
	player.removeDialog(3);
	Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(player);
        // Unlike the track-info path, resetDisplay starts before the item fields are
        // filled.
        Audioplayer_1586862054_00ebea2dfa.resetDisplay(player);
        
        player.title = item.title;
        player.artist = "";
        player.album = "";
        player.genre = "";
        player.lyrics = "";
        player.coverUrl = item.coverUrl;
        Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(player);
        player.infoShown = true;
	player.showDialog(2);
    }
}
