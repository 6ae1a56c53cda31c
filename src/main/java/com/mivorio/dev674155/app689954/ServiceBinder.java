/*
 * Clients in the same process must check serviceReference.get() for null, since the service may
 * already have been collected.
 */
package com.mivorio.dev674155.app689954;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: they take the service itself from
 * serviceReference. Held weakly, so a binder kept by the system does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
