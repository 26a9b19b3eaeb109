/*
 * Turns a pool's events into updates of its SubscriptionState. Each call except end goes through
 * each, which updates this state and every SubscriptionState it is joined to. End flags only this
 * state.
 */
package com.soldanor.scheduling;

/** Reports a pool's events into its {@link SubscriptionState} and the outputs that one adds into. */
final class SubscriptionHandler {
    private final SubscriptionState state;

    SubscriptionHandler(SubscriptionState state) {
        this.state = state;
    }

    void activate() {
        state.each(s -> s.active.incrementAndGet());
    }

    void deactivate() {
        state.each(s -> s.active.decrementAndGet());
    }

    void change() {
        state.each(s -> s.changes.incrementAndGet());
    }

    void refresh() {
        // The time is read once, so every state in the chain gets the same stamp.
        long now = System.currentTimeMillis();
        state.each(s -> s.refreshed = now);
    }

    void end() {
        state.ended = true;
    }

    void increment(int count) {
        state.each(s -> s.capacity.addAndGet(count));
    }

    void decrement(int count) {
        state.each(s -> s.capacity.addAndGet(-count));
    }
}
