/*
 * Cleans up after an activation request: it cancels the request's timer if one was recorded, then
 * expires the request's table key once the owner's table holds nothing.
 */
package com.soldanor.buffer2;

import com.soldanor.requests.ActivationRequest;

class ItemExpiryTask extends GuardedAction
{
    final TableManager owner;
    final ActivationRequest request;

    ItemExpiryTask(final TableManager owner, final ActionContext context, final ActivationRequest request) {
        super(context);
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        final Long timerId = this.request.timerId;
        // A null timerId means no timer was recorded for this request, so there is nothing to
        // cancel.
        if (timerId != null) {
            TableManager.getTable(this.owner).getTimers().cancel(timerId);
        }
        // The emptiness check runs after the cancel, and expire is skipped while the table still
        // has entries.
        if (TableManager.getTable(this.owner).isEmpty()) {
            TableManager.expire(this.owner, this.request.tableKey);
        }
    }
}
