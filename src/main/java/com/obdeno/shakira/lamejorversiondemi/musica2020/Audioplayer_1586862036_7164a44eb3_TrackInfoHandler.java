package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Fills the outer player's track fields once track info arrives, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1586862036_7164a44eb3_TrackInfoHandler implements TrackInfoCallback
{
	final Audioplayer_1586862054_00ebea2dfa outer;
	final AudioItem item;

	Audioplayer_1586862036_7164a44eb3_TrackInfoHandler(Audioplayer_1586862054_00ebea2dfa outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.outer);
		this.outer.title = this.item.title;
		// With no info, artist, album and genre are set to empty strings, so values from an earlier
		// track are not shown.
		if (info != null)
		{
			this.outer.artist = info.artist;
			this.outer.album = info.album;
			this.outer.genre = info.genre;
		}
		else
		{
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.genre = "";
		}
		this.outer.lyrics = "";
		this.outer.coverUrl = this.item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.outer);
		this.outer.infoShown = true;
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.outer);
		// Dialog 2 opens only after every field and infoShown are set.
		this.outer.showDialog(2);
	}

}
