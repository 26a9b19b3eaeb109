/*
 * Deferred step that hands SubscriptionManager.expireSubscription a key, the generation and cause
 * captured at construction, and the milliseconds since the task was built.
 */
package com.soldanor.session;

import com.soldanor.engine.data.UnsubscribeException;
import com.soldanor.server.objects.ClientSession;

/** Expires a shared subscription no one held for its delay, unless it was taken again meanwhile. */
class DelayedCloseTask implements Runnable {

    private final SubscriptionManager manager;
    private final String key;
    private final int generation;
    private final ClientSession cause;
    private final long scheduled = System.currentTimeMillis();

    DelayedCloseTask(SubscriptionManager manager, String key, int generation, ClientSession cause) {
        this.manager = manager;
        this.key = key;
        this.generation = generation;
        this.cause = cause;
    }

    @Override
    public void run() {
        try {
            // Elapsed time is counted from construction: built at 1000 and run at 1600 gives 600.
            SubscriptionManager.expireSubscription(manager, key, generation, System.currentTimeMillis() - scheduled, cause);
        } catch (UnsubscribeException e) {
            SubscriptionManager.log(key, e.toString());
        }
    }
}
