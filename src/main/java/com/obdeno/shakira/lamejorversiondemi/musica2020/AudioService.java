/*
 * Plays one file at a time as a foreground service. Each ACTION_PLAY start releases any current
 * player, posts a notification with the track title and the static playlist's title, and prepares
 * a new MediaPlayer asynchronously; onPrepared starts playback. Completion, a player error and a
 * failing setDataSource all go through stop, which releases the player, removes the notification
 * and stops the service. The playlist field is static so the playlist loader's static callbacks
 * can set it without a service instance.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the audio file it is given with a MediaPlayer, in the foreground, its notification naming
 * the track and the playlist that PlaylistManager last told it of.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION_PLAY = "com.obdeno.shakira.lamejorversiondemi.musica2020.AudioService.action.PLAY";
	private static final String EXTRA_PATH = "com.obdeno.shakira.lamejorversiondemi.musica2020.AudioService.extra.PATH";
	private static final String EXTRA_TITLE = "com.obdeno.shakira.lamejorversiondemi.musica2020.AudioService.extra.TITLE";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

	// set on PlaylistManager's worker thread
	static volatile Playlist playlist;

	/**
	 * Null when nothing plays; release checks it so it can run any number of times.
	 */
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Gets the expanded playlist, which replaces the one it was expanded from.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * The path and title travel as extras and are read back in onStartCommand.
	 */
	static Intent buildPlayIntent(Context context, String path, String title) {
		Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
		intent.putExtra(EXTRA_PATH, path);
		intent.putExtra(EXTRA_TITLE, title);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from API 26 on, so the channel is created only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_player_notification_channel),
										NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// The old player is released first, so two tracks never play at once.
			release();
			// Read once into a local, since another thread can replace the static field meanwhile.
			Playlist playlist = AudioService.playlist;
			startForeground(R.id.audio_player_notification,
				new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
					.setContentText(playlist != null ? playlist.title : null)
					.setOngoing(true)
					.build());
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			try {
				player.setDataSource(intent.getStringExtra(EXTRA_PATH));
				// Returns at once; playback begins in onPrepared.
				player.prepareAsync();
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				stop();
			}
		}
		// The service is not restarted after being killed, so a null intent is not expected but is
		// still checked above.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		stop();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void stop() {
		release();
		stopForeground(true);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only by start intents.
		return null;
	}
}
