package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. The component that uses it first hands it a
 * context.
 */
final class NetworkChecker {
	private static Context context;

	private NetworkChecker() {
	}

	static void init(Context context) {
		NetworkChecker.context = context.getApplicationContext();
	}

	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
