package com.prinemex.kehlani;

import android.os.Binder;

/**
 * Binder for clients in this process: it hands the bound service itself back.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
