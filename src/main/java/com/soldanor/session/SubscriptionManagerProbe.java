package com.soldanor.session;

/** The monitoring view of the shared subscriptions. */
public class SubscriptionManagerProbe {

    private final SubscriptionManager manager;

    SubscriptionManagerProbe(SubscriptionManager manager) {
        this.manager = manager;
    }

    /** The open shared subscriptions, leases included. */
    public int getActiveSubscriptions() {
        return manager.getActiveSubscriptions(true).size();
    }
}
