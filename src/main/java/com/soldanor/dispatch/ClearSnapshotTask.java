/*
 * Runs as a task that logs, at debug level, which item and source it serves. It then empties the
 * item's field values, marks its snapshot incomplete and tells subscribers.
 */
package com.soldanor.dispatch;

import com.soldanor.init.Logger;

/** Applies the clearing of an item's snapshot, in the item's lane. */
class ClearSnapshotTask implements Runnable {

    private final AbstractItemUpdater updater;
    private final ItemState item;

    ClearSnapshotTask(AbstractItemUpdater updater, ItemState item) {
        this.updater = updater;
        this.item = item;
    }

    @Override
    public void run() {
        Logger logger = AbstractItemUpdater.getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("Clear snapshot of " + item.getId() + " from "
                    + AbstractItemUpdater.getSourceName(updater));
        }
        item.applyClearSnapshot();
    }
}
