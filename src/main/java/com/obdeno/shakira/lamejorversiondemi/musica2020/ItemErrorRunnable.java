/*
 * Removes the dialog with id 3 and shows a long toast saying the track information could not be
 * fetched.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

final class ItemErrorRunnable
	implements Runnable
{

	final Audioplayer_1586862054_00ebea2dfa outer;

	ItemErrorRunnable(Audioplayer_1586862054_00ebea2dfa activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
