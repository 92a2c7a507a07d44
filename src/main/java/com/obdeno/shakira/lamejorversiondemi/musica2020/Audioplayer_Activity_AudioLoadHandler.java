/*
 * Adapts AudioLoader's listener callbacks to one player and item. A result goes to the player's
 * static handleAudioResult with both of them.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_Activity_AudioLoadHandler implements AudioLoader.PlayerListener
{
    final Audioplayer_1586862054_00ebea2dfa player;
    final AudioItem item;

    Audioplayer_Activity_AudioLoadHandler(Audioplayer_1586862054_00ebea2dfa player, AudioItem item)
    {
	this.player = player;
	this.item = item;
    }

    @Override
    public final void onResult(PlayerResult result)
    {
	Audioplayer_1586862054_00ebea2dfa.handleAudioResult(player, item, result);
    }

    @Override
    public final void onError(String message, int statusCode)
    {
        // Only offline and download errors record their message on the player; any other status
        // code leaves errorMessage unchanged.
        if (statusCode == AudioLoader.ERROR_OFFLINE ||
                statusCode == AudioLoader.ERROR_DOWNLOAD) {
            player.errorMessage = message;
        }
    }
}
