package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Fills the outer player's track fields once track info arrives, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1586862036_7164a44eb3$17 implements TrackInfoCallback
{
	final Audioplayer_1586862054_00ebea2dfa this$0;
	final AudioItem val$track;

	Audioplayer_1586862036_7164a44eb3$17(Audioplayer_1586862054_00ebea2dfa paramAudioplayer_1586862036_7164a44eb3, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudioplayer_1586862036_7164a44eb3;this.val$track = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.this$0.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.this$0);
		this.this$0.title = this.val$track.title;
		// With no info, artist, album and genre are set to empty strings, so values from an earlier
		// track are not shown.
		if (info != null)
		{
			this.this$0.artist = info.artist;
			this.this$0.album = info.album;
			this.this$0.genre = info.genre;
		}
		else
		{
			this.this$0.artist = "";
			this.this$0.album = "";
			this.this$0.genre = "";
		}
		this.this$0.lyrics = "";
		this.this$0.coverUrl = this.val$track.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.this$0);
		this.this$0.infoShown = true;
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.this$0);
		// Dialog 2 opens only after every field and infoShown are set.
		this.this$0.showDialog(2);
	}

}
