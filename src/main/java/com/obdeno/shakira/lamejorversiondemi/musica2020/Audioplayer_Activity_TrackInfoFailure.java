package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoFailure implements Runnable
{

    final Audioplayer_1586862054_00ebea2dfa player;

    Audioplayer_Activity_TrackInfoFailure(Audioplayer_1586862054_00ebea2dfa player)
    {
	this.player = player;
    }

    @Override
    public final void run()
    {
	// Dialog 3 is dismissed but no item info is set, so infoShown keeps its previous value.
	player.removeDialog(3);
	Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
