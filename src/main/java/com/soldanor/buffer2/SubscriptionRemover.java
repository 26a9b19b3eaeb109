/*
 * Removes a listener from the owner's registry and, only when the removal succeeds, unbinds the
 * registry and refreshes the scheduler.
 */
package com.soldanor.buffer2;

import com.soldanor.transport.config.SessionListener;

class SubscriptionRemover extends GuardedAction
{
    final TableManager owner;
    final SessionListener subscription;

    SubscriptionRemover(final TableManager owner, final ActionContext context, final SessionListener subscription) {
        super(context);
        this.owner = owner;
        this.subscription = subscription;
    }

    @Override
    public void run() {
        // remove returning false means the listener was not registered, so the unbind and refresh
        // are skipped entirely.
        if (TableManager.getRegistry(this.owner).remove(this.subscription)) {
            TableManager.getRegistry(this.owner).unbind(null, false);
            // Refresh follows the unbind, so the scheduler sees the registry after both changes.
            TableManager.getScheduler(this.owner).refresh();
        }
    }
}
