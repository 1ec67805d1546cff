/*
 * Binder that returns the service object it was built with, so a bound client can call it
 * directly.
 */
package com.nordeto.draketopofsong;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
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
