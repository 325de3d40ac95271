/*
 * Binder that carries a weak reference to a service; a client calls serviceReference.get(), which
 * gives null once the service has been collected.
 */
package com.galnozo.murottalulinnuhamp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(final T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
