package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and shows a toast instead of the info dialog, and no track fields
 * change.
 */
final class Audioplayer_1586862036_7164a44eb3$19 implements Runnable
{
	final Audioplayer_1586862054_00ebea2dfa this$0;

	Audioplayer_1586862036_7164a44eb3$19(Audioplayer_1586862054_00ebea2dfa paramAudioplayer_1586862036_7164a44eb3)
	{
		this.this$0 = paramAudioplayer_1586862036_7164a44eb3;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
