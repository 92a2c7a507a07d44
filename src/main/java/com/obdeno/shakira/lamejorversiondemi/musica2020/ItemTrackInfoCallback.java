package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * A null trackinfo clears artist, album and genre so the previous track's values don't linger.
 * infoShown is set before resetDisplay.
 */
final class ItemTrackInfoCallback implements TrackInfoCallback 
{
	final Audioplayer_1586862054_00ebea2dfa outer;

	final AudioItem item;

	ItemTrackInfoCallback(Audioplayer_1586862054_00ebea2dfa activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(outer);
		outer.title = item.title;
		if (trackinfo != null)
		{
			outer.artist = trackinfo.artist;
			outer.album = trackinfo.album;
			outer.genre = trackinfo.genre;
		} else
		{
			outer.artist = "";
			outer.album = "";
			outer.genre = "";
		}
		outer.lyrics = "";
		outer.coverUrl = item.coverUrl;
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(outer);
		outer.infoShown = true;
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(outer);
		outer.showDialog(2);
	}
}
