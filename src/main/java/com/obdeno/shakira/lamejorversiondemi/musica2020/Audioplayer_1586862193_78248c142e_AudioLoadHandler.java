/*
 * Forwards the outcome of an AudioLoader request for one AudioItem to its owner: a result goes to
 * the owner's static handleAudioResult together with the item, while an error only changes the
 * owner's errorMessage, and only for the offline and download codes.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import com.obdeno.shakira.lamejorversiondemi.musica2020.AudioLoader.PlayerListener;

final class Audioplayer_1586862193_78248c142e_AudioLoadHandler
        implements PlayerListener {
    /**
     * The owner and the item are fixed at construction, so each load request needs its own
     * handler.
     */
    final Audioplayer_1586862054_00ebea2dfa owner;
    final AudioItem item;

    Audioplayer_1586862193_78248c142e_AudioLoadHandler(
            final Audioplayer_1586862054_00ebea2dfa owner,
            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final PlayerResult playerResult) {
        Audioplayer_1586862054_00ebea2dfa.handleAudioResult(owner, item, playerResult);
    }

    @Override
    public final void onError(final String errorMessage, final int errorCode) {
        // Only error code -3 or -1 updates the owner's error message; every other code is ignored.
        if ((errorCode == AudioLoader.ERROR_OFFLINE) ||
                (errorCode == AudioLoader.ERROR_DOWNLOAD)) {
            owner.errorMessage = errorMessage;
        }
    }
}
