package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Passes load results for one item back to the activity.
 */
final class ItemAudioLoadListener implements AudioLoader.PlayerListener 
{
	final AudioplayerActivity outer;

	final AudioItem item;

	ItemAudioLoadListener (AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(PlayerResult result)
	{
		outer.onAudioResult(item, result);
	}

	@Override
	public final void onError(String path, int err)
	{
		// Only errors -3 and -1 record the path; all others are ignored.
		if (err == -3 || err == -1)
			outer.lastError = path;
	}
}
