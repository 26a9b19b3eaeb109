/*
 * A task that carries one map event for one item and applies it when it runs. It first writes a
 * debug line naming the item, the event's source and its fields, then hands the event to the
 * item's state. Whether the state treats it as snapshot or update depends on the flag given at
 * construction.
 */
package com.soldanor.dispatch;

import com.soldanor.init.Logger;

import java.util.Map;

/** Applies an update that a data adapter sent for an item by name, in the item's lane. */
class MapUpdateTask implements Runnable {

    private final AbstractItemUpdater updater;
    private final boolean isSnapshot;
    private final String itemName;
    private final Map event;
    private final ItemState item;

    MapUpdateTask(AbstractItemUpdater updater, boolean isSnapshot, String itemName,
            Map event, ItemState item) {
        this.updater = updater;
        this.isSnapshot = isSnapshot;
        this.itemName = itemName;
        this.event = event;
        this.item = item;
    }

    @Override
    public void run() {
        Logger logger = AbstractItemUpdater.getLogger();
        // The guard keeps the field description from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug((isSnapshot ? "Snapshot" : "Update") + " of " + itemName + " from "
                    + AbstractItemUpdater.getSourceName(updater) + ": "
                    + AbstractItemUpdater.describeFields(event));
        }
        // The item's state decides how the event merges with what it already holds.
        item.applyMapUpdate(event, isSnapshot);
    }
}
