/*
 * Wraps an update and answers field, timestamp and snapshot queries from it unchanged; only
 * describe differs, adding a "deferred " prefix so the wrapped copy can be told apart.
 */
package com.soldanor.diff;

import com.soldanor.dispatch.Snapshot;
import com.soldanor.platform.data.FieldValue;

/** An update written again after the writes queued before it, for a subscription that lags. */
class DeferredUpdate implements Snapshot {

    private final ThrottledSubscription owner;
    private final Snapshot update;

    DeferredUpdate(ThrottledSubscription owner, Snapshot update) {
        this.owner = owner;
        this.update = update;
    }

    @Override
    public FieldValue getField(String name) {
        return update.getField(name);
    }

    @Override
    public long getTimestamp() {
        return update.getTimestamp();
    }

    @Override
    public String describe() {
        return "deferred " + update.describe();
    }

    @Override
    public boolean isSnapshot() {
        // Delegates, so a deferred snapshot is still reported as a snapshot.
        return update.isSnapshot();
    }
}
