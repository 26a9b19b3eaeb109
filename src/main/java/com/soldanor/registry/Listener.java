package com.soldanor.registry;

/** Receives a service once it is available. */
public interface Listener<T> {

    void onAvailable(T service);
}
