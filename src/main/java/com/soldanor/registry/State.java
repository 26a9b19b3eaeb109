package com.soldanor.registry;

/**
 * The stages of a service in the registry: no instance yet, constructor running,
 * constructed with subscriptions still to fulfil, and done (instance or error).
 */
enum State {
    empty, started, partial, complete
}
