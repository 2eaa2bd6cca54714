/*
 * A client reads service.get() and must handle null, which it returns once the service has been
 * collected.
 */
package com.lorrerel.jimi_hendrix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so a client does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> service;

    public LocalBinder(final T service)
    {
        this.service = new WeakReference<>(service);
    }
}
