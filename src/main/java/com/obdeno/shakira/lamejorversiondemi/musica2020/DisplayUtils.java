package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {
	private DisplayUtils() {
	}

	/**
	 * In landscape a view is wider than the screen in portrait, so more columns fit.
	 */
	static boolean shouldFitColumns(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * The screen's width in pixels when held in portrait.
	 */
	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
