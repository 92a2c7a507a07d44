/*
 * Registers for the given actions with the LocalBroadcastManager current when it is built, and
 * keeps every matching intent in arrival order. Queries match an action by its ending, so callers
 * pass only the last part of the name.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions.
 */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// An intent matches only if all of its categories are in the filter, so this also admits
		// intents that carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received) {
			// Keeps what follows the last dot; for example, "…AudioCache.broadcast.DELETED" gives
			// "DELETED".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	List<String> extras(String action, String key) {
		List<String> extras = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith(action)) {
				extras.add(intent.getStringExtra(key));
			}
		}
		return extras;
	}

	Intent last(String action) {
		// Scans from the newest intent; the null result for no match is what the tests' wait
		// conditions poll for.
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().endsWith(action)) {
				return received.get(i);
			}
		}
		return null;
	}
}
