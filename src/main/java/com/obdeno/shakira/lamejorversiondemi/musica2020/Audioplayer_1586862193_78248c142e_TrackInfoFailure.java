/*
 * Runs when track info can't be obtained: it removes the owner's dialog 3 and then shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class Audioplayer_1586862193_78248c142e_TrackInfoFailure
        implements Runnable {
    final Audioplayer_1586862054_00ebea2dfa owner;

    Audioplayer_1586862193_78248c142e_TrackInfoFailure(
            final Audioplayer_1586862054_00ebea2dfa owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
