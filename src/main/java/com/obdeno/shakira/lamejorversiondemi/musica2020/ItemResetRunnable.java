/*
 * Removes dialog 3, clears and resets the track display, and fills it from the item: title and
 * cover URL are kept, and artist, album, genre and lyrics are set to empty strings. It then binds
 * the details, marks the info as shown and opens dialog 2.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

/**
 * Like ItemTrackInfoCallback without metadata, but resetDisplay runs before the fields and
 * infoShown are set.
 */
final class ItemResetRunnable
	implements Runnable
{

	final Audioplayer_1586862054_00ebea2dfa outer;
	final AudioItem item;

	ItemResetRunnable(Audioplayer_1586862054_00ebea2dfa activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1586862054_00ebea2dfa.clearTrackInfo(outer);
		Audioplayer_1586862054_00ebea2dfa.resetDisplay(outer);
		outer.title = item.title;
		outer.artist = "";
		outer.album = "";
		outer.genre = "";
		outer.lyrics = "";
		outer.coverUrl = item.coverUrl;
		// Binding comes after every field is assigned, so the view never shows values left over
		// from the previous item.
		Audioplayer_1586862054_00ebea2dfa.bindTrackDetails(outer);
		outer.infoShown = true;
		outer.showDialog(2);
	}
}
