package com.mivorio.dev137436.app258891;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
final class ServiceBinder<T> extends Binder {
    final WeakReference<T> service;

    ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
