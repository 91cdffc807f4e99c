/*
 * Lets same-process clients reach a service through a binder. Callers must check serviceRef.get()
 * for null once the service has been collected.
 */
package com.pelreVan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. Clients in the same process take the service from
 * serviceRef. The reference is weak, so a binder kept by a client does not keep a destroyed service
 * alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
