/*
 * The player screen. onCreate builds the track grid, creates the AudioLoader and registers for
 * playlist broadcasts before requesting the playlist load. A not-loaded answer sets a default
 * playlist and asks for it to be expanded from resource arrays and saved; loaded or expanded
 * answers rebuild the list from the current playlist. A tapped track shows dialog 3 and is loaded;
 * on success handleAudioResult starts AudioService and reads the file's details on a worker
 * thread, whose result is used only if that thread is still infoReader. The package-private fields
 * and static helpers let other classes fill the track details and rebuild dialog 2.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the current playlist's tracks; a tapped track is loaded through the
 * cache (dialog 3), played by AudioService, and its details read from its file and shown in
 * dialog 2.
 */
public class Audioplayer_1586862054_00ebea2dfa extends Activity {
	/**
	 * Name of the file the playlist is loaded from and saved to after expanding.
	 */
	private static final String PLAYLIST_FILENAME = "playlist";
	private static final String PLAYLIST_ID = "musica2020";
	/**
	 * Number of columns in the track grid.
	 */
	private static final int DEFAULT_SPAN_COUNT = 2;

	/**
	 * Read by play's onError after the handler has run, and shown in errorView.
	 */
	String errorMessage;
	String title;
	String artist;
	String album;
	String genre;
	String lyrics;
	String coverUrl;
	/**
	 * Set false by clearTrackInfo whenever the fields are cleared.
	 */
	boolean infoShown;

	// dialog 2's content, while it is built
	private View infoView;
	// the details read whose result is still wanted
	private Thread infoReader;
	private AudioLoader audioLoader;
	private TextView errorView;
	private final List<AudioItem> items = new ArrayList<>();

