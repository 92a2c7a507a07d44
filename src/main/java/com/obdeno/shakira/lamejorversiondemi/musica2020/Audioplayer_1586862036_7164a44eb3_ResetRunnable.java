package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Fallback that shows the track with only its title and coverUrl, every other field blank, then opens
 * dialog 2 as the info callback does.
 */
final class Audioplayer_1586862036_7164a44eb3_ResetRunnable implements Runnable
{
	final Audioplayer_1586862054_00ebea2dfa outer;
	final AudioItem item;

	Audioplayer_1586862036_7164a44eb3_ResetRunnable(Audioplayer_1586862054_00ebea2dfa outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(this.outer);
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(this.outer);
		this.outer.title = this.item.title;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.genre = "";
		this.outer.lyrics = "";
		this.outer.coverUrl = this.item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(this.outer);
		this.outer.infoShown = true;
		this.outer.showDialog(2);
	}
}
