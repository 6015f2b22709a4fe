/*
 * Returns the service object itself to a client in the same process, so the client calls it
 * directly rather than through IPC.
 */
package com.pritezo.pikatpunaijernih;

import android.os.Binder;

/**
 * Hands a bound client the service that created it, within the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
