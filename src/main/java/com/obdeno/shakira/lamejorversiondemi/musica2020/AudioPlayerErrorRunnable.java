/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the player as the toast's Context.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class AudioPlayerErrorRunnable implements Runnable {
    final Audioplayer_1586862054_00ebea2dfa player;

    AudioPlayerErrorRunnable(final Audioplayer_1586862054_00ebea2dfa player) {
        super();

        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);

        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
