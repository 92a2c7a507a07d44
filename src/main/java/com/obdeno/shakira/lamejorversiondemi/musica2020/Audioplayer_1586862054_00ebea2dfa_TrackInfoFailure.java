/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; it takes no
 * item and changes no track fields.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class Audioplayer_1586862054_00ebea2dfa_TrackInfoFailure implements Runnable {
	final Audioplayer_1586862054_00ebea2dfa				outer;

	Audioplayer_1586862054_00ebea2dfa_TrackInfoFailure(
																final Audioplayer_1586862054_00ebea2dfa outer) {
		this.outer = outer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		outer.removeDialog(3);
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
