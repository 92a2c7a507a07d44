package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_Activity$16 implements AudioLoader.Listener
{
    final Audioplayer_Activity player;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(PlayerResult result)
    {
	// Any successful result is passed straight to the activity together with the item.
	player.onAudioLoaded(item, result);
    }

    @Override
    public final void onPlaylistError(String message, int statusCode)
    {
        // Only codes -3 and -1 record the message. Any other error code is ignored.
        if (statusCode == -3 ||
                statusCode == -1) {
            player.lastErrorMessage = message;
        }
    }
}
