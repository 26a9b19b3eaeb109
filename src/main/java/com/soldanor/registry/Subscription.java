package com.soldanor.registry;

/** A service's request for another service, deferred until its own construction is over. */
class Subscription {

    final Class serviceClass;

    private final Listener listener;

    Subscription(Class serviceClass, Listener listener) {
        this.serviceClass = serviceClass;
        this.listener = listener;
    }

    /** Hands the subscribed service to the listener, if there is one. */
    @SuppressWarnings("unchecked")
    void deliver(SharedService service) {
        if (listener != null) {
            listener.onAvailable(service);
        }
    }
}
