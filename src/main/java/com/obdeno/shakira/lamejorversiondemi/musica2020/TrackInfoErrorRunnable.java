/*
 * Removes the owner's dialog 3 and shows a long toast saying track info is unavailable; because it
 * touches UI, it needs the main thread.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1586862054_00ebea2dfa owner;
	TrackInfoErrorRunnable(Audioplayer_1586862054_00ebea2dfa owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
