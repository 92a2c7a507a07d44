package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Forwards one item's player results and messages to the owning activity.
 */
final class AudioItemLoadListener implements MiniMediaPlayer.PlayerListener {
	final AudioplayerActivity owner;
	final AudioItem item;
	AudioItemLoadListener(AudioplayerActivity owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}
	@Override
	public final void onResult(PlayerResult result) {
		owner.handlePlayerResult(item, result);
	}
	@Override
	public final void onMessage(String s, int type) {
		// Only message types -3 and -1 are stored as the activity's last error message.
		if (type == -3 || type == -1) {
			owner.lastErrorMessage = s;
		}
	}
}
