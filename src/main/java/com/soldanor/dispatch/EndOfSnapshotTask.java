/*
 * Runs as a task that logs, at debug level, which item and source it serves. It then marks the
 * item's snapshot complete and sends subscribers an end-of-snapshot event.
 */
package com.soldanor.dispatch;

import com.soldanor.init.Logger;

/** Applies the end of an item's snapshot, in the item's lane. */
class EndOfSnapshotTask implements Runnable {

    private final AbstractItemUpdater updater;
    private final ItemState item;

    EndOfSnapshotTask(AbstractItemUpdater updater, ItemState item) {
        this.updater = updater;
        this.item = item;
    }

    @Override
    public void run() {
        Logger logger = AbstractItemUpdater.getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("End of snapshot of " + item.getId() + " from "
                    + AbstractItemUpdater.getSourceName(updater));
        }
        item.applyEndOfSnapshot();
    }
}
