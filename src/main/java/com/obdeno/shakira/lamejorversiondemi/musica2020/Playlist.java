package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A playlist: its id, title and metadata, and its tracks as four parallel arrays (the track's file
 * URL, title, description and type at the same index).
 */
final class Playlist {
	final String id;
	final String title;
	final String description;
	final String imageUrl;
	final String author;
	final String category;
	final String[] files;
	final String[] titles;
	final String[] descriptions;
	final String[] trackTypes;

	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		description = builder.description;
		imageUrl = builder.imageUrl;
		author = builder.author;
		category = builder.category;
		files = builder.files;
		titles = builder.titles;
		descriptions = builder.descriptions;
		trackTypes = builder.trackTypes;
	}

	/**
	 * A playlist in one of the app's private files, as JSON with the time it was written. The state
	 * may be set to CANCELLED from another thread while a read runs.
	 */
	static final class PlaylistFile {
		enum PlaylistFileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		volatile PlaylistFileState state = PlaylistFileState.IDLE;
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException for a missing file and IOException for one that cannot be
		 * read or parsed.
		 */
		void read(Context context, String name) throws IOException {
			state = PlaylistFileState.READING;
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
				try {
					for (String line; (line = reader.readLine()) != null; ) {
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				if (state == PlaylistFileState.CANCELLED) {
					return;
				}
				JSONObject json = new JSONObject(text.toString());
				PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
				builder.description = json.optString("description", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.author = json.optString("author", null);
				builder.category = json.optString("category", null);
				builder.addTracks(strings(json.getJSONArray("files")), strings(json.getJSONArray("titles")),
						strings(json.getJSONArray("descriptions")), strings(json.getJSONArray("trackTypes")));
				timestamp = json.getLong("timestamp");
				playlist = builder.build();
				state = PlaylistFileState.DONE;
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			}
		}

		Playlist toPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist with the time of writing, which becomes this file's timestamp.
		 */
		void write(Context context, String name) throws IOException {
			state = PlaylistFileState.WRITING;
			try {
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("imageUrl", playlist.imageUrl)
						.put("author", playlist.author)
						.put("category", playlist.category)
						.put("files", new JSONArray(Arrays.asList(playlist.files)))
						.put("titles", new JSONArray(Arrays.asList(playlist.titles)))
						.put("descriptions", new JSONArray(Arrays.asList(playlist.descriptions)))
						.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
				OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = PlaylistFileState.DONE;
			} catch (JSONException e) {
				state = PlaylistFileState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			}
		}

		boolean isFailed() {
			return state == PlaylistFileState.FAILED;
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		boolean isReading() {
			return state == PlaylistFileState.READING;
		}

		boolean isWriting() {
			return state == PlaylistFileState.WRITING;
		}

		private static String[] strings(JSONArray array) throws JSONException {
			String[] strings = new String[array.length()];
			for (int i = 0; i < strings.length; i++) {
				strings[i] = array.getString(i);
			}
			return strings;
		}
	}

	/**
	 * Builds a playlist from an id, a title, metadata and tracks. Started until build() returns,
	 * running while it adds tracks; once cancelled it adds nothing and builds nothing.
	 */
	static final class PlaylistBuilder {
		final String id;
		final String title;
		String description;
		String imageUrl;
		String author;
		String category;
		String[] files = new String[0];
		String[] titles = new String[0];
		String[] descriptions = new String[0];
		String[] trackTypes = new String[0];
		private volatile boolean started = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Appends the tracks to those the builder holds so far.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			if (!cancelled) {
				this.files = append(this.files, files);
				this.titles = append(this.titles, titles);
				this.descriptions = append(this.descriptions, descriptions);
				this.trackTypes = append(this.trackTypes, trackTypes);
			}
			running = false;
			return this;
		}

		/**
		 * Returns null once cancelled.
		 */
		Playlist build() {
			started = false;
			return cancelled ? null : new Playlist(this);
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isStarted() {
			return started;
		}

		boolean isRunning() {
			return running;
		}

		private static String[] append(String[] first, String[] second) {
			if (first == null) {
				first = new String[0];
			}
			String[] all = Arrays.copyOf(first, first.length + second.length);
			System.arraycopy(second, 0, all, first.length, second.length);
			return all;
		}
	}
}
