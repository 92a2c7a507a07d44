/*
 * Runs the launcher screen as a single JUnit test from main and prints a text session of it. main
 * passes its arguments to the test through the start.items system property, defaulting to 0, which
 * taps nothing. It prints each failure trace and exits 0 only if the run succeeded. For each tap
 * the test waits until a details dialog, a new toast or a changed error line appears, prints
 * whichever happened, then prints the playing track's notification title.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the launcher screen in Robolectric with Host doing Android's part, prints the
 * tracks it lists, taps in turn the ones whose numbers (from 1) it is given, and prints what
 * each tap shows, and the download notification if it is still up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		System.setProperty("start.items", args.length > 0 ? String.join(" ", args) : "0");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Host host = new Host();
		Audioplayer_1586862054_00ebea2dfa screen = Robolectric.buildActivity(Audioplayer_1586862054_00ebea2dfa.class).setup().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.list);
		// Unlike the tests, the result of runUntil is ignored, so an empty list just prints no
		// rows.
		host.runUntil(() -> list.getChildCount() > 0);
		System.out.println(screen.getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println((i + 1) + ". " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
		}
		TextView error = (TextView) screen.findViewById(R.id.error_message);
		// Reads the taps back from the property; for example, arguments 2 1 become "2 1", which
		// taps row 2 then row 1.
		for (String tap : System.getProperty("start.items", "0").trim().split("\\s+")) {
			int item = Integer.parseInt(tap);
			// A number outside 1 to the row count ends the session at once, also skipping the
			// final notification line.
			if (item < 1 || item > list.getChildCount()) {
				return;
			}
			// Closes the previous tap's dialog so that a showing dialog afterwards belongs to this
			// tap.
			if (ShadowDialog.getLatestDialog() != null) {
				ShadowDialog.getLatestDialog().dismiss();
			}
			// Toast count and error text are snapshotted so a change can be told apart from what
			// an earlier tap left.
			int toasts = ShadowToast.shownToastCount();
			String lastError = error.getText().toString();
			System.out.println("Tap " + item);
			list.getChildAt(item - 1).performClick();
			// The details dialog is recognised by having an artist view, which tells it apart from
			// other dialogs.
			host.runUntil(() -> (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.artist) != null)
				|| ShadowToast.shownToastCount() > toasts || !error.getText().toString().equals(lastError));
			if (!error.getText().toString().equals(lastError)) {
				System.out.println("Error: " + error.getText());
			}
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
			Dialog details = ShadowDialog.getLatestDialog();
			if (details != null && details.isShowing() && details.findViewById(R.id.artist) != null) {
				for (int id : new int[] {R.id.title, R.id.artist, R.id.album, R.id.genre, R.id.lyrics, R.id.cover_url}) {
					System.out.println(screen.getResources().getResourceEntryName(id) + ": " + ((TextView) details.findViewById(id)).getText());
				}
			}
			// Runs remaining work before checking whether the player is playing.
			host.run();
			AudioService player = host.service(AudioService.class);
			// The title printed is the android.title extra of the foreground notification.
			if (player.player != null && player.player.isPlaying()) {
				System.out.println("Playing: " + shadowOf(player).getLastForegroundNotification().extras.getString("android.title"));
			}
		}
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The cache service's notification is printed only while that service is still in the
		// foreground.
		if (!shadowOf(cache).isForegroundStopped()) {
			System.out.println("Notification: " + shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
		}
	}
}
