/*
 * Removes dialog 3 from the outer object and shows the unable_to_get_track_info string as a long
 * toast; the track fields and infoShown stay unchanged.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class Audioplayer_1586862036_7164a44eb3_TrackInfoFailure implements Runnable
{
	final Audioplayer_1586862054_00ebea2dfa outer;

	Audioplayer_1586862036_7164a44eb3_TrackInfoFailure(Audioplayer_1586862054_00ebea2dfa outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
