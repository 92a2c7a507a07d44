/*
 * Passes audio loader callbacks for one item back to the outer object: results go to its static
 * handleAudioResult together with the item, and errors can only record a message.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862054_00ebea2dfa_AudioLoadHandler
																	implements
																	AudioLoader.PlayerListener {
	final Audioplayer_1586862054_00ebea2dfa				outer;
	final AudioItem						item;

	Audioplayer_1586862054_00ebea2dfa_AudioLoadHandler(
																final Audioplayer_1586862054_00ebea2dfa outer,
																final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public void onResult(final PlayerResult result) {
		Audioplayer_1586862054_00ebea2dfa.handleAudioResult(outer, item, result);
	}

	@Override
	public void onError(final String errorMessage,
			final int errorCode) {
		// Only offline and download errors store their message in outer.errorMessage; other codes
		// leave it unchanged.
		switch (errorCode) {
			case AudioLoader.ERROR_OFFLINE:
			case AudioLoader.ERROR_DOWNLOAD:
        		outer.errorMessage = errorMessage;
				break;
			default:
				// Other error codes are ignored
		}
	}
}
