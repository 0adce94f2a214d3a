package com.mivorio.dev137436.app382229;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of a local service; clients take the service from serviceRef. */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
