package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * A null trackinfo clears artist, album and year so the previous track's values don't linger.
 * ready is set before updatePlayerState.
 */
final class ItemTrackInfoCallback implements TrackInfoCallback 
{
	final AudioplayerActivity outer;

	final AudioItem item;

	ItemTrackInfoCallback(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		AudioplayerActivity.resetDisplay(outer);
		outer.title = item.name;
		if (trackinfo != null)
		{
			outer.artist = trackinfo.artist;
			outer.album = trackinfo.album;
			outer.year = trackinfo.year;
		} else
		{
			outer.artist = "";
			outer.album = "";
			outer.year = "";
		}
		outer.subtitle = "";
		outer.path = item.path;
		AudioplayerActivity.refreshTrackViews(outer);
		outer.ready = true;
		AudioplayerActivity.updatePlayerState(outer);
		outer.showDialog(2);
	}
}
