/*
 * Passes the loader's result for the AudioItem this listener was built with, along with the owner,
 * to the static handleAudioResult. On error the message is only ever stored, with no other
 * callback, and other error codes are dropped.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class AudioItemLoadListener implements AudioLoader.PlayerListener {
	final Audioplayer_1586862054_00ebea2dfa owner;
	final AudioItem item;
	AudioItemLoadListener(Audioplayer_1586862054_00ebea2dfa owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(PlayerResult result) {
		Audioplayer_1586862054_00ebea2dfa.handleAudioResult(owner, item, result);
	}
	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 are stored as the activity's last error message.
		if (errorCode == AudioLoader.ERROR_OFFLINE || errorCode == AudioLoader.ERROR_DOWNLOAD) {
			owner.errorMessage = errorMessage;
		}
	}
}
