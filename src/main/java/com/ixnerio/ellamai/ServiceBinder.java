/*
 * Holds the service weakly, so a client that keeps the binder does not keep the service from being
 * collected.
 */
package com.ixnerio.ellamai;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a bound client takes the service from it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Its get() gives null once the service is collected, so a client must check before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
