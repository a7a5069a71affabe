package com.mivorio.dev658544.app673735;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its bound clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
