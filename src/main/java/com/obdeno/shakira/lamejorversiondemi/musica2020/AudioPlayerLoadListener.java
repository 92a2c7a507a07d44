package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Passes a load result on to AudioPlayer. On error, it keeps the type as pendingMessage only for
 * status codes -3 and -1.
 */
final class AudioPlayerLoadListener implements AudioLoader.AudioLoadListener {
    final AudioPlayer player;
    final AudioItem item;

    AudioPlayerLoadListener(final AudioPlayer player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult result) {
        AudioPlayer.handleAudioResult(player, item, result);
    }

    @Override
    public final void onError(String type, int statusCode) {
        if ((statusCode == -3) ||
                (statusCode == -1)) {
            player.pendingMessage = type;
        }
    }
}
