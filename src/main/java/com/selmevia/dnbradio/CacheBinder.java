/*
 * onBind can return the service wrapped in this, and a client in the same process casts the
 * IBinder back and calls getService.
 */
package com.selmevia.dnbradio;

import android.os.Binder;

//the Binder a bound client gets: it hands the service over
public class CacheBinder<T> extends Binder {
    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
