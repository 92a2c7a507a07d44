package com.obdeno.shakira.lamejorversiondemi.musica2020;

import com.obdeno.shakira.lamejorversiondemi.musica2020.Player.PlayerListener;

final class Audioplayer_1586862193_78248c142e$16
        implements PlayerListener {
    final Audioplayer_1586862193_78248c142e owner;
    final AudioItem item;

    Audioplayer_1586862193_78248c142e$16(
            final Audioplayer_1586862193_78248c142e higher,
            final AudioItem item) {
        owner = higher;
        this.item = item;
    }

    @Override
    public final void onResult(final PlayerResult playerResult) {
        // Forwards the result together with the item captured when this listener was created.
        Audioplayer_1586862193_78248c142e.access$3300(owner, item, playerResult);
    }

    @Override
    public final void onStatus(final String recordName, final int trackId) {
        // Only trackId -3 or -1 updates the owner's status message; every other id is ignored.
        if ((trackId == -3) ||
                (trackId == -1)) {
            owner.statusMessage = recordName;
        }
    }
}
