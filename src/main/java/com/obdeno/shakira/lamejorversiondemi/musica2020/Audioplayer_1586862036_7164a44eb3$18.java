package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Fallback that shows the track with only its title and coverUrl, every other field blank, then opens
 * dialog 2 as the info callback does.
 */
final class Audioplayer_1586862036_7164a44eb3$18 implements Runnable
{
	final Audioplayer_1586862054_00ebea2dfa this$0;
	final AudioItem val$track;

	Audioplayer_1586862036_7164a44eb3$18(Audioplayer_1586862054_00ebea2dfa paramAudioplayer_1586862036_7164a44eb3, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudioplayer_1586862036_7164a44eb3;this.val$track = paramAudioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.this$0);
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.this$0);
		this.this$0.title = this.val$track.title;
		this.this$0.artist = "";
		this.this$0.album = "";
		this.this$0.genre = "";
		this.this$0.lyrics = "";
		this.this$0.coverUrl = this.val$track.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.this$0);
		this.this$0.infoShown = true;
		this.this$0.showDialog(2);
	}
}
