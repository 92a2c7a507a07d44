/*
 * Requests arrive as intents, and the queued ones run one at a time on the service's worker thread
 * in onHandleIntent. A cancel intent is recorded in onStartCommand on the main thread before it is
 * queued, so a transfer already running can see it. The cancels map is the only state shared by
 * both threads. Each request goes through CANCELLED or DOWNLOADING, then PROGRESS per chunk, and
 * ends in DOWNLOADED, CANCELLED or ERROR. These are local broadcasts named by BROADCAST plus the
 * state.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a URL over HTTP into a file, one request at a time, writing to the file's partial path
 * and renaming it once complete. Every broadcast carries the request's extras. A cancel is handled
 * on the main thread and stops the transfers of that URL requested before it.
 */
public class FileDownloader extends IntentService {
	/**
	 * For example, "/x/song.mp3" is written as "/x/song.mp3.part" until the rename.
	 */
	static final String PARTIAL_SUFFIX = ".part";

	private static final String ACTION_CANCEL = "com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.obdeno.shakira.lamejorversiondemi.musica2020.FileDownloader.broadcast.";
	private static final String EXTRA_FROM_URI = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TIMESTAMP";
	private static final String EXTRA_PROGRESS_BYTES = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.obdeno.shakira.lamejorversiondemi.musica2020.extra.ERROR_MESSAGE";

	// URL -> time of its last cancel
	private final Map<String, Long> cancels = new ConcurrentHashMap<>();

	/**
	 * This name is given to the IntentService worker thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without a timestamp counts as sent now.
			cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
		// Cancel times at or after the request's timestamp count; a request at 1000 is cancelled
		// by a cancel at 1000 but not one at 999. A request with no timestamp counts as 0, so any
		// cancel of its URL stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0L);
	}

	private Intent broadcast(Intent request, String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request.getExtras());
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		// Cancel intents are queued too by super.onStartCommand, but their work was done in
		// onStartCommand.
		if (request == null || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String url = request.getStringExtra(EXTRA_FROM_URI);
		File file = new File(request.getStringExtra(EXTRA_TO_PATH));
		File partial = new File(file.getPath() + PARTIAL_SUFFIX);
		// This is checked before connecting, so a request cancelled while still queued never opens
		// a connection.
		if (isCancelled(request)) {
			send(broadcast(request, "CANCELLED"));
			return;
		}
		send(broadcast(request, "DOWNLOADING"));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any other status, such as a redirect, ends in the ERROR broadcast.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && unacceptable != null &&
				unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(type);
			}
			// This is -1 when the server sends no length, and PROGRESS then carries -1 as the
			// total.
			long total = connection.getContentLength();
			long bytes = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partial);
			try {
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) != -1; ) {
					// The chunk just read is dropped, and the partial file is deleted below.
					if (isCancelled(request)) {
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					Intent progress = broadcast(request, "PROGRESS");
					progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
					progress.putExtra(EXTRA_TOTAL_BYTES, total);
					send(progress);
				}
			} finally {
				out.close();
				in.close();
			}
			// Checked again so that a cancel after the last chunk still discards the file instead
			// of renaming it.
			if (isCancelled(request)) {
				partial.delete();
				send(broadcast(request, "CANCELLED"));
			} else if (partial.renameTo(file)) {
				send(broadcast(request, "DOWNLOADED"));
			} else {
				// A failed rename is turned into the same ERROR path as a failed transfer.
				throw new IOException(partial.getPath());
			}
		} catch (IOException e) {
			// No partial file is left behind after an error.
			partial.delete();
			Intent error = broadcast(request, "ERROR");
			error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, url, e.getMessage()));
			send(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
