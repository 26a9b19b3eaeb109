/*
 * Runs as a task that logs the per-field diff algorithm lists declared for an item, then stores
 * them in the item's state, replacing any earlier declaration.
 */
package com.soldanor.dispatch;

import com.soldanor.init.Logger;
import com.soldanor.interfaces.data.DiffAlgorithm;

import java.util.Map;

/** Applies the field diff algorithms that a data adapter declared for an item, in the item's lane. */
class DeclareTask implements Runnable {

    private final AbstractItemUpdater updater;
    private final String itemName;
    private final Map<String, DiffAlgorithm[]> fieldDiffOrder;
    private final ItemState item;

    DeclareTask(AbstractItemUpdater updater, String itemName,
            Map<String, DiffAlgorithm[]> fieldDiffOrder, ItemState item) {
        this.updater = updater;
        this.itemName = itemName;
        this.fieldDiffOrder = fieldDiffOrder;
        this.item = item;
    }

    @Override
    public void run() {
        Logger logger = AbstractItemUpdater.getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("Field diff order of " + itemName + " from "
                    + AbstractItemUpdater.getSourceName(updater) + ": "
                    + AbstractItemUpdater.describeFields(fieldDiffOrder));
        }
        // ItemState copies the map into a new HashMap, so later changes to the caller's map do not
        // reach the item.
        item.setFieldDiffOrder(fieldDiffOrder);
    }
}
