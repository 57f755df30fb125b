package com.norraVo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak, so a client that outlives the
 * service doesn't keep it alive.
 */
class AudioServiceBinder<T> extends Binder {
    /**
     * Cleared once the service is collected, so a client must check get() for null before each
     * use.
     */
    final WeakReference<T> service;

    AudioServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
