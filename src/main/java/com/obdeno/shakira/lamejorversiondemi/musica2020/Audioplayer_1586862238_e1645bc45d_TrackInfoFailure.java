package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class Audioplayer_1586862238_e1645bc45d_TrackInfoFailure implements Runnable {

	Audioplayer_1586862238_e1645bc45d_TrackInfoFailure(final Audioplayer_1586862054_00ebea2dfa outer) {
		this.outer = outer;
	}

	/**
	 * Only removes dialog 3 and shows a long toast. The track fields and infoShown are left
	 * as they were.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audioplayer_1586862054_00ebea2dfa outer;
}
