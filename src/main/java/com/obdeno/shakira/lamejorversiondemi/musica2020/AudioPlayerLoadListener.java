package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Passes a load result on to Audioplayer_1586862054_00ebea2dfa. On error, it keeps the message as errorMessage only for
 * error codes -3 and -1.
 */
final class AudioPlayerLoadListener implements AudioLoader.PlayerListener {
    final Audioplayer_1586862054_00ebea2dfa player;
    final AudioItem item;

    AudioPlayerLoadListener(final Audioplayer_1586862054_00ebea2dfa player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(PlayerResult result) {
        Audioplayer_1586862054_00ebea2dfa.handleAudioResult(player, item, result);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        if ((errorCode == AudioLoader.ERROR_OFFLINE) ||
                (errorCode == AudioLoader.ERROR_DOWNLOAD)) {
            player.errorMessage = errorMessage;
        }
    }
}