	private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false)) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// Captured per bind, so a click plays the track shown at that position.
			final AudioItem item = items.get(position);
			((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					play(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	};

	/**
	 * A playlist file that did not load is replaced by the first playlist, expanded with the app's
	 * tracks and saved.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any failure to load, whatever its reason, falls back to the default playlist.
			if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name));
				builder.imageUrl = getString(R.string.playlist_image_url);
				PlaylistManager.setCurrentPlaylist(builder.build());
				Intent expand = new Intent(PlaylistManager.ACTION_EXPAND, null, context, PlaylistManager.class);
				// The parallel resource arrays of files, titles, descriptions and track types to
				// expand the playlist with.
				expand.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
				expand.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
				expand.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
				expand.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
				expand.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				// Saved under PLAYLIST_FILENAME, so a later start can load it instead of
				// rebuilding.
				expand.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				Playlist playlist = PlaylistManager.getCurrentPlaylist();
				// The list is rebuilt from scratch: the i-th file is paired with the i-th title,
				// and every track takes the playlist's image as its cover.
				items.clear();
				for (int i = 0; i < playlist.files.length; i++) {
					items.add(new AudioItem(playlist.files[i], playlist.titles[i], playlist.imageUrl));
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		errorView = findViewById(R.id.error_message);
		RecyclerView list = findViewById(R.id.list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
		list.setAdapter(adapter);
		audioLoader = new AudioLoader(this);
		// The receiver is registered before the load is started, so the answer cannot arrive
		// unheard.
		IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		// Stops the loader's callbacks before the screen goes away.
		audioLoader.close();
		super.onDestroy();
	}

	/**
	 * A failed load shows errorMessage, which keeps the message of the errors that count.
	 */
	void play(AudioItem item) {
		// The loading dialog stays up until the load answers; onError removes it here.
		showDialog(3);
		final AudioLoader.PlayerListener handler = new Audioplayer_1586862054_00ebea2dfa_AudioLoadHandler(this, item);
		audioLoader.load(item, new AudioLoader.PlayerListener() {
			@Override
			public void onResult(PlayerResult result) {
				handler.onResult(result);
			}

			@Override
			public void onError(String errorMessage, int errorCode) {
				// The handler runs first, so the text shown is errorMessage after it had the
				// chance to set it; otherwise an earlier message stays.
				handler.onError(errorMessage, errorCode);
				removeDialog(3);
				errorView.setText(Audioplayer_1586862054_00ebea2dfa.this.errorMessage);
			}
		});
	}

	/**
	 * Has AudioService play the track's file and reads the file's details on a worker thread.
	 */
	static void handleAudioResult(final Audioplayer_1586862054_00ebea2dfa screen, final AudioItem item,
								  final PlayerResult result) {
		// Playback is started before the details are read, so it does not wait for them.
		screen.startService(AudioService.buildPlayIntent(screen, result.path, item.title));
		// Any earlier details read is abandoned and the old fields cleared.
		clearTrackInfo(screen);
		// The handler is tied to the calling thread's looper, so the result is posted back to that
		// thread; this must be called on a thread with a looper.
		final Handler handler = new Handler();
		screen.infoReader = new Thread() {
			@Override
			public void run() {
				Runnable show;
				try {
					final TrackInfo info = TrackInfo.read(result.path);
					// A null result shows the fallback with title and cover only; a runtime
					// exception shows the failure path instead.
					show = info == null ? new Audioplayer_1586862054_00ebea2dfa_ResetRunnable(screen, item) : new Runnable() {
						@Override
						public void run() {
							new Audioplayer_1586862054_00ebea2dfa_TrackInfoHandler(screen, item).onTrackInfo(info);
						}
					};
				} catch (RuntimeException e) {
					show = new Audioplayer_1586862054_00ebea2dfa_TrackInfoFailure(screen);
				}
				final Runnable shown = show;
				final Thread reader = this;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Drops stale results: after tapping track A then B, A's post finds
						// infoReader pointing to B's thread and does nothing.
						if (screen.infoReader == reader) {
							// Cleared before running, so this finished thread is not interrupted
							// by a later clearTrackInfo.
							screen.infoReader = null;
							shown.run();
						}
					}
				});
			}
		};
		screen.infoReader.start();
	}

	/**
	 * Clears the track's fields and stops the details read still running: its result is dropped.
	 */
	static void clearTrackInfo(Audioplayer_1586862054_00ebea2dfa screen) {
		if (screen.infoReader != null) {
			// Interrupting only asks the thread to stop; its result is dropped by the identity
			// check in the posted runnable.
			screen.infoReader.interrupt();
			screen.infoReader = null;
		}
		screen.title = null;
		screen.artist = null;
		screen.album = null;
		screen.genre = null;
		screen.lyrics = null;
		screen.coverUrl = null;
		screen.infoShown = false;
	}

	/**
	 * Puts the fields into dialog 2's views, if it is built.
	 */
	static void bindTrackDetails(Audioplayer_1586862054_00ebea2dfa screen) {
		// Null while dialog 2 is not built; onCreateDialog binds the fields when it builds it.
		if (screen.infoView != null) {
			((TextView) screen.infoView.findViewById(R.id.title)).setText(screen.title);
			((TextView) screen.infoView.findViewById(R.id.artist)).setText(screen.artist);
			((TextView) screen.infoView.findViewById(R.id.album)).setText(screen.album);
			((TextView) screen.infoView.findViewById(R.id.genre)).setText(screen.genre);
			((TextView) screen.infoView.findViewById(R.id.lyrics)).setText(screen.lyrics);
			((TextView) screen.infoView.findViewById(R.id.cover_url)).setText(screen.coverUrl);
		}
	}

	/**
	 * Drops the built dialog 2, so that it is built anew from the fields.
	 */
	static void resetDisplay(Audioplayer_1586862054_00ebea2dfa screen) {
		// removeDialog discards the cached dialog, so the next showDialog(2) calls onCreateDialog
		// again.
		screen.removeDialog(2);
		screen.infoView = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is the loading indicator, dialog 2 the track details.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			return dialog;
		} else if (id == 2) {
			// infoView is set before bindTrackDetails, which only fills views once it is non-null.
			infoView = getLayoutInflater().inflate(R.layout.track_info, null);
			bindTrackDetails(this);
			return new AlertDialog.Builder(this)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		// Ids other than 2 and 3 get the default handling.
		return super.onCreateDialog(id);
	}
}
