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
	public final void onError(String address, int nrRetries) {
		// Only -3 and -1 record the address. Any other retry count leaves errorMessage unchanged.
		if (nrRetries == -3) { 
			this.outer.errorMessage = address;
		} else if (nrRetries == -1) {
			this.outer.errorMessage = address;
		}
    }
	
	final Audioplayer_1586862054_00ebea2dfa outer;
}
