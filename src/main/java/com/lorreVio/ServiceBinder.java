package com.lorreVio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service of this app returns: it gives the binding screen the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
