package com.BrideFen;

import android.app.Service;
import android.os.Binder;

/** The binder of a local service: it hands the bound client the service itself. */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
