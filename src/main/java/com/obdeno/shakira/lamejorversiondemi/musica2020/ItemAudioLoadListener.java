/*
 * Passes each audio load result for one item to the static handleAudioResult of
 * Audioplayer_1586862054_00ebea2dfa, and keeps the error message from offline or download failures
 * in that instance's errorMessage field.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class ItemAudioLoadListener implements AudioLoader.PlayerListener 
{
	final Audioplayer_1586862054_00ebea2dfa outer;

	final AudioItem item;

	/**
	 * The instance and item are fixed at construction, so each load needs its own listener.
	 */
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
	public final void onError(String errorMessage, int errorCode)
	{
		// Only errors -3 and -1 record the message; all others are ignored.
		if (errorCode == AudioLoader.ERROR_OFFLINE || errorCode == AudioLoader.ERROR_DOWNLOAD)
			outer.errorMessage = errorMessage;
	}
}
