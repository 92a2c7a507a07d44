package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Player callback for one track. Results go to the outer player, and only error types -3 and -1
 * keep their message.
 */
final class Audioplayer_1586862036_7164a44eb3$16 implements AudioLoader.PlayerListener
{
	final Audioplayer_1586862054_00ebea2dfa this$0;
	final AudioItem val$track;

	Audioplayer_1586862036_7164a44eb3$16(Audioplayer_1586862054_00ebea2dfa paramAudioplayer_1586862036_7164a44eb3, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudioplayer_1586862036_7164a44eb3;this.val$track = paramAudioItem;
	}

	@Override
	public final void onResult(PlayerResult result)
	{
		Audioplayer_1586862054_00ebea2dfa.handleAudioResult(this.this$0, this.val$track, result);
	}

	@Override
	public final void onError(String message, int errorType)
	{
		// Other error types are dropped with no message kept.
		if ((errorType == -3) || (errorType == -1)) {
			this.this$0.errorMessage = message;
		}
	}

}
