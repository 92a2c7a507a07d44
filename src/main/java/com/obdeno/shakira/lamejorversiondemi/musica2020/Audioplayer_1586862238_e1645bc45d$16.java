package com.obdeno.shakira.lamejorversiondemi.musica2020;

final class Audioplayer_1586862238_e1645bc45d$16 implements AudioLoader.PlayerListener {
	final AudioItem item;

	Audioplayer_1586862238_e1645bc45d$16(final Audioplayer_1586862054_00ebea2dfa this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onResult(final PlayerResult result) {
		Audioplayer_1586862054_00ebea2dfa.handleAudioResult(this.this$0, this.item, result);
	}

	@Override
	public final void onError(String address, int nrRetries) {
		// Only -3 and -1 record the address. Any other retry count leaves errorMessage unchanged.
		if (nrRetries == -3) { 
			this.this$0.errorMessage = address;
		} else if (nrRetries == -1) {
			this.this$0.errorMessage = address;
		}
    }
	
	final Audioplayer_1586862054_00ebea2dfa this$0;
}
