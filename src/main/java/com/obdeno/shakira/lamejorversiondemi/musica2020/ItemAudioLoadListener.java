package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Passes load results for one item back to the activity.
 */
final class ItemAudioLoadListener implements AudioLoader.PlayerListener 
{
	final Audioplayer_1586862054_00ebea2dfa outer;

	final AudioItem item;

	ItemAudioLoadListener (Audioplayer_1586862054_00ebea2dfa activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(PlayerResult result)
	{
		Audioplayer_1586862054_00ebea2dfa.handleAudioResult(outer, item, result);
	}

	@Override
	public final void onError(String path, int err)
	{
		// Only errors -3 and -1 record the path; all others are ignored.
		if (err == -3 || err == -1)
			outer.errorMessage = path;
	}
}
