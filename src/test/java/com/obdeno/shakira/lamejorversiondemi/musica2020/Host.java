package com.obdeno.shakira.lamejorversiondemi.musica2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app in Robolectric: runs each service the app starts as Android would
 * (one instance a class, created on its first start, destroyed once it stops itself), binds
 * clients to the cache service, and answers the media shadows' questions about each file in the
 * cache from the file itself, as a device's decoder would (RIFF WAVE: duration and INFO tags).
 */
final class Host {
	private static final Map<String, Integer> TAGS = new HashMap<>();
	static {
		TAGS.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
		TAGS.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
		TAGS.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
		TAGS.put("IGNR", MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<String> decoded = new HashSet<>();
	private int startId;

	/**
	 * Each Host is a new process: the broadcast manager of an earlier one is gone.
	 */
	Host() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
			service(AudioCacheService.class).onBind(null));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Hands each intent the app started to its service; true if there was one.
	 */
	boolean dispatch() {
		boolean any = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
			try {
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
					.onStartCommand(intent, 0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		return any;
	}

	/**
	 * Runs the app until the condition holds, for ten seconds at most: starts what it started,
	 * lets the services' workers finish, decodes new cached files, then runs the main thread.
	 */
	boolean runUntil(BooleanSupplier condition) {
		return runUntil(condition, true);
	}

	/**
	 * As runUntil, but leaves the workers to run on their own, for a worker that waits.
	 */
	boolean waitUntil(BooleanSupplier condition) {
		return runUntil(condition, false);
	}

	private boolean runUntil(BooleanSupplier condition, boolean finishWorkers) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			dispatch();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (finishWorkers && looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			decodeCache();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new HashMap<>(services).entrySet()) {
				if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
					entry.getValue().destroy();
					services.remove(entry.getKey());
				}
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return false;
	}

	/**
	 * Runs the app until nothing it started is left to do.
	 */
	void run() {
		runUntil(() -> shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle());
	}

	private void decodeCache() {
		File[] files = new File(service(AudioCacheService.class).getCacheDirPath()).listFiles();
		for (File file : files != null ? files : new File[0]) {
			if (!file.getName().endsWith(FileDownloader.PARTIAL_SUFFIX) && decoded.add(file.getPath())) {
				decode(file);
			}
		}
	}

	private static String text(byte[] bytes, int at, int length) {
		return new String(bytes, at, length, StandardCharsets.ISO_8859_1);
	}

	private static void decode(File file) {
		DataSource source = DataSource.toDataSource(file.getPath());
		try {
			byte[] bytes = Files.readAllBytes(file.toPath());
			ByteBuffer wave = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			if (bytes.length < 12 || !"RIFF".equals(text(bytes, 0, 4)) || !"WAVE".equals(text(bytes, 8, 4))) {
				throw new IOException("not a WAVE file");
			}
			int byteRate = 0;
			long dataSize = 0;
			Map<Integer, String> tags = new HashMap<>();
			for (int at = 12; at + 8 <= bytes.length; ) {
				String id = text(bytes, at, 4);
				int size = wave.getInt(at + 4);
				int body = at + 8;
				if (id.equals("fmt ")) {
					byteRate = wave.getInt(body + 8);
				} else if (id.equals("data")) {
					dataSize = size;
				} else if (id.equals("LIST") && text(bytes, body, 4).equals("INFO")) {
					for (int tag = body + 4; tag + 8 <= body + size; ) {
						int length = wave.getInt(tag + 4);
						Integer key = TAGS.get(text(bytes, tag, 4));
						if (key != null) {
							tags.put(key, text(bytes, tag + 8, length).replace("\0", ""));
						}
						tag += 8 + length + (length & 1);
					}
				}
				at = body + size + (size & 1);
			}
			if (byteRate <= 0) {
				throw new IOException("no format chunk");
			}
			int duration = (int) (dataSize * 1000 / byteRate);
			ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
			for (Map.Entry<Integer, String> tag : tags.entrySet()) {
				ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
			}
		} catch (IOException | RuntimeException e) {
			ShadowMediaPlayer.addException(source, new IOException(e.getMessage()));
			ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException(e.getMessage()));
		}
	}
}
