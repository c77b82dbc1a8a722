package com.mivorio.dev335074.app440690;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service hands its binding clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
