/*
 * Hands a loader result for the one item captured at construction on to the owner's
 * handleAudioResult, and on error keeps the message on the owner only for the offline and download
 * codes.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d_AudioLoadHandler implements AudioLoader.PlayerListener {
	final AudioItem item;

	Audioplayer_1586862238_e1645bc45d_AudioLoadHandler(final Audioplayer_1586862054_00ebea2dfa outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final PlayerResult result) {
		Audioplayer_1586862054_00ebea2dfa.handleAudioResult(this.outer, this.item, result);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only -3 and -1 record the message. Any other error code leaves errorMessage unchanged.
		if (errorCode == AudioLoader.ERROR_OFFLINE) { 
			this.outer.errorMessage = errorMessage;
		} else if (errorCode == AudioLoader.ERROR_DOWNLOAD) {
			this.outer.errorMessage = errorMessage;
		}
    }
	
	/**
	 * Declared last but set in the constructor, like item.
	 */
	final Audioplayer_1586862054_00ebea2dfa outer;
}
