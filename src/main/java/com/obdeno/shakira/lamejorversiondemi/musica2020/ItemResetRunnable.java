package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Like ItemTrackInfoCallback without metadata, but updatePlayerState runs before the fields and
 * ready are set.
 */
final class ItemResetRunnable
	implements Runnable
{

	final AudioplayerActivity outer;
	final AudioItem item;

	ItemResetRunnable(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		AudioplayerActivity.resetDisplay(outer);
		AudioplayerActivity.updatePlayerState(outer);
		outer.title = item.name;
		outer.artist = "";
		outer.album = "";
		outer.year = "";
		outer.subtitle = "";
		outer.path = item.path;
		AudioplayerActivity.refreshTrackViews(outer);
		outer.ready = true;
		outer.showDialog(2);
	}
}
