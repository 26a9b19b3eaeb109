package com.soldanor.session;

import com.soldanor.server.objects.UpdateObject;

/** Unsubscribes a closed shared subscription from its data adapter once its delay is over. */
class DelayedUnsubscribeTask implements Runnable {

    private final SubscriptionManager manager;
    private final UpdateObject updateObject;
    private final String key;

    DelayedUnsubscribeTask(SubscriptionManager manager, UpdateObject updateObject, String key) {
        this.manager = manager;
        this.updateObject = updateObject;
        this.key = key;
    }

    @Override
    public void run() {
        updateObject.unsubscribe();
        SubscriptionManager.log(key, "unsubscribed");
    }
}
