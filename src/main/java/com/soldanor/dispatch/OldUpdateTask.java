/*
 * A task that carries one old-style event for one item and applies it when it runs. It first
 * writes a debug line naming the item, the event's source and its fields, then hands the event to
 * the item's state. Whether the event counts as snapshot or update depends on the flag given at
 * construction.
 */
package com.soldanor.dispatch;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.data.OldItemEvent;

/** Applies an update that a data adapter sent for an item by name, in the item's lane. */
class OldUpdateTask implements Runnable {

    private final AbstractItemUpdater updater;
    private final boolean isSnapshot;
    private final String itemName;
    private final OldItemEvent event;
    private final ItemState item;

    OldUpdateTask(AbstractItemUpdater updater, boolean isSnapshot, String itemName,
            OldItemEvent event, ItemState item) {
        this.updater = updater;
        this.isSnapshot = isSnapshot;
        this.itemName = itemName;
        this.event = event;
        this.item = item;
    }

    @Override
    public void run() {
        Logger logger = AbstractItemUpdater.getLogger();
        // The guard keeps the event description from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug((isSnapshot ? "Snapshot" : "Update") + " of " + itemName + " from "
                    + AbstractItemUpdater.getSourceName(updater) + ": "
                    + AbstractItemUpdater.describeOldEvent(event));
        }
        item.applyOldUpdate(event, isSnapshot);
    }
}
