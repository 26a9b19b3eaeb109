/*
 * Runs as a task that logs an indexed event with its item name and source, then merges its fields
 * into the item's state as a snapshot or a real-time update.
 */
package com.soldanor.dispatch;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.data.IndexedItemEvent;

/** Applies an update that a data adapter sent for an item by name, in the item's lane. */
class IndexedUpdateTask implements Runnable {

    private final AbstractItemUpdater updater;
    private final boolean isSnapshot;
    private final String itemName;
    private final IndexedItemEvent event;
    private final ItemState item;

    IndexedUpdateTask(AbstractItemUpdater updater, boolean isSnapshot, String itemName,
            IndexedItemEvent event, ItemState item) {
        this.updater = updater;
        this.isSnapshot = isSnapshot;
        this.itemName = itemName;
        this.event = event;
        this.item = item;
    }

    @Override
    public void run() {
        Logger logger = AbstractItemUpdater.getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug((isSnapshot ? "Snapshot" : "Update") + " of " + itemName + " from "
                    + AbstractItemUpdater.getSourceName(updater) + ": "
                    + AbstractItemUpdater.describeIndexedEvent(event));
        }
        // ItemState reads indexes 0 up to the event's maximum and skips those with no name; a
        // real-time update also marks the snapshot complete.
        item.applyIndexedUpdate(event, isSnapshot);
    }
}
