/*
 * Converts an event's fields into the snapshot when populated, reading each value from the event
 * by the names its iterator yields.
 */
package com.soldanor.dispatch;

import com.soldanor.interfaces.data.ItemEvent;
import com.soldanor.interfaces.metadata.Mode;
import com.soldanor.subscription.ItemKey;

import java.util.HashMap;
import java.util.Iterator;

/** The eager snapshot of an {@link ItemEvent}, over the field names it gave. */
final class ItemEventSnapshot extends ItemSnapshot {

    private final ItemEvent event;
    private final Iterator names;

    ItemEventSnapshot(ItemKey itemKey, long ts, boolean satisfied, Mode mode, ItemEvent event,
            SnapshotContext context, HashMap items, Iterator names) {
        super(itemKey, ts, satisfied, mode, items, context, null);
        this.event = event;
        this.names = names;
    }

    @Override
    public void populate(boolean ref) {
        // This loop uses up the iterator, so a second populate call finds no names and adds
        // nothing.
        while (names.hasNext()) {
            String name = (String) names.next();
            ItemSnapshot.setValue(this, name, event.getValue(name), ref);
        }
    }
}
