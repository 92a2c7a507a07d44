/*
 * Passes one track's load outcome to the outer object: a result goes to its static
 * handleAudioResult together with the item, and offline or download errors store their message in
 * errorMessage.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862036_7164a44eb3_AudioLoadHandler implements AudioLoader.PlayerListener
{
	final Audioplayer_1586862054_00ebea2dfa outer;
	final AudioItem item;

	Audioplayer_1586862036_7164a44eb3_AudioLoadHandler(Audioplayer_1586862054_00ebea2dfa outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(PlayerResult result)
	{
		Audioplayer_1586862054_00ebea2dfa.handleAudioResult(this.outer, this.item, result);
	}

	@Override
	public final void onError(String message, int errorType)
	{
		// Other error types are ignored, leaving errorMessage as it was.
		if ((errorType == AudioLoader.ERROR_OFFLINE) || (errorType == AudioLoader.ERROR_DOWNLOAD)) {
			this.outer.errorMessage = message;
		}
	}

}
