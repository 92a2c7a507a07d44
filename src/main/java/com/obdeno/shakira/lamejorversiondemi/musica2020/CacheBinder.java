package com.obdeno.shakira.lamejorversiondemi.musica2020;

import android.os.Binder;

/**
 * What a bound cache service hands its clients: the service itself, as its controller.
 */
class CacheBinder<T extends CacheController> extends Binder {
	private final T controller;

	CacheBinder(T controller) {
		this.controller = controller;
	}

	T getController() {
		return controller;
	}
}
