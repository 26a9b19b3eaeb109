package com.soldanor.session;

import com.soldanor.server.objects.UpdateObject;

/** A shared subscription in the {@link SubscriptionManager}: its references (-1: reserved) and generation. */
class SubscriptionEntry {

    final UpdateObject updateObject;
    int references;
    int generation;
    /** What the handles of the subscription's requests are bound to. */
    final Object binding;
    long eventCount;
    long lastSampleTime;

    SubscriptionEntry(UpdateObject updateObject) {
        this.updateObject = updateObject;
        this.binding = updateObject;
    }
}
