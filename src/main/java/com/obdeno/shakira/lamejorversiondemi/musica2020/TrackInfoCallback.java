/*
 * A callback that is handed one TrackInfo result.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo result);
}
